// Stand-in for org.webrtc.SdpObserver of the WebRTC Java API (libjingle); the real library is native
// and is not served. Receives the results of creating and setting session descriptions.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
