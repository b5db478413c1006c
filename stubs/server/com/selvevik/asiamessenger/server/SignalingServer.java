// Replacement for the product's call signalling server, which can't be had: a small WebSocket server
// (org.java-websocket) that the app's WebSocketChannelClient / WebSocketRTCClient talk to.
// It keeps who is registered on which socket and routes each JSON message to the registered user
// named in its "remoteUri" ("rtc:" prefix optional):
//   rtc_register {localUri}        -> rtc_register_ack {result: "OK" | "user_already_registered" | "error", localUri}
//   rtc_unregister {localUri}      -> the name is freed (a stale socket holding it is closed)
//   rtc_offer                      -> forwarded and the two users are paired; if the callee is in another
//                                     call the caller gets rtc_hangup "486 Busy Here", if unknown
//                                     rtc_hangup "404 Not Found"
//   rtc_answer, candidate, rtc_ringing, rtc_ack_answer, bye, ... -> forwarded
//   rtc_hangup                     -> forwarded and the pair is ended
//   a registered socket that closes while paired -> its peer gets rtc_hangup_force
// Start: main(port) (default 8089), or new SignalingServer(port).startServer() / stopServer() in tests
// (port 0 picks a free port; getPort() tells it). Binds to the loopback interface only.
package com.selvevik.asiamessenger.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignalingServer extends WebSocketServer {
    public static final int DEFAULT_PORT = 8089;

    private final Map<String, WebSocket> users = new ConcurrentHashMap<>();
    private final Map<String, String> calls = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public SignalingServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SignalingServer server = new SignalingServer(port);
        server.startServer();
        log("listening on ws://localhost:" + server.getPort() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stopServer));
        Thread.currentThread().join();
    }

    /** Starts the server and waits until it listens. */
    public void startServer() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("signalling server did not start");
        }
        if (startError != null) {
            throw startError;
        }
    }

    /** Closes every connection and the listening socket. */
    public void stopServer() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The names registered now. */
    public Set<String> registeredUsers() {
        return new TreeSet<>(users.keySet());
    }

    /** The user paired with this one in a call, or null. */
    public String peerOf(String user) {
        return calls.get(name(user));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log("open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String user = conn.getAttachment();
        log("close " + (user != null ? user : conn.getRemoteSocketAddress()) + " code " + code);
        if (user != null && users.remove(user, conn)) {
            String peer = endCall(user);
            if (peer != null) {
                JsonObject hangup = new JsonObject();
                hangup.addProperty("type", "rtc_hangup_force");
                hangup.addProperty("remoteUri", "rtc:" + peer);
                hangup.addProperty("localUri", "rtc:" + user);
                hangup.addProperty("reason", "Connection lost");
                deliver(peer, hangup.toString());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("error " + ex);
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json;
        try {
            json = new JsonParser().parse(message).getAsJsonObject();
        } catch (RuntimeException e) {
            log("bad message: " + message);
            return;
        }
        String type = str(json, "type");
        String sender = conn.getAttachment() != null ? conn.<String>getAttachment() : name(str(json, "localUri"));
        String target = name(str(json, "remoteUri"));
        log(type + " " + sender + " -> " + (target.isEmpty() ? "server" : target));

        switch (type) {
            case "rtc_register":
                register(conn, str(json, "localUri"));
                break;
            case "rtc_unregister":
                unregister(conn, name(str(json, "localUri")));
                break;
            case "rtc_offer":
                if (!users.containsKey(target)) {
                    refuse(conn, json, "404 Not Found");
                } else if (isBusy(target, sender)) {
                    refuse(conn, json, "486 Busy Here");
                } else {
                    endCall(sender);
                    calls.put(sender, target);
                    calls.put(target, sender);
                    deliver(target, message);
                }
                break;
            case "rtc_hangup":
            case "rtc_hangup_force":
                if (target.equals(calls.get(sender))) {
                    endCall(sender);
                }
                deliver(target, message);
                break;
            default:
                deliver(target, message);
                break;
        }
    }

    private void register(WebSocket conn, String localUri) {
        String user = name(localUri);
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "rtc_register_ack");
        ack.addProperty("localUri", localUri);
        if (user.isEmpty()) {
            ack.addProperty("result", "error");
        } else {
            WebSocket holder = users.putIfAbsent(user, conn);
            if (holder == null || holder == conn) {
                conn.setAttachment(user);
                ack.addProperty("result", "OK");
            } else {
                ack.addProperty("result", "user_already_registered");
            }
        }
        conn.send(ack.toString());
    }

    private void unregister(WebSocket conn, String user) {
        WebSocket holder = users.get(user);
        if (holder == null) {
            return;
        }
        users.remove(user, holder);
        if (holder != conn) {
            // Another (stale) socket held the name: the same user took it over from a new socket.
            holder.close(1000, "replaced");
        } else {
            conn.setAttachment(null);
        }
    }

    private boolean isBusy(String target, String caller) {
        String peer = calls.get(target);
        return peer != null && !peer.equals(caller);
    }

    private String endCall(String user) {
        String peer = calls.remove(user);
        if (peer != null) {
            calls.remove(peer, user);
        }
        return peer;
    }

    private void refuse(WebSocket conn, JsonObject offer, String reason) {
        JsonObject hangup = new JsonObject();
        hangup.addProperty("type", "rtc_hangup");
        hangup.addProperty("id", str(offer, "id"));
        hangup.addProperty("remoteUri", str(offer, "localUri"));
        hangup.addProperty("localUri", str(offer, "remoteUri"));
        hangup.addProperty("reason", reason);
        conn.send(hangup.toString());
    }

    private void deliver(String user, String message) {
        WebSocket conn = users.get(user);
        if (conn != null && conn.isOpen()) {
            conn.send(message);
        } else {
            log("no registered user " + user + ", dropped");
        }
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    private static String name(String uri) {
        if (uri == null) return "";
        uri = uri.trim();
        return uri.startsWith("rtc:") ? uri.substring(4) : uri;
    }

    private static void log(String line) {
        System.out.println("[signal] " + line);
    }
}
