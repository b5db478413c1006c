/*
 * Keeps one WebSocket to the signalling server and a state that gates what may be sent and what is
 * passed on. The normal order is connect() from NEW, then register(), then send() and the ack
 * helpers, then disconnect(), which unregisters and closes. OkHttp callbacks run on its own
 * threads and move their state changes and event calls onto the executor, while connect, register,
 * send and disconnect change state on the caller's thread. The state only goes back to NEW in the
 * constructor, so an instance serves one connection.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.util.Log;

import com.selvevik.asiamessenger.utils.timing.SignalingTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket channel to the signalling server (OkHttp's WebSocket). Messages are JSON texts; each
 * names its receiver in "remoteUri". register() sends rtc_register for this user and from then on
 * counts as REGISTERED, so the reply (rtc_register_ack) and everything after it is handed on.
 * All events are delivered on the signalling executor.
 */
public class WebSocketChannelClient {
    private static final String TAG = "WSChannelRTCClient";
    /**
     * Upper bound in ms that disconnect(true) waits for the close event.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    /**
     * Shared by every instance; a read timeout of 0 means no timeout, so an idle signalling socket
     * stays open, and the 30 s pings keep it alive and let OkHttp detect a dead connection.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    private final WebSocketChannelEvents events;
    private final SignalingTransport executor;
    private WebSocket ws;
    private String wsServerUrl;
    private String localUri;
    private WebSocketConnectionState state;
    /**
     * Guards closeEvent, which OkHttp threads set through signalClosed() and disconnect() waits
     * on.
     */
    private final Object closeEventLock = new Object();
    private boolean closeEvent;

    /**
     * Possible WebSocket connection states.
     */
    public enum WebSocketConnectionState {
        NEW, CONNECTED, REGISTERED, CLOSED, ERROR
    }

    /**
     * Callback interface for messages delivered on WebSocket.
     * All events are dispatched from a looper executor thread.
     */
    public interface WebSocketChannelEvents {
        void onWebSocketMessage(final String message);

        void onWebSocketClosed(int code);

        void onWebSocketError(final String description);
    }

    public WebSocketChannelClient(SignalingTransport executor, WebSocketChannelEvents events) {
        this.executor = executor;
        this.events = events;
        state = WebSocketConnectionState.NEW;
    }

    public WebSocketConnectionState getState() {
        return state;
    }

    /**
     * Allowed only from NEW, and closeEvent is reset so a later disconnect() waits for this
     * socket's close.
     */
    public void connect(final String wsUrl) {
        if (state != WebSocketConnectionState.NEW) {
            Log.e(TAG, "WebSocket is already connected.");
            return;
        }
        wsServerUrl = wsUrl;
        closeEvent = false;
        Log.d(TAG, "Connecting WebSocket to: " + wsUrl);
        // Returns at once; the socket opens asynchronously, and onOpen moves NEW to CONNECTED
        // later on the executor.
        ws = httpClient.newWebSocket(new Request.Builder().url(wsUrl).build(), new WebSocketObserver());
    }

