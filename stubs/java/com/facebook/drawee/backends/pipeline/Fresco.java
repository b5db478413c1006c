// Stand-in for Fresco (its native SoLoader cannot start under Robolectric): initialize does
// nothing; SimpleDraweeView loads images itself.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
