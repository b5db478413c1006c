// Stand-in for Fresco (not usable under Robolectric): what a SimpleDraweeView shows.
package com.facebook.drawee.interfaces;

import com.facebook.imagepipeline.request.ImageRequest;

public interface DraweeController {
    ImageRequest getImageRequest();
}
