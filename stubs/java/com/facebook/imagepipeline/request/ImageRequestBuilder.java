// Stand-in for Fresco's image pipeline (not usable under Robolectric): builds an ImageRequest.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {
    private final Uri sourceUri;
    private Postprocessor postprocessor;

    private ImageRequestBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequestBuilder setPostprocessor(Postprocessor postprocessor) {
        this.postprocessor = postprocessor;
        return this;
    }

    /**
     * A null source passes here; Fresco's build throws for it.
     */
    public ImageRequest build() {
        return new ImageRequest(sourceUri, postprocessor);
    }
}
