// Stand-in for org.webrtc.VideoRendererGui of the WebRTC Java API (libjingle); the real library is
// native and is not served. No GL surface is ever set up here, so there is no EGL context, as in the
// real class before its view is created.
package org.webrtc;

import android.opengl.EGLContext;

public class VideoRendererGui {
    private static EGLContext eglContext = null;

    public static synchronized EGLContext getEGLContext() {
        return eglContext;
    }
}
