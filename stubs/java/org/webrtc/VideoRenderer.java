// Stand-in for org.webrtc.VideoRenderer of the WebRTC Java API (libjingle); the real library is native
// and is not served. Only the renderer callback type is kept: this stand-in carries no media.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }
}
