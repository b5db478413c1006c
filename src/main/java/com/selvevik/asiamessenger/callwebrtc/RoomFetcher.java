/*
 * Reads the stored "myProfile" UserProfile and turns it into one RoomResponse for the RoomListener
 * given at construction. fetchRoom() calls the listener on the calling thread, exactly once, with
 * either onRoomError or onRoomFound. The ICE server list holds at most one entry, a TURN server
 * built from the profile's host, port and credentials.
 */
package com.selvevik.asiamessenger.callwebrtc;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the "room" of the call client: the signalling server's WebSocket address (the setting
 * System property asiamessenger.signal.url, default ws://localhost:8089/), this user's id as local
 * URI and the TURN server of the stored profile, if it has one.
 */
public class RoomFetcher {
    /**
     * Read by signalUrl() on each call, so a value set at run time applies to the next
     * fetchRoom().
     */
    public static final String SIGNAL_URL_PROPERTY = "asiamessenger.signal.url";
    public static final String DEFAULT_SIGNAL_URL = "ws://localhost:8089/";

    private final RoomListener events;

    public interface RoomListener {
        void onRoomFound(final SignalingClient.RoomResponse response);

        void onRoomError(final String message);
    }

    public RoomFetcher(RoomListener events) {
        this.events = events;
    }

    public static String signalUrl() {
        return System.getProperty(SIGNAL_URL_PROPERTY, DEFAULT_SIGNAL_URL);
    }

    public void fetchRoom() {
        // A null result is taken to mean no profile is stored, and it takes the error path below.
        UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", ApplicationContext.getContext(), UserProfile.class);
        // A null profile, a null id and an empty id all end here, so no RoomResponse is made
        // without a user id.
        if (myProfile == null || myProfile.getIdUser() == null || myProfile.getIdUser().isEmpty()) {
            events.onRoomError("No registered user to sign in for calls.");
            return;
        }
        List<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        if (myProfile.getTurnServer() != null && !myProfile.getTurnServer().isEmpty()) {
            // The port is appended only when it is set, e.g. host "host" with port "3478" gives
            // "turn:host:3478", while a null or empty port gives "turn:host"; a null user or
            // password becomes "".
            String turnUri = "turn:" + myProfile.getTurnServer()
                    + (myProfile.getTurnServerPort() != null && !myProfile.getTurnServerPort().isEmpty() ? ":" + myProfile.getTurnServerPort() : "");
            iceServers.add(new PeerConnection.IceServer(turnUri,
                    myProfile.getTurnUser() != null ? myProfile.getTurnUser() : "",
                    myProfile.getTurnPassword() != null ? myProfile.getTurnPassword() : ""));
        }
        // With no TURN server in the profile the ICE list is passed on empty, and the candidate
        // list always starts empty.
        events.onRoomFound(new SignalingClient.RoomResponse(iceServers, false, myProfile.getIdUser(),
                signalUrl(), null, new LinkedList<IceCandidate>()));
    }
}
