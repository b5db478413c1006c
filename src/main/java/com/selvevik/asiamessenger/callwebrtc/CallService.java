/*
 * Runs a voice call over WebRTC in the background. When the service starts, it creates and
 * connects a signaling client. Its room event builds a single peer connection, and peer-connection
 * events send local offers, answers and ICE candidates back through that client. Most event
 * handlers post their work through MediaUtils.postToMainThread before touching the shared fields.
 * Other components drive it through the binder (makeCall, createAnswer, hangUp) or through the
 * make_call, reconnect_cnx and gcm_call_wake broadcasts. It reports back through the
 * call_user_busy, call_user_hangup, call_error and call_update_timer broadcasts. disconnect
 * releases everything unless a call screen is marked active, then builds a fresh signaling client
 * when allowed, and scheduled reconnects reuse that same path.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.timing.CallRinger;
import com.selvevik.asiamessenger.utils.timing.SecondTicker;
import com.selvevik.asiamessenger.utils.timing.SignalingTransport;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import java.util.List;

/**
 * Implements the signaling, peer-connection and one-second tick callbacks itself, so this one
 * service is the listener wired into the signaling client, PeerConnectionClient and SecondTicker.
 */
public class CallService extends Service
        implements SignalingClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents,SecondTicker.TickListener {

    // List of mandatory application permissions.
    private static final String[] requiredPermissions = new String[]
            {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};
    /**
     * Signaling channel: createRtcClient creates it and teardown sets it to null, so each use here
     * checks for null first.
     */
    private SignalingClient rtcClient;
    /**
     * Obtained from PeerConnectionClient.getInstance in initPeerConnectionFactory. While it is
     * null, remote SDP and ICE candidates are dropped, and makeCall schedules a reconnect instead
     * of dialing.
     */
    private PeerConnectionClient peerConnectionClient = null;
    /**
     * Created when ICE connects and closed on teardown; startAudioManager closes any previous one
     * before making a new one.
     */
    private AppRTCAudioManager audioManager = null;

    private Toast toast;
    private boolean errorDialogAllowed;
    private boolean speakerDefault = true;

    /**
     * Baseline for the delay= figures in status logs, which are the current time minus this value;
     * startAudioManager resets it.
     */
    private long startTimeMillis = 0;

    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Default shared preferences, read by readPreferences to build peerConnectionParams.
     */
    private SharedPreferences preferences;
    /**
     * Media settings handed to PeerConnectionClient.init; readPreferences rebuilds them before
     * each new signaling client, and teardown clears them.
     */
    private PeerConnectionClient.PeerConnectionParams peerConnectionParams;
    /**
     * Bound to the looper of the thread running onCreate; make_call broadcasts are replayed
     * through it.
     */
    private Handler uiHandler;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Room answer from the signaling server, kept so the peer connection can be created once both
     * it and the factory exist.
     */
    private SignalingClient.RoomResponse signalingParams;

    private String fpsKey, hwCodecKey, resolutionKey, startAudioBitrateKey, startVideoBitrateKey, videoCodecKey,
            audioCodecKey, displayHudKey, startVideoBitrateValueKey, startAudioBitrateValueKey, noAudioProcessingKey, videoCallKey;

    /**
     * Lets reportError act on only the first error until reconnectRunnable clears it.
     */
    private boolean errorReported = false;
    /**
     * Counts call seconds for the timer broadcast; started when ICE connects and stopped on
     * hang-up, on remote close outside a call, or on teardown.
     */
    private SecondTicker ringtonePlayer;
    /**
     * Static so other classes can read it; set true when ICE connects and false when ICE
     * disconnects.
     */
    public static boolean callConnected;


    /**
     * Returned from onBind so bound clients can reach this instance and call makeCall,
     * createAnswer or hangUp directly.
     */
    public class CallBinder extends Binder {
        public CallService getService() {
            return CallService.this;
        }
    }

    private final IBinder binder = new CallBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Ring or dial tone player; replaced in startCallActivity and stopped once ICE connects or the
     * call is torn down.
     */
    private CallRinger callRinger = null;

    @Override
    public void onDestroy() {
        // Cancels any pending reconnect first, so it cannot recreate a signaling client after the
        // service is gone.
        mHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        // Same release steps as disconnect, but unconditional; any exception is ignored so
        // super.onDestroy still runs.
        try {
            if (rtcClient != null) {
                rtcClient.disconnect();
                rtcClient = null;
            }
            if (peerConnectionClient != null) {
                peerConnectionClient.close();
                peerConnectionClient.close();
                peerConnectionClient = null;
                peerConnectionClient = null;
            }
            if (audioManager != null) {
                audioManager.close();
                audioManager = null;
            }
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
                ringtonePlayer = null;
            }
            callRinger = null;
            CallNotifier.cancelNotification(this, CallNotifier.notificationId);
            // Pairs with the registration in onCreate.
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uiHandler = new Handler();
        IntentFilter commandIntent = new IntentFilter();

        // make_call dials, reconnect_cnx restarts the signaling link, and gcm_call_wake restarts
        // it even when the main screen is not running.
        commandIntent.addAction("make_call");
        commandIntent.addAction("reconnect_cnx");
        commandIntent.addAction("gcm_call_wake");
        // Only this app's own broadcasts may place a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, commandIntent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, commandIntent);
        }

        // Load defaults preferences at application startup.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The network check and client setup run on a new thread. With no connection nothing is
        // created, and the service waits until a reconnect path calls createRtcClient.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkChecker networkChecker = new NetworkChecker(CallService.this.getApplicationContext());
                if (networkChecker.isConnected()) {
                    readPreferences();
                    createRtcClient();
                }
            }
        }).start();

    }

    /**
     * Builds a fresh WebSocket signaling client over a new transport and connects it with
     * CallParameters(false); its room callback is onRoomConnected.
     */
    void createRtcClient() {
        SignalingTransport transport = new SignalingTransport();
        rtcClient = new WebSocketRTCClient(CallService.this, transport);
        SignalingClient.CallParameters callParameters = new SignalingClient.CallParameters(false);
        rtcClient.connect(callParameters);
    }

    /**
     * Resolves the resource-defined preference names, then reads the call media settings into
     * peerConnectionParams. Resolution and fps fall back to 0 when parsing fails.
     */
    public void readPreferences() {

        videoCallKey = getString(R.string.pref_videocall_key);
        resolutionKey = getString(R.string.pref_resolution_key);
        fpsKey = getString(R.string.pref_fps_key);
        startVideoBitrateKey = getString(R.string.pref_startvideobitrate_key);
        startVideoBitrateValueKey = getString(R.string.pref_startvideobitratevalue_key);
        videoCodecKey = getString(R.string.pref_videocodec_key);
        hwCodecKey = getString(R.string.pref_hwcodec_key);
        startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
        startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);
        audioCodecKey = getString(R.string.pref_audiocodec_key);
        noAudioProcessingKey = getString(R.string.pref_noaudioprocessing_key);
        displayHudKey = getString(R.string.pref_displayhud_key);

        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        String resolution = preferences.getString(resolutionKey, getString(R.string.pref_resolution_default));
        // Example: "1280 x 720" splits into 1280 and 720; any string that does not split into
        // exactly two parts leaves both values at 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                Log.e("CallService", "Wrong video resolution setting: " + resolution);
            }
        }
        // Get camera fps from settings.
        int cameraFps = 0;
        String fps = preferences.getString(fpsKey, getString(R.string.pref_fps_default));
        // Uses the same split, so "30 fps" gives ["30", "fps"] and only the first part is parsed;
        // "30fps" does not split and leaves cameraFps at 0.
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                cameraFps = 0;
                Log.e("CallService", "Wrong camera fps setting: " + fps);
            }
        }

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        String bitrateTypeDefault = getString(R.string.pref_startvideobitrate_default);
        String bitrateType = preferences.getString(startVideoBitrateKey, bitrateTypeDefault);
        // A start bitrate is used only when its mode differs from the default; otherwise 0 is
        // passed. The value is parsed without a catch, so a non-numeric entry throws
        // NumberFormatException out of this method.
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = preferences.getString(startVideoBitrateValueKey, getString(R.string.pref_startvideobitratevalue_default));
            videoStartBitrate = Integer.parseInt(bitrateValue);
        }

        // The audio start bitrate follows the same rule as video.
        int audioStartBitrate = 0;
        bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
        bitrateType = preferences.getString(startAudioBitrateKey, bitrateTypeDefault);
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = preferences.getString(startAudioBitrateValueKey, getString(R.string.pref_startaudiobitratevalue_default));
            audioStartBitrate = Integer.parseInt(bitrateValue);
        }

        // Check statistics display option.
        boolean displayHud = preferences.getBoolean(displayHudKey,
                Boolean.valueOf(getString(R.string.pref_displayhud_default)));

        String videoCodec = preferences.getString(videoCodecKey, getString(R.string.pref_videocodec_default));
        String audioCodec = preferences.getString(audioCodecKey, getString(R.string.pref_audiocodec_default));

        // Check HW codec flag.
        boolean hwCodec = preferences.getBoolean(hwCodecKey,
                Boolean.valueOf(getString(R.string.pref_hwcodec_default)));

        // Check Disable Audio Processing flag.
        boolean noAudioProcessing = preferences.getBoolean(noAudioProcessingKey,
                Boolean.valueOf(getString(R.string.pref_noaudioprocessing_default)));

        // The two leading flags and the trailing flag are fixed at false here rather than read
        // from preferences.
        peerConnectionParams = new PeerConnectionClient.PeerConnectionParams(false,
                false, videoWidth, videoHeight, cameraFps, videoStartBitrate, videoCodec, hwCodec,
                audioStartBitrate, audioCodec, noAudioProcessing, false);
    }


    /**
     * Does nothing without a signaling client. Otherwise it resets the delay baseline, replaces
     * any existing audio manager with a new one and initialises it.
     */
    public void startAudioManager() {
        if (rtcClient == null) {
            Log.e("CallService", " appRtcClient client is not allocated for a call.");
            return;
        }

        startTimeMillis = System.currentTimeMillis();

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        audioManager = AppRTCAudioManager.create(this, new Runnable() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void run() {
                onAudioManagerStateChanged();
            }
        });

        // Store existing audio settings and change audio mode to
        // MODE_IN_COMMUNICATION for best possible VoIP performance.
        Log.d("CallService", "Initializing the audio manager...");
        audioManager.init();
    }


    /**
     * Audio state changes are only logged.
     */
    private void onAudioManagerStateChanged() {
        Log.d("CallService", "onAudioManagerChangedState...");
    }


    // Create peer connection factory when EGL context is ready.
    private void initPeerConnectionFactory() {
        // Creates the factory only once. On the room-connected path signalingParams is already
        // set, so the peer connection is built right after the factory.
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.d("CallService", "Creating peer connection factory, delay=" + (System.currentTimeMillis() - startTimeMillis) + "ms");
                    // init receives the EGL context, the current media settings and this service
                    // as the event receiver.
                    peerConnectionClient = PeerConnectionClient.getInstance();
                    peerConnectionClient.init(CallService.this, VideoRendererGui.getEGLContext(),
                            peerConnectionParams, CallService.this);
                }

                if (signalingParams != null) {
                    Log.w("CallService", "EGL context is ready after room connection.");
                    createPeerConnection(signalingParams, true);
                }
            }
        });

    }

    // Create peer connection and attach event callbacks.
    private void createPeerConnection(SignalingClient.RoomResponse params, boolean videoCallEnabled) {
        // The room answer is stored before the null check so a later factory setup can still use
        // it.
        long delta = System.currentTimeMillis() - startTimeMillis;
        this.signalingParams = params;
        if (peerConnectionClient == null) {
            Log.w("CallService", "Room is connected, but EGL context is not ready yet.");
            return;
        }
        showStatus("Creating peer connection, delay=" + delta + "ms");
        // Creating the offer or answer is started separately, by makeCall or createAnswer.
        peerConnectionClient.createPeerConnection(localRender, remoteRender, signalingParams);
    }


    @Override
    public void onRoomConnected(SignalingClient.RoomResponse roomResponse) {
        // Sets signalingParams before initPeerConnectionFactory so the factory step finds it.
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                signalingParams = roomResponse;
                initPeerConnectionFactory();
            }
        });
    }


    @Override
    public void onRemoteDescription(final SessionDescription sdp, boolean isOffer) {
        // The delay is measured on the callback thread, before the post.
        final long delta = System.currentTimeMillis() - startTimeMillis;
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // SDP that arrives before the factory exists is dropped, not queued.
                if (peerConnectionClient == null) {
                    Log.e("CallService", "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                showStatus("Received remote " + sdp.type + ", delay=" + delta + "ms");
                Log.i("SessionDescription", "Received remote " + sdp.type + ",sdp: " + sdp.description);
                peerConnectionClient.setRemoteDescription(sdp);
                // A description that is not an offer opens the call screen as an incoming call
                // (call_status 2) and creates a new CallRinger.
                if (!isOffer) {
                    startCallActivity(false);
                }
            }
        });

    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Candidates that arrive before the peer connection exists are discarded.
                if (peerConnectionClient == null) {
                    Log.e("CallService", "Received ICE candidate for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });

    }

    @Override
    public void onChannelClosed(final int code) {
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {

                // Code 51 broadcasts busy and 52 broadcasts hang-up. Both clear
                // CallActivity.inCall before disconnect so the full release runs. Other codes do
                // not disconnect.
                switch (code) {
                    case 51:
                        CallActivity.inCall = false;
                        CallService.this.sendBroadcast(new Intent("call_user_busy"));
                        disconnect();
                        break;
                    case 52:
                        CallActivity.inCall = false;
                        CallService.this.sendBroadcast(new Intent("call_user_hangup"));
                        disconnect();
                        break;
                }

                // The call timer stops only when no call screen is marked active.
                if (!CallActivity.inCall && ringtonePlayer != null) {
                    ringtonePlayer.stop();
                    ringtonePlayer = null;
                }
                showStatus("Remote end hung up; dropping PeerConnection");
            }
        });


    }

    @Override
    public void onChannelError(String s) {
        // Errors go to reportError, which disconnects and then either schedules a reconnect or
        // forwards the error.
        reportError(s);
    }


    @Override
    public void onRegistered() {
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp, final boolean isOffer) {
        final long delta = System.currentTimeMillis() - startTimeMillis;
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // A local offer is sent as an offer and anything else as an answer; nothing is
                // sent once rtcClient is null.
                if (rtcClient != null) {
                    showStatus("Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (isOffer) {
                        rtcClient.sendOffer(sdp, isOffer);
                    } else {
                        rtcClient.sendAnswer(sdp, isOffer);
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Local ICE candidates are forwarded as they are gathered and dropped if the
                // signaling client is gone.
                if (rtcClient != null) {
                    rtcClient.sendIceCandidate(candidate);
                }
            }
        });

    }

    @Override
    public void onPeerConnectionStats(StatsReport[] statsReports) {

    }

    @Override
    public void onIceConnected() {
        // Once ICE connects: mark the call connected, open audio routing, enable stats, start the
        // second ticker if it is not running, and stop the ringer.
        final long delta = System.currentTimeMillis() - startTimeMillis;
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                showStatus("ICE connected, delay=" + delta + "ms");
                callConnected = true;
                // startAudioManager also resets startTimeMillis, so later delay figures count from
                // this point.
                startAudioManager();
                onCallConnected();
                if (ringtonePlayer == null) {
                    ringtonePlayer = new SecondTicker(CallService.this);
                    ringtonePlayer.start();
                }
                if (callRinger != null) callRinger.stop();
                // Caller display name: the contact's name if non-empty, else its full name; if no
                // contact matches, the stored number; if no number is stored, the unknown string.
                String CALLER = AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number");

                if (CALLER != null) {
                    UserModel user = ChatDatabase.getUserById(CALLER);
                    if (user != null) {
                        if (user.getName() != null && !user.getName().equals(""))
                            CALLER = user.getName();
                        else CALLER = user.getFullName();
                    }
                } else {
                    CALLER = getString(R.string.unknown);
                }
                Logger.info("CALLING_NUMBER :: " + AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number"));
                // Passes 3 with the in-progress text; startCallActivity passes 1 with the outgoing
                // text and 2 with the incoming text.
                CallNotifier.showCallNotification(CallService.this, CALLER, getString(R.string.call_in_progress), AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number"), 3);

            }
        });

    }

    @Override
    public void onIceDisconnected() {
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // Losing ICE ends the call through the same disconnect path as a hang-up.
                showStatus("ICE disconnected");
                callConnected = false;
                disconnect();
            }
        });

    }

    @Override
    public void onPeerConnectionReady() {

    }

    @Override
    public void onSignalingError(String s) {
        reportError(s);
    }

    // Logs the message and cancels any visible toast.
    private void showStatus(String msg) {
        // Status text goes only to the log.
        Log.d("CallService", msg);
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Called from onIceConnected after the audio manager starts; requests stats every
     * STAT_CALLBACK_PERIOD (1000 ms), delivered to onPeerConnectionStats.
     */
    private void onCallConnected() {
        final long delta = System.currentTimeMillis() - startTimeMillis;

        //  Call successfully connected
        Log.i("CallService", "Call connected: delay=" + delta + "ms");

        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }

    @Override
    public void onTick(long elapsedSeconds) {
        sendBroadcast(new Intent("call_update_timer").putExtra("time", DateUtils.formatElapsedTime(elapsedSeconds)));
    }

    // Disconnect from remote resources, dispose of local resources, and reconnect if needed.
    private synchronized void disconnect() {
        // The work runs in a posted runnable, so callers return before anything is released;
        // synchronized guards only the posting.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // With no active call screen, the UI is told the call ended and every call
                // resource is released. If a call screen is marked active, only the ringer stops.
                if (!CallActivity.inCall) {
                    CallService.this.sendBroadcast(new Intent("call_user_hangup"));
                }
                if (callRinger != null) {
                    callRinger.stop();
                    callRinger = null;
                }

                if (!CallActivity.inCall) {
                    if (rtcClient != null) {
                        rtcClient.disconnect();
                        rtcClient = null;
                    }
                    if (peerConnectionClient != null) {
                        peerConnectionClient.close();
                        peerConnectionClient.close();
                        peerConnectionClient = null;
                        peerConnectionClient = null;
                    }
                    if (audioManager != null) {
                        audioManager.close();
                        audioManager = null;
                    }
                    if (ringtonePlayer != null) {
                        ringtonePlayer.stop();
                        ringtonePlayer = null;
                    }
                    peerConnectionParams = null;
                    CallNotifier.cancelNotification(CallService.this, CallNotifier.notificationId);
                }
                // Reconnects only when the network is up and either the main screen is the base of
                // a running task or a wake request is pending; the wake flag is cleared after one
                // use.
                boolean connected = new NetworkChecker(CallService.this.getApplicationContext()).isConnected();

                if (connected && (isActivityRunning(MainActivity.class) || reconnectAfterWake)) {
                    reconnectAfterWake = false;

                    if (!CallActivity.inCall) {
                        readPreferences();
                        createRtcClient();
                    }

                }
            }
        };
        // new Handler() binds to the calling thread's looper, so disconnect must be called from a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.post(r);
    }

    /**
     * Opens CallActivity for the stored call number, shows the matching notification, writes an
     * info row about the call into the chat and replaces the ringer.
     */
    private void startCallActivity(boolean outboundCall) {
        String callNumber = AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number");
        String CALLER;
        // Same name rule as onIceConnected: contact name, then full name, then the raw number,
        // then the unknown string.
        if (callNumber != null) {

            UserModel user = ChatDatabase.getUserById(callNumber);
            if (user != null) {
                if (user.getName() != null && !user.getName().equals(""))
                    CALLER = user.getName();
                else CALLER = user.getFullName();
            } else CALLER = callNumber;


        } else {
            CALLER = getString(R.string.unknown);
        }
        Intent tempIntent = new Intent(getApplicationContext(), CallActivity.class);
        // Needed to start an activity from a service context, which has no task of its own.
        tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tempIntent.putExtra("user_id", callNumber);
        String message = "";
        if (outboundCall) {
            message = getString(R.string.outgoing_call);
            CallNotifier.showCallNotification(this, CALLER, getString(R.string.outgoing_call), AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number"), 1);
            tempIntent.putExtra("call_status", 1);
        } else {
            message = getString(R.string.incoming_call);
            CallNotifier.showCallNotification(this, CALLER, getString(R.string.incoming_call), AppHelper.getEncryptedPref(getApplicationContext(), "pref_call_number"), 2);
            tempIntent.putExtra("call_status", 2);
        }

        startActivity(tempIntent);
        // clientId is the absolute value of the millisecond clock cast to int; timestamp is the
        // same clock as a long and fills both time columns.
        String clientId = "" + Math.abs((int) System.currentTimeMillis());
        long timestamp = Math.abs(System.currentTimeMillis());
        ChatDatabase.getInstance().insertChat(callNumber, CALLER, "contactDevice", clientId, ChatActivity.Type.info.ordinal(), ChatBaseAdapter.RowType.INFO_TEXT_ROW.toString(),
                message, MessageObject.MessageState.RECEIVED.ordinal(), "", "", "", "", "", ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "0.0", "0.0", "stanza", timestamp + "", timestamp + "");

        try {
            // Any running ringer is stopped, then replaced unless it still reports playing; the
            // second constructor argument is true for inbound calls and false for outbound.
            if (callRinger != null) {
                callRinger.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (callRinger != null) {
            if (!callRinger.isPlaying()) {
                callRinger = new CallRinger(this, !outboundCall, false);
            }
        } else
            callRinger = new CallRinger(this, !outboundCall, false);

    }


    /**
     * Answers the remote offer; the resulting SDP is sent from onLocalDescription. Does nothing
     * without a peer connection.
     */
    public void createAnswer() {
        showStatus("Creating ANSWER...");
        if (peerConnectionClient != null) {
            peerConnectionClient.createAnswer();
        }
    }

    /**
     * Stores the number first so startCallActivity, onIceConnected and the notifications can read
     * it back. Without a peer connection no call is placed: attempts is reset and a reconnect is
     * scheduled, and makeCall has to be called again.
     */
    public void makeCall(String phoneNumber) {
        if (peerConnectionClient != null) {
            AppHelper.putEncryptedPref(getApplicationContext(), phoneNumber, "pref_call_number");
            showStatus("Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
            startCallActivity(true);
        } else {
            showStatus(getString(R.string.reconnect));
            attempts = 0;
            scheduleReconnect();
        }

    }

    /**
     * Stops the timer and sends the hangup through signaling before disconnect, which can release
     * rtcClient.
     */
    public void hangUp() {
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                    ringtonePlayer = null;
                }
                if (rtcClient != null) {
                    rtcClient.sendHangup();
                }
                disconnect();
            }
        });


    }

    // Helper functions.
    private void reportError(final String description) {
        // Disconnects first, then surfaces the error at most once until reconnectRunnable clears
        // errorReported.
        disconnect();
        MediaUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (!errorReported) {
                    errorReported = true;
                    showErrorDialog(description);
                }
            }
        });
    }

    private void showErrorDialog(String errorMessage) {
        // Outside a call, or when errorDialogAllowed is set, the error is only logged and a
        // reconnect is scheduled. During a call it is broadcast as call_error, with the text in
        // the error extra.
        if (errorDialogAllowed || !CallActivity.inCall) {
            Log.e("CallService", "Critical error: " + errorMessage);
            scheduleReconnect();
        } else {
            // A service has no window to show a dialog in; the call screen shows it.
            sendBroadcast(new Intent("call_error").putExtra("error", errorMessage));
        }

    }


    /**
     * Backoff by attempt number: 0 and 1 wait 1 s, 2 through 12 wait 10 s, and 13 and above wait
     * 60 s.
     */
    private static int getReconnectDelay(int attempt) {
        int delay = 1000 * 10;

        if (attempt > 12) {
            delay = 1000 * 60;
        }
        if (attempt == 0 || attempt == 1) {
            delay = 1000 * 1;

        }

        Logger.debug("Call Time Delay :: " + delay / 1000 + "Sec");
        return delay;
    }

    /**
     * Keeps at most one reconnect pending, and a call while one is pending does not raise
     * attempts. attempts is read before it is incremented, so the first call after a reset waits 1
     * s and leaves attempts at 1.
     */
    void scheduleReconnect() {
        if (!reconnectScheduled) {
            reconnectScheduled = true;
            mHandler.postDelayed(reconnectRunnable, getReconnectDelay(attempts++));
        }
    }

    private int mInterval = 7000;
    /**
     * Runs reconnectRunnable; removeCallbacks in onDestroy cancels a pending run.
     */
    private Handler mHandler = new Handler();
    /**
     * Backoff counter for getReconnectDelay; makeCall and both reconnect commands reset it to 0.
     */
    int attempts = 0;
    /**
     * make_call reads the callphoneNumber extra on uiHandler and passes it to makeCall; the two
     * reconnect commands reset the backoff and schedule a reconnect.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("make_call".equals(action)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String phoneNumber = intent.getExtras().getString("callphoneNumber");
                        makeCall(phoneNumber);

                    }
                });


            } else if ("reconnect_cnx".equals(action)) {
                attempts = 0;
                scheduleReconnect();
            } else if ("gcm_call_wake".equals(action)) {
                attempts = 0;
                reconnectAfterWake = true;
                scheduleReconnect();
            }
        }
    };
    /**
     * Set by gcm_call_wake so the next disconnect reconnects even when the main screen is not
     * running; cleared once used.
     */
    boolean reconnectAfterWake = false;
    /**
     * The delayed reconnect: disconnect both releases the call and, when allowed, recreates the
     * signaling client. The flags are then cleared so another reconnect and another error report
     * can happen.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {

            disconnect();
            reconnectScheduled = false;
            errorReported = false;
            showStatus("reconnecting...");

        }
    };
    /**
     * True while reconnectRunnable is pending; checked by scheduleReconnect.
     */
    boolean reconnectScheduled = false;

    /**
     * Returns true when a running task has the given class as its base activity, comparing names
     * case-insensitively. On newer Android versions the platform limits getRunningTasks to the
     * caller's own tasks.
     */
    protected Boolean isActivityRunning(Class<MainActivity> reminderActivityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

        //get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (reminderActivityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

}
