/*
 * Implements SignalingClient over a WebSocket channel that carries JSON messages. connect fetches
 * the room through RoomFetcher; once the room is found, the channel is connected to the remote URI
 * and registered under the local URI. Outgoing work runs as tasks on the SignalingTransport
 * executor, which is started in the constructor and asked to stop once the disconnect task is
 * queued. Incoming messages arrive through the WebSocketChannelEvents callbacks and are routed to
 * SignalingEvents by their "type" field. The peer number and the incoming offer's id are kept in
 * encrypted preferences: they are written when an offer arrives and read when sending answers,
 * offers, candidates and hangups.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.util.Log;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.timing.SignalingTransport;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebSocketRTCClient implements WebSocketChannelClient.WebSocketChannelEvents, SignalingClient {
    private static final String TAG = "WSRTCClient";
    private final SignalingTransport executor;
    int count = 0;

    private enum ConnectionState {
        NEW, CONNECTED, CLOSED, ERROR
    }

    private SignalingEvents events;
    private WebSocketChannelClient webSocketChannel;
    /**
     * Goes from NEW to CONNECTED in onRoomConnected, to CLOSED on disconnect, and to ERROR through
     * reportError. Sending an offer, and sending a candidate as initiator, both require CONNECTED.
     */
    private ConnectionState connectionState;
    private CallParameters connectionParameters;
    /**
     * Copied from the room response. When true, sendIceCandidate never writes to the socket.
     */
    private boolean initiator;
    private String callId;
    /**
     * Held without the "rtc:" prefix, which every send adds back. remoteUri, by contrast, keeps
     * the prefix exactly as received.
     */
    private String localUri;
    private String remoteUri;

    public WebSocketRTCClient(SignalingEvents events, SignalingTransport executor) {
        this.events = events;
        this.executor = executor;
        count = 0;
        connectionState = ConnectionState.NEW;
        // Started here so the executor can accept the task that connect posts.
        executor.requestStart();
    }

    @Override
    public void connect(final CallParameters connectionParameters) {
        // Stored before the task is posted, so onRoomConnected and the later sends can read the
        // loopback flag.
        this.connectionParameters = connectionParameters;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoom();
            }
        });
    }

    @Override
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoom();
            }
        });
        executor.requestStop();
    }

    private void connectToRoom() {
        // Each connect resets the state to NEW, so reportError can fire again after an earlier
        // error. It also builds a fresh channel, which any earlier one no longer receives.
        connectionState = ConnectionState.NEW;
        webSocketChannel = new WebSocketChannelClient(executor, this);

        RoomFetcher.RoomListener listener = new RoomFetcher.RoomListener() {
            @Override
            public void onRoomFound(final RoomResponse roomResponse) {
                // The room result is reposted onto the executor so onRoomConnected runs as an
                // executor task. Room errors go to reportError, which posts its own task.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onRoomConnected(roomResponse);
                    }
                });
            }

            @Override
            public void onRoomError(final String message) {
                reportError(message);
            }
        };

        RoomFetcher roomFetcher = new RoomFetcher(listener);
        roomFetcher.fetchRoom();
    }

    private void disconnectFromRoom() {
        Log.d(TAG, "Disconnect. Room state: " + connectionState);
        if (connectionState == ConnectionState.CONNECTED) {
            Log.d(TAG, "Closing room.");
        }
        // From here on, sendOffer and initiator candidate sends fail the CONNECTED check and
        // report an error.
        connectionState = ConnectionState.CLOSED;
        if (webSocketChannel != null) {
            webSocketChannel.disconnect(true);
        }
    }

    private void onRoomConnected(RoomResponse response) {
        Log.d(TAG, "Room connection completed.");
        // Loopback needs a fresh room. For example, initiator false, or a non-null offerSdp, ends
        // here with "Loopback room is busy."
        if (connectionParameters.loopback
                && (!response.initiator || response.offerSdp != null)) {
            reportError("Loopback room is busy.");
            return;
        }
        // A joining peer without an offer only gets a warning; setup carries on.
        if (!connectionParameters.loopback && !response.initiator
                && response.offerSdp == null) {
            Log.w(TAG, "No offer SDP in room response.");
        }
        initiator = response.initiator;
        connectionState = ConnectionState.CONNECTED;
        // Listeners learn of the room before the channel connects. register takes
        // response.localUri directly because localUri is assigned only afterwards.
        events.onRoomConnected(response);
        webSocketChannel.connect(response.remoteUri);
        webSocketChannel.register(response.localUri);
        localUri = response.localUri;
    }

    @Override
    public void sendOffer(final SessionDescription sdp, boolean jsepRestart) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connectionState != ConnectionState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "rtc_offer");
                // Outgoing offers always carry the fixed id "callfromweb". The remote URI is built
                // from the number saved in preferences when an offer last arrived.
                jsonPut(json, "id", "callfromweb");


                jsonPut(json, "remoteUri", "rtc:" + AppHelper.getEncryptedPref(ApplicationContext.getContext(), "pref_call_number"));
                jsonPut(json, "localUri", "rtc:" + localUri);

                JSONObject jsonSDP = new JSONObject();
                jsonPut(jsonSDP, "sdp", sdp.description);
                jsonPut(jsonSDP, "type", "offer");
                jsonPut(json, "sdp", jsonSDP);

                Log.d("SDP_OFFER", sdp.description);
                webSocketChannel.send(json.toString());

                // In loopback mode the offer text is fed straight back as an answer, with the flag
                // set to true.
                if (connectionParameters.loopback) {
                    SessionDescription sessionDescription =
                            new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm("answer"),
                                    sdp.description);
                    events.onRemoteDescription(sessionDescription, true);
                }
            }
        });
    }

    @Override
    public void sendAnswer(final SessionDescription sdp, boolean jsepRestart) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loopback never answers, since its own offer already stood in as the answer.
                if (connectionParameters.loopback) {
                    Log.e(TAG, "Sending answer in loopback mode.");
                    return;
                }
                JSONObject json = new JSONObject();
                Log.d("_ID_ID_rtc_answer", AppHelper.getEncryptedPref(ApplicationContext.getContext(), "packet_id"));
                // Reuses the id saved from the received offer, so the answer carries the same id
                // as the offer it replies to.
                jsonPut(json, "id", AppHelper.getEncryptedPref(ApplicationContext.getContext(), "packet_id"));
                jsonPut(json, "type", "rtc_answer");
                jsonPut(json, "result", "ACCEPTED");
                JSONObject jsonSDP = new JSONObject();
                jsonPut(jsonSDP, "sdp", sdp.description);
                jsonPut(jsonSDP, "type", "answer");
                jsonPut(json, "sdp", jsonSDP);
                // Both URIs are the swapped values taken from the received offer, each with one
                // "rtc:" prefix.
                jsonPut(json, "localUri", "rtc:" + localUri);
                jsonPut(json, "remoteUri", remoteUri);
                Log.d("_ANSWER_", json.toString());
                webSocketChannel.send(json.toString());
            }
        });
    }

    @Override
    public void sendHangup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "rtc_hangup");
                // The hangup is addressed to the same saved peer number that offers and candidates
                // use.
                jsonPut(json, "remoteUri", "rtc:" + AppHelper.getEncryptedPref(ApplicationContext.getContext(), "pref_call_number"));
                jsonPut(json, "localUri", "rtc:" + localUri);
                jsonPut(json, "reason", "User hungup.");

                webSocketChannel.send(json.toString());
            }
        });
    }

    @Override
    public void sendIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                jsonPut(json, "type", "candidate");
                // "label" carries sdpMLineIndex and "id" carries sdpMid. onWebSocketMessage reads
                // back the same keys to rebuild a candidate.
                jsonPut(json, "label", candidate.sdpMLineIndex);

                jsonPut(json, "id", candidate.sdpMid);
                jsonPut(json, "candidate", candidate.sdp);
                jsonPut(json, "remoteUri", "rtc:" + AppHelper.getEncryptedPref(ApplicationContext.getContext(), "pref_call_number"));
                jsonPut(json, "localUri", "rtc:" + localUri);
                // On the initiator side the JSON is built but never sent: the code only checks the
                // state and, in loopback, hands the candidate to itself. Only a non-initiator
                // sends it over the socket.
                if (initiator) {
                    if (connectionState != ConnectionState.CONNECTED) {
                        reportError(
                                "Sending ICE candidate in non connected state.");
                        return;
                    }

                    if (connectionParameters.loopback) {
                        events.onRemoteIceCandidate(candidate);
                    }
                } else {
                    webSocketChannel.send(json.toString());
                }
            }
        });
    }

    @Override
    public void onWebSocketMessage(final String msg) {
        // Every message is dropped until the channel reports REGISTERED, including register acks
        // that arrive before that state.
        if (webSocketChannel.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
            Log.e(TAG, "Got WebSocket message in non registered state.");
            return;
        }
        try {
            JSONObject json = new JSONObject(msg);
            String type = json.optString("type");
            if (type.equals("candidate")) {
                IceCandidate candidate =
                        new IceCandidate(json.getString("id"), json.getInt("label"),
                                json.getString("candidate"));
                events.onRemoteIceCandidate(candidate);
            } else if (type.equals("rtc_answer")) {
                // getJSONObject throws JSONException when "sdp" is missing, and the catch below
                // passes that error to reportError.
                if (json.getJSONObject("sdp") != null) {
                    JSONObject sdpObj = json.optJSONObject("sdp");
                    String typeStr = sdpObj.getString("type");
                    String sdpStr = sdpObj.getString("sdp");
                    SessionDescription sdp =
                            new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(typeStr),
                                    sdpStr);
                    events.onRemoteDescription(sdp, true);
                    // The acknowledgement echoes the id and both URIs exactly as they arrived.
                    this.webSocketChannel.acknowledgeAnswer(json.optString("id"), json.optString("remoteUri"), json.optString("localUri"));
                }
            } else if (type.equals("rtc_ack_answer")) {
                // Nothing to do for an answer acknowledgement.
            } else if (type.equals("rtc_offer")) {

                // The offer's id is saved so that sendAnswer can read it back under "packet_id".
                callId = json.optString("id");
                AppHelper.putEncryptedPref(ApplicationContext.getContext(), callId, "packet_id");
                // The URIs are swapped. For remoteUri "rtc:1001" and localUri "rtc:2002", localUri
                // becomes "1001", remoteUri stays "rtc:2002", and the saved peer number becomes
                // "2002". With no colon, indexOf returns -1, so the whole string is saved.
                localUri = json.optString("remoteUri").replaceFirst("^rtc:", "");
                remoteUri = json.optString("localUri");
                AppHelper.putEncryptedPref(ApplicationContext.getContext(), remoteUri.substring(remoteUri.indexOf(":") + 1), "pref_call_number");
                this.webSocketChannel.acknowledgeOffer(json.optString("id"), json.optString("remoteUri"), json.optString("localUri"));

                JSONObject sdpObj = json.optJSONObject("sdp");
                String typeStr = sdpObj.getString("type");
                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(typeStr), sdpObj.getString("sdp"));
                // The offer reaches listeners only after it has been acknowledged, with the flag
                // set to false.
                events.onRemoteDescription(sdp, false);
            } else if (type.equals("bye")) {
                // A "bye" closes with code 0.
                events.onChannelClosed(0);

            } else if (type.equals("rtc_hangup")) {
                // A reason containing "486 Busy Here" maps to 51 and anything else maps to 52. The
                // forced hangup below uses the same mapping.
                if (json.optString("reason").contains("486 Busy Here")) {
                    Logger.debug(TAG + " Busy");
                    events.onChannelClosed(51);
                } else {
                    events.onChannelClosed(52);
                }

            } else if (type.equals("rtc_hangup_force")) {
                if (json.optString("reason").contains("486 Busy Here")) {
                    Logger.debug(TAG + " Busy");
                    events.onChannelClosed(51);
                } else {
                    events.onChannelClosed(52);
                }

            } else if (type.equals("rtc_ringing")) {
                Logger.debug(TAG + " rtc_ringing");
            } else if (type.equals("rtc_register_ack")) {
                // Fires for every register ack. When the result is "user_already_registered", the
                // client also unregisters and registers again using the localUri from the ack.
                events.onRegistered();
                if (json.optString("result").equals("user_already_registered")) {
                    this.webSocketChannel.unregister(json.optString("localUri"));
                    this.webSocketChannel.register(json.optString("localUri"));
                }

            } else {
                // Unknown types are only logged; they change no state.
                Logger.debug(TAG + " Unexpected WebSocket message: " + msg);
            }
        } catch (JSONException e) {
            // Parse failures go through reportError.
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    @Override
    public void onWebSocketClosed(final int code) {
        // The socket close code is passed through unchanged, sharing onChannelClosed with the
        // hangup codes.
        events.onChannelClosed(code);
    }

    @Override
    public void onWebSocketError(final String description) {
        reportError("WebSocket error: " + description);
    }

    // --------------------------------------------------------------------
    // Helper functions.
    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error after a state change reaches listeners; later ones are just
                // logged until connectToRoom resets the state to NEW.
                if (connectionState != ConnectionState.ERROR) {
                    connectionState = ConnectionState.ERROR;
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    // Put a key/value pair into a JSON object.
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Wrapped as unchecked so callers building messages need no try/catch; a put failure
            // surfaces from the executor task instead.
            throw new RuntimeException(e);
        }
    }
}