    /**
     * Allowed in NEW too, before the socket has opened; localUri is kept even on the early return.
     */
    public void register(final String localUri) {
        this.localUri = localUri;
        if (ws == null || state == WebSocketConnectionState.CLOSED || state == WebSocketConnectionState.ERROR) {
            Log.w(TAG, "WebSocket register() in state " + state);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "rtc_register");
            json.put("localUri", localUri);
            Log.d(TAG, "C->WSS: " + json.toString());
            // OkHttp keeps messages sent before the socket is open and sends them once it is.
            ws.send(json.toString());
            // Set before the server's rtc_register_ack arrives; onOpen, seeing a state other than
            // NEW, leaves REGISTERED in place.
            state = WebSocketConnectionState.REGISTERED;
        } catch (JSONException e) {
            reportError("WebSocket register JSON error: " + e.getMessage());
        }
    }

    /**
     * A no-op unless REGISTERED; returning to CONNECTED lets disconnect() then close the socket.
     */
    public void unregister(final String localUri) {
        if (state != WebSocketConnectionState.REGISTERED) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "rtc_unregister");
            json.put("localUri", localUri);
            Log.d(TAG, "C->WSS: " + json.toString());
            ws.send(json.toString());
            state = WebSocketConnectionState.CONNECTED;
        } catch (JSONException e) {
            reportError("WebSocket unregister JSON error: " + e.getMessage());
        }
    }

    /**
     * Only in REGISTERED is a message sent; in every other state it is logged and dropped, not
     * queued.
     */
    public void send(String message) {
        switch (state) {
            case NEW:
            case CONNECTED:
            case CLOSED:
            case ERROR:
                Log.e(TAG, "WebSocket send() in state " + state + ": " + message);
                return;
            case REGISTERED:
                Log.d(TAG, "C->WSS: " + message);
                ws.send(message);
                break;
        }
    }

    // The callee tells the caller that the offer arrived and the phone is ringing.
    public void acknowledgeOffer(String id, String remoteUri, String localUri) {
        sendAck("rtc_ringing", id, remoteUri, localUri);
    }

    // The caller tells the callee that its answer arrived.
    public void acknowledgeAnswer(String id, String remoteUri, String localUri) {
        sendAck("rtc_ack_answer", id, remoteUri, localUri);
    }

    // The arguments are the fields of the message acknowledged; the ack goes back to its sender.
    private void sendAck(String type, String id, String remoteUri, String localUri) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("id", id);
            json.put("remoteUri", localUri);
            json.put("localUri", remoteUri);
        } catch (JSONException e) {
            reportError("WebSocket ack JSON error: " + e.getMessage());
            return;
        }
        send(json.toString());
    }

    /**
     * REGISTERED is first turned into CONNECTED by unregister(), so the close below also runs for
     * a registered socket; in CLOSED nothing is done.
     */
    public void disconnect(boolean waitForComplete) {
        Log.d(TAG, "Disconnect WebSocket. State: " + state);
        if (state == WebSocketConnectionState.REGISTERED) {
            unregister(localUri);
        }
        // Close WebSocket in CONNECTED or ERROR states only.
        if (ws != null && (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR
                || state == WebSocketConnectionState.NEW)) {
            ws.close(1000, "bye");
            // Set before the close event arrives, so onClosed finds CLOSED and does not report
            // onWebSocketClosed, and onFailure does not report an error.
            state = WebSocketConnectionState.CLOSED;

            // Wait for websocket close event to prevent websocket library from
            // sending any pending messages to deleted looper thread.
            if (waitForComplete) {
                synchronized (closeEventLock) {
                    // The loop re-checks closeEvent after every wake-up until the deadline;
                    // Math.max(1, ...) keeps the argument positive because wait(0) would wait with
                    // no limit.
                    long end = System.currentTimeMillis() + CLOSE_TIMEOUT;
                    while (!closeEvent && System.currentTimeMillis() < end) {
                        try {
                            closeEventLock.wait(Math.max(1, end - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Wait error: " + e.toString());
                            // An interrupt ends the wait early; the socket already counts as
                            // CLOSED.
                            break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Disconnecting WebSocket done.");
    }

    /**
     * Logged at once, but the state change and callback run on the executor; while the state stays
     * ERROR, further errors are logged and not reported again.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != WebSocketConnectionState.ERROR) {
                    state = WebSocketConnectionState.ERROR;
                    events.onWebSocketError(errorMessage);
                }
            }
        });
    }

    /**
     * Called for both a normal close and a failure, so a waiting disconnect() wakes in either
     * case.
     */
    private void signalClosed() {
        synchronized (closeEventLock) {
            closeEvent = true;
            closeEventLock.notify();
        }
    }

    private class WebSocketObserver extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "WebSocket connection opened to: " + wsServerUrl);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only NEW becomes CONNECTED; a register() that ran before the socket opened
                    // has already set REGISTERED, which is kept.
                    if (state == WebSocketConnectionState.NEW) {
                        state = WebSocketConnectionState.CONNECTED;
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String payload) {
            Log.d(TAG, "WSS->C: " + payload);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Messages arriving in NEW, CLOSED or ERROR are dropped.
                    if (state == WebSocketConnectionState.CONNECTED
                            || state == WebSocketConnectionState.REGISTERED) {
                        events.onWebSocketMessage(payload);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the same code so the close handshake completes and
            // onClosed follows.
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, String reason) {
            Log.d(TAG, "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: " + state);
            // Signalled on OkHttp's thread rather than through the executor, so waking a
            // disconnect() does not depend on the executor being free.
            signalClosed();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (state != WebSocketConnectionState.CLOSED) {
                        state = WebSocketConnectionState.CLOSED;
                        events.onWebSocketClosed(code);
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            signalClosed();
            // After disconnect() has set CLOSED, a failure is not reported as an error.
            if (state != WebSocketConnectionState.CLOSED) {
                reportError("WebSocket connection error: " + t);
            }
        }
    }
}
