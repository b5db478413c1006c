// Stand-in for org.webrtc.PeerConnection of the WebRTC Java API (libjingle); the real library is
// native (it loads jingle_peerconnection_so, which can't run here) and is not served.
// A plain stand-in that lets the call code run: offers and answers are made as short SDP texts,
// the offer/answer states are kept, one host candidate is "gathered" for each local description, and
// ICE reports connected once both descriptions are set and a remote candidate has arrived. No media
// flows. Observer callbacks come on the factory's signalling thread, as in the real library.
package org.webrtc;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class PeerConnection {

    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onRenegotiationNeeded();
    }

    private static final Random random = new Random();

    private final ExecutorService signalingThread;
    private final Observer observer;
    private final List<IceServer> iceServers;
    private final List<MediaStream> localStreams = new LinkedList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private int remoteCandidates = 0;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(ExecutorService signalingThread, List<IceServer> iceServers, Observer observer) {
        this.signalingThread = signalingThread;
        // The server list is kept but never read. Gathering here ignores STUN and TURN servers,
        // which the library uses for reflexive and relay candidates.
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /**
     * Constraints are ignored by both createOffer and createAnswer, which always build the same
     * single audio section. The library applies constraints such as whether to receive audio.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState == SignalingState.CLOSED) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState + " for local " + sdp.type.canonicalForm());
                    return;
                }
                localDescription = sdp;
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                // Candidate gathering: one host candidate on the loopback interface.
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                String host = InetAddress.getLoopbackAddress().getHostAddress();
                // The port lies in 49152..65151 and nothing listens on it, while the library binds
                // a socket for each candidate it gathers.
                int port = 49152 + random.nextInt(16000);
                observer.onIceCandidate(new IceCandidate("audio", 0,
                        "candidate:1 1 udp 2122260223 " + host + " " + port + " typ host generation 0"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                checkIce();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, false);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState + " for remote " + sdp.type.canonicalForm());
                    return;
                }
                remoteDescription = sdp;
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                // The remote stream is always labelled ARDAMS with one track ARDAMSa0, whatever
                // the remote SDP says. The library takes stream ids from the remote description.
                if (remoteStream == null && sdp.description != null && sdp.description.contains("m=audio")) {
                    remoteStream = new MediaStream("ARDAMS");
                    remoteStream.addTrack(new AudioTrack("ARDAMSa0"));
                    observer.onAddStream(remoteStream);
                }
                checkIce();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Candidates are counted, not parsed, so any string counts towards connecting. The
                // library parses each one and rejects malformed lines.
                remoteCandidates++;
                checkIce();
            }
        });
        return true;
    }

    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(new Runnable() {
            @Override
            public void run() {
                // Stats are fixed values with zero bytes both ways, whatever track is passed,
                // unlike the measured reports of the library.
                boolean active = iceConnectionState == IceConnectionState.CONNECTED;
                StatsReport report = new StatsReport("Conn-audio-1-0", "googCandidatePair",
                        System.currentTimeMillis(), new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection", String.valueOf(active)),
                        new StatsReport.Value("googLocalCandidateType", "local"),
                        new StatsReport.Value("googRemoteCandidateType", "local"),
                        new StatsReport.Value("bytesSent", "0"),
                        new StatsReport.Value("bytesReceived", "0")});
                statsObserver.onComplete(new StatsReport[]{report});
            }
        });
        return true;
    }

    public void close() {
        // This call returns before the state changes, because the work is queued. In the library
        // the call returns only after the connection is closed.
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState == SignalingState.CLOSED) {
                    return;
                }
                changeSignalingState(SignalingState.CLOSED);
                changeIceState(IceConnectionState.CLOSED);
                if (remoteStream != null) {
                    observer.onRemoveStream(remoteStream);
                    remoteStream = null;
                }
            }
        });
    }

    public void dispose() {
        close();
        synchronized (this) {
            localStreams.clear();
        }
    }

    // Offer/answer state machine (RFC 3264 as JSEP applies it); null for a description not allowed now.
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        // Provisional answers are never accepted here, so the pranswer states are never reached.
        // The library also moves through them.
        switch (signalingState) {
            case STABLE:
                if (type == SessionDescription.Type.OFFER)
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                return null;
            case HAVE_LOCAL_OFFER:
                if (!local && type == SessionDescription.Type.ANSWER) return SignalingState.STABLE;
                if (local && type == SessionDescription.Type.OFFER) return SignalingState.HAVE_LOCAL_OFFER;
                return null;
            case HAVE_REMOTE_OFFER:
                if (local && type == SessionDescription.Type.ANSWER) return SignalingState.STABLE;
                if (!local && type == SessionDescription.Type.OFFER) return SignalingState.HAVE_REMOTE_OFFER;
                return null;
            default:
                return null;
        }
    }

    private void checkIce() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidates > 0
                && signalingState == SignalingState.STABLE) {
            changeIceState(IceConnectionState.CHECKING);
            changeIceState(IceConnectionState.CONNECTED);
        }
    }

    private void changeSignalingState(SignalingState state) {
        synchronized (this) {
            signalingState = state;
        }
        observer.onSignalingChange(state);
    }

    private void changeIceState(IceConnectionState state) {
        synchronized (this) {
            iceConnectionState = state;
        }
        observer.onIceConnectionChange(state);
    }

    /**
     * The SDP has no ice-pwd, fingerprint or ssrc lines, which descriptions from the library
     * carry. Its ice-ufrag is a random hex number.
     */
    private String makeSdp() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 ").append(host).append("\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) sb.append(' ').append(stream.label());
        sb.append("\r\n");
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\n");
        sb.append("c=IN IP4 ").append(host).append("\r\n");
        sb.append("a=ice-ufrag:").append(Integer.toHexString(random.nextInt())).append("\r\n");
        sb.append("a=mid:audio\r\n");
        sb.append("a=sendrecv\r\n");
        sb.append("a=rtpmap:111 opus/48000/2\r\n");
        sb.append("a=rtpmap:0 PCMU/8000\r\n");
        sb.append("a=rtpmap:8 PCMA/8000\r\n");
        return sb.toString();
    }

    private void post(Runnable r) {
        if (!signalingThread.isShutdown()) {
            signalingThread.execute(r);
        }
    }
}
