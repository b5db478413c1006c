// Stand-in for org.webrtc.AudioTrack of the WebRTC Java API (libjingle); the real library is native
// and is not served. An audio track with no sound behind it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
