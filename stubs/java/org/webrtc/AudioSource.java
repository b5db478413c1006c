// Stand-in for org.webrtc.AudioSource of the WebRTC Java API (libjingle); the real library is native
// and is not served. A microphone source that records nothing.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
