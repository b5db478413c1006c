// Stand-in for Fresco's image pipeline (not usable under Robolectric): what to load (source URI)
// and the postprocessor to run.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {
    private final Uri sourceUri;
    private final Postprocessor postprocessor;

    ImageRequest(Uri sourceUri, Postprocessor postprocessor) {
        this.sourceUri = sourceUri;
        this.postprocessor = postprocessor;
    }

    public static ImageRequest fromUri(Uri uri) {
        return uri == null ? null : new ImageRequest(uri, null);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public Postprocessor getPostprocessor() {
        return postprocessor;
    }
}
