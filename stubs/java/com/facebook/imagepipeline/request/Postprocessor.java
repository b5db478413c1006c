// Stand-in for Fresco's image pipeline (not usable under Robolectric): a step run on each decoded
// image before it is shown.
package com.facebook.imagepipeline.request;

public interface Postprocessor {
    String getName();
}
