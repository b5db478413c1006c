// Stand-in for org.webrtc.MediaStream of the WebRTC Java API (libjingle); the real library is native
// and is not served. A labelled list of audio tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public String label() {
        return label;
    }

    public void dispose() {
        audioTracks.clear();
    }
}
