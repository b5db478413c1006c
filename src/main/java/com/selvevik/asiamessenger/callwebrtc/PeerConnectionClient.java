/*
 * A process-wide singleton drives one WebRTC audio call: init() queues creation of the factory,
 * createPeerConnection() queues the constraints and a connection carrying a local audio stream,
 * createOffer()/createAnswer(), setRemoteDescription() and addRemoteIceCandidate() carry out the
 * negotiation, and close() disposes of the connection, source and factory. Each public entry point
 * only posts work to the single executor, so those steps run in call order, and the WebRTC
 * observers post back onto the same thread. Remote ICE candidates are held in a queue until both
 * descriptions are set, then applied. isError latches on the first reported error and makes later
 * negotiation steps return early.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Peer connection client: owns the PeerConnectionFactory, the PeerConnection and the local audio
 * stream of one call, and reports to CallService through PeerConnectionEvents. All work runs on one
 * executor thread. Calls are audio only; the video renderers are accepted and ignored.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    /**
     * Created eagerly; its executor thread is a daemon, so it never keeps the runtime from
     * exiting.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PeerConnectionClient");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * One observer of each kind serves every connection this client creates; both read the
     * client's current fields rather than holding their own state.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private Context context;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParams peerConnectionParams;
    private PeerConnectionEvents events;
    private MediaConstraints pcConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    private SignalingClient.RoomResponse signalingParameters;
    private AudioSource audioSource;
    private MediaStream mediaStream;
    /**
     * Non-null while remote candidates must wait: createPeerConnectionInternal sets a new list,
     * drainCandidates sets it to null, after which candidates go straight to the connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * The description created for this negotiation; a second onCreateSuccess while it is set
     * counts as an error.
     */
    private SessionDescription localSdp;
    /**
     * Set by createOffer and createAnswer on the executor; onSetSuccess uses it to tell which half
     * of the exchange has just finished.
     */
    private boolean isInitiator;
    /**
     * Cleared only when a new factory is created.
     */
    private boolean isError;
    /**
     * Daemon timer that posts a stats request to the executor each period; replaced or cancelled
     * by enableStatsEvents and cancelled by closeInternal.
     */
    private Timer statsTimer;

    /**
     * Settings of a call, as read from the call preferences.
     */
    public static class PeerConnectionParams {
        public final boolean videoCallEnabled;
        /**
         * True turns DTLS-SRTP key agreement off in the connection constraints.
         */
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        /**
         * In kbps; zero or below leaves the remote SDP's bitrate as it is, a positive value is
         * written as maxaveragebitrate for Opus.
         */
        public final int audioStartBitrate;
        /**
         * Only the exact string "ISAC" selects iSAC; any other value, null included, makes Opus
         * the preferred codec.
         */
        public final String audioCodec;
        /**
         * True sets the echo cancellation, gain control, high-pass and noise suppression
         * constraints to false.
         */
        public final boolean noAudioProcessing;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParams(boolean videoCallEnabled, boolean loopback,
                                    int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                    String videoCodec, boolean videoCodecHwAcceleration,
                                    int audioStartBitrate, String audioCodec,
                                    boolean noAudioProcessing, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    /**
     * Peer connection events, called from the executor thread.
     */
    public interface PeerConnectionEvents {
        /**
         * isOffer is true when this side created the description as the offering peer.
         */
        void onLocalDescription(final SessionDescription sdp, boolean isOffer);

        void onIceCandidate(final IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        /**
         * Fired once the connection and the local audio stream exist, before any offer or answer.
         */
        void onPeerConnectionReady();

        void onPeerConnectionStats(final StatsReport[] reports);

        void onSignalingError(final String description);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * The context, params and listener are stored at once on the caller's thread, so the null
     * check in createPeerConnection already sees them; the factory itself is built later on the
     * executor.
     */
    public void init(final Context context, final EGLContext renderEGLContext,
                     final PeerConnectionParams peerConnectionParams, final PeerConnectionEvents events) {
        this.context = context;
        this.peerConnectionParams = peerConnectionParams;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal(renderEGLContext);
            }
        });
    }

    public void createPeerConnection(final VideoRenderer.Callbacks localRender,
                                     final VideoRenderer.Callbacks remoteRender,
                                     final SignalingClient.RoomResponse signalingParameters) {
        // This only proves init() was called. Factory creation may still be queued, which works
        // because the executor runs it first, and createPeerConnectionInternal checks the factory
        // again.
        if (peerConnectionParams == null) {
            Log.e(TAG, "Creating peer connection without initializing factory.");
            return;
        }
        this.signalingParameters = signalingParameters;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createMediaConstraintsInternal();
                createPeerConnectionInternal();
            }
        });
    }

    /**
     * Queued like the other steps, so it runs after any work posted earlier, and the caller
     * returns before anything is disposed.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void createPeerConnectionFactoryInternal(EGLContext renderEGLContext) {
        Log.d(TAG, "Create peer connection factory.");
        // A new factory clears any error latched during an earlier call.
        isError = false;
        // The flags ask the library to set up audio but not video; on failure an error is reported
        // and the factory is still created.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, false,
                peerConnectionParams.videoCodecHwAcceleration, renderEGLContext)) {
            events.onSignalingError("Failed to initializeAndroidGlobals");
        }
        factory = new PeerConnectionFactory();
    }

    private void createMediaConstraintsInternal() {
        pcConstraints = new MediaConstraints();
        // The value is the string form of the negated loopback flag, e.g. loopback false gives
        // ("DtlsSrtpKeyAgreement", "true").
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT,
                String.valueOf(!peerConnectionParams.loopback)));

        audioConstraints = new MediaConstraints();
        // With audio processing left on, audioConstraints stays empty and the library defaults
        // apply.
        if (peerConnectionParams.noAudioProcessing) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }

        sdpMediaConstraints = new MediaConstraints();
        // Offers and answers ask to receive audio and not video.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }

    private void createPeerConnectionInternal() {
        // Returns without calling onPeerConnectionReady, so a caller waiting for that event is
        // never told.
        if (factory == null || isError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        Log.d(TAG, "Create peer connection. PCConstraints: " + pcConstraints.toString());
        // A new empty queue per connection holds back candidates that arrive before the
        // description exchange; localSdp is reset so the next created description is accepted.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        localSdp = null;
        // A null server list from signaling becomes an empty list rather than null.
        List<PeerConnection.IceServer> iceServers = signalingParameters.iceServers != null
                ? signalingParameters.iceServers : new LinkedList<PeerConnection.IceServer>();
        peerConnection = factory.createPeerConnection(iceServers, pcConstraints, pcObserver);
        // Starts as the answering side; createOffer switches it.
        isInitiator = false;

        // The local stream carries one audio track built on a source using audioConstraints, so
        // createMediaConstraintsInternal has to run first, as the task posted by
        // createPeerConnection does.
        mediaStream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(audioConstraints);
        AudioTrack localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        mediaStream.addTrack(localAudioTrack);
        peerConnection.addStream(mediaStream);
        Log.d(TAG, "Peer connection created.");
        events.onPeerConnectionReady();
    }

    private void closeInternal() {
        // With both already null there is nothing to dispose, so a second close() does nothing.
        if (peerConnection == null && factory == null) {
            return;
        }
        Log.d(TAG, "Closing peer connection.");
        // Stats stop first; a stats task already queued behind this one finds peerConnection null
        // and returns.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (peerConnection != null) {
            // The connection and audio source came from the factory, so the factory is disposed
            // last.
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // isError keeps its value until the next factory creation; localSdp and isInitiator are
        // reset when the next connection is created.
        mediaStream = null;
        queuedRemoteCandidates = null;
        Log.d(TAG, "Closing peer connection done.");
    }

    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        // onComplete hands the reports straight to events without posting to the executor; the
        // null track asks for stats of the whole connection.
        boolean success = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] reports) {
                events.onPeerConnectionStats(reports);
            }
        }, null);
        if (!success) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Runs on the caller's thread. Enabling again cancels the old timer, so only one timer runs;
     * the first request fires at once, then every periodMs, e.g. 1000 gives one per second.
     * Timer.schedule throws IllegalArgumentException when periodMs is zero or negative.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            if (statsTimer != null) {
                statsTimer.cancel();
            }
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts; getStats itself runs on the executor with the
                    // rest of the connection work.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            getStats();
                        }
                    });
                }
            }, 0, periodMs);
        } else if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "PC Create OFFER");
                    // Set before createOffer so that onSetSuccess later takes the offering branch.
                    isInitiator = true;
                    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    /**
     * The library creates an answer only after a remote offer has been set through
     * setRemoteDescription; otherwise onCreateFailure reports an error.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "PC create ANSWER");
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    // While the queue exists the candidate is held and later applied by
                    // drainCandidates in arrival order.
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                // The remote SDP is rewritten before it is applied. Example: audioCodec "ISAC" and
                // audioStartBitrate 32 put iSAC's payload first on the m=audio line and add
                // maxaveragebitrate=32000 to the Opus fmtp line.
                String sdpDescription = sdp.description;
                sdpDescription = preferCodec(sdpDescription, AUDIO_CODEC_ISAC.equals(peerConnectionParams.audioCodec)
                        ? AUDIO_CODEC_ISAC : AUDIO_CODEC_OPUS);
                if (peerConnectionParams.audioStartBitrate > 0) {
                    sdpDescription = setStartBitrate(AUDIO_CODEC_OPUS, sdpDescription,
                            peerConnectionParams.audioStartBitrate);
                }
                Log.d(TAG, "Set remote SDP.");
                peerConnection.setRemoteDescription(sdpObserver,
                        new SessionDescription(sdp.type, sdpDescription));
            }
        });
    }

    /**
     * Logs on the caller's thread and posts the rest; the check and set of isError happen on the
     * executor, so only the first error posted here reaches onSignalingError.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    events.onSignalingError(errorMessage);
                    isError = true;
                }
            }
        });
    }

    // Adds "maxaveragebitrate" (in bps) to the fmtp line of the codec, or a new fmtp line after its
    // rtpmap line.
    private static String setStartBitrate(String codec, String sdpDescription, int bitrateKbps) {
        // Lines are split on CRLF; a description with other line ends finds no rtpmap match and is
        // returned unchanged.
        String[] lines = sdpDescription.split("\r\n");
        String codecRtpMap = null;
        int rtpmapLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("a=rtpmap:") && lines[i].contains(" " + codec + "/")) {
                // The payload type is the text between "a=rtpmap:" and the first space, e.g.
                // "a=rtpmap:111 opus/48000/2" gives "111"; only the first matching rtpmap line is
                // used.
                codecRtpMap = lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' '));
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        // Kbps becomes bps, e.g. 32 gives "maxaveragebitrate=32000".
        String bitrateParam = "maxaveragebitrate=" + (bitrateKbps * 1000);
        StringBuilder newSdp = new StringBuilder();
        boolean fmtpFound = false;
        for (int i = 0; i < lines.length; i++) {
            // An existing fmtp line for the payload gets the parameter appended, e.g. "a=fmtp:111
            // minptime=10" becomes "a=fmtp:111 minptime=10; maxaveragebitrate=32000".
            if (lines[i].startsWith("a=fmtp:" + codecRtpMap + " ")) {
                lines[i] += "; " + bitrateParam;
                fmtpFound = true;
            }
            newSdp.append(lines[i]).append("\r\n");
            // Without any fmtp line for the payload, a new one goes right after its rtpmap line.
            // The search over the whole text is needed because the fmtp line usually follows the
            // rtpmap line, where fmtpFound is still false.
            if (!fmtpFound && i == rtpmapLineIndex && !sdpDescription.contains("a=fmtp:" + codecRtpMap + " ")) {
                newSdp.append("a=fmtp:").append(codecRtpMap).append(' ').append(bitrateParam).append("\r\n");
            }
        }
        // The rebuilt text ends every line, the last included, with CRLF.
        return newSdp.toString();
    }

    // Moves the codec's payload type to the front of the m=audio line.
    private static String preferCodec(String sdpDescription, String codec) {
        // Only the first m=audio line and the first rtpmap line of the codec are used; if either
        // is missing the input comes back unchanged.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecPayload = null;
        for (int i = 0; i < lines.length; i++) {
            if (mLineIndex == -1 && lines[i].startsWith("m=audio ")) {
                mLineIndex = i;
            } else if (codecPayload == null && lines[i].startsWith("a=rtpmap:") && lines[i].contains(" " + codec + "/")) {
                codecPayload = lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' '));
            }
        }
        if (mLineIndex == -1 || codecPayload == null) {
            return sdpDescription;
        }
        String[] parts = lines[mLineIndex].split(" ");
        // An m line holds media, port and protocol before its payload list, so with three parts or
        // fewer there is nothing to reorder.
        if (parts.length <= 3) {
            return sdpDescription;
        }
        // Example: "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 0" with payload 111 becomes "m=audio 9
        // UDP/TLS/RTP/SAVPF 111 103 0".
        StringBuilder mLine = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2] + " " + codecPayload);
        for (int i = 3; i < parts.length; i++) {
            if (!parts[i].equals(codecPayload)) mLine.append(' ').append(parts[i]);
        }
        lines[mLineIndex] = mLine.toString();
        StringBuilder newSdp = new StringBuilder();
        for (String line : lines) newSdp.append(line).append("\r\n");
        return newSdp.toString();
    }

    /**
     * Called from onSetSuccess on the executor once both descriptions are set; setting the queue
     * to null makes addRemoteIceCandidate apply later candidates at once.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    // Implementation detail: observe ICE and stream changes and react accordingly.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Posted to the executor so the listener receives local candidates on the same thread
            // as the other events.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    // CONNECTED and DISCONNECTED are passed on, FAILED becomes an error that
                    // latches isError, and other states are only logged.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    // More than one audio track in a remote stream is reported as an error.
                    if (stream.audioTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream);
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onRenegotiationNeeded() {
            // No need to do anything; AppRTC follows a pre-agreed-upon signaling/negotiation protocol.
        }
    }

    // Implementation detail: handle offer creation/signaling and answer setting, as well as adding
    // remote ICE candidates once the answer SDP is set.
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Runs on a library thread and sets localSdp directly, not through the executor; a
            // second description created for the same connection is rejected.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            // The copy is applied as the local description and is also what onLocalDescription
            // later hands to the listener.
            final SessionDescription sdp = new SessionDescription(origSdp.type, origSdp.description);
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        Log.d(TAG, "Set local SDP from " + sdp.type);
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            // Fires once per successful set, and which set finished is read from isInitiator and
            // from which description is present; in both roles queued candidates are applied only
            // once both descriptions are set.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    if (isInitiator) {
                        // For offering peer connection we first create offer and set
                        // local SDP, then after receiving answer set remote SDP.
                        if (peerConnection.getRemoteDescription() == null) {
                            Log.d(TAG, "Local SDP set succesfully");
                            events.onLocalDescription(localSdp, true);
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                            drainCandidates();
                        }
                    } else {
                        // For answering peer connection we set remote SDP and then
                        // create answer and set local SDP.
                        if (peerConnection.getLocalDescription() != null) {
                            Log.d(TAG, "Local SDP set succesfully");
                            events.onLocalDescription(localSdp, false);
                            drainCandidates();
                        } else {
                            Log.d(TAG, "Remote SDP set succesfully");
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Creation and setting failures both go through reportError, so only the first error
            // reaches the listener.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
