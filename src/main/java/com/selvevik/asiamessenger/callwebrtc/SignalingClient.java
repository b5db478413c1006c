/*
 * Defines the contract between a call and its signaling channel. An implementation is first given
 * CallParameters through connect. It then sends offers, answers, ICE candidates and hangups, and
 * reports back through SignalingEvents. Its onRoomConnected hands over a RoomResponse holding the
 * ICE servers, this side's role, both URIs, an optional pending offer and candidates.
 */
package com.selvevik.asiamessenger.callwebrtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface SignalingClient {

    void connect(CallParameters callParameters);
    void sendIceCandidate(IceCandidate iceCandidate);
    void sendOffer(SessionDescription sessionDescription, boolean eventType);
    void sendAnswer(SessionDescription sessionDescription, boolean eventType);
    void sendHangup();
    void disconnect();

    class CallParameters {
        /**
         * When true, WebSocketRTCClient rejects any room where this side is not the initiator or
         * an offer is already pending, and it echoes its own offer back as the answer.
         */
        public final boolean loopback;

        public CallParameters(boolean loopback) {
            this.loopback = loopback;
        }
    }

    public class RoomResponse {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String localUri;
        public final String remoteUri;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public RoomResponse(
                List<PeerConnection.IceServer> iceServers,
                boolean eventType,
                String localUri,
                String remoteUri,
                SessionDescription offerSdp,
                List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            // The constructor's eventType argument becomes initiator. WebSocketRTCClient uses it
            // to decide whether ICE candidates are sent over the socket.
            this.initiator = eventType;
            this.localUri = localUri;
            this.remoteUri = remoteUri;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    interface SignalingEvents {
        void onRoomConnected(final RoomResponse response);
        /**
         * WebSocketRTCClient passes true for an answer or a loopback echo, and false for an
         * incoming offer.
         */
        void onRemoteDescription(final SessionDescription sdp, boolean eventType);
        void onRemoteIceCandidate(final IceCandidate candidate);
        /**
         * Receives either a WebSocket close code or one of the hangup codes 0, 51 and 52 that
         * WebSocketRTCClient derives from incoming messages.
         */
        void onChannelClosed(final int message);
        void onChannelError(final String description);
        void onRegistered();
    }
}
