// Stand-in for org.webrtc.StatsObserver of the WebRTC Java API (libjingle); the real library is native
// and is not served. Receives the reports asked for with PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
