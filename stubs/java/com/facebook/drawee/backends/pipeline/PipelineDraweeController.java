// Stand-in for Fresco (not usable under Robolectric): a controller holding the image request that
// SimpleDraweeView.setController loads.
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeController implements DraweeController {
    private final ImageRequest imageRequest;

    PipelineDraweeController(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    @Override
    public ImageRequest getImageRequest() {
        return imageRequest;
    }
}
