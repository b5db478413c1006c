// Stand-in for Fresco's image pipeline (not usable under Robolectric): process(Bitmap) gets a
// mutable copy of each decoded image, on a background thread, and may change it in place.
package com.facebook.imagepipeline.request;

import android.graphics.Bitmap;

public abstract class BasePostprocessor implements Postprocessor {

    public void process(Bitmap bitmap) {
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
