/*
 * Sends a presence of the given type to one address over the given connection, with status text
 * "out" for unavailable, "in" for available and none for any other type.
 */
package com.selvevik.asiamessenger.chat.service;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class PresenceSender {
    public static void sendPresence(XMPPConnection connection, Presence.Type type, String to) throws Exception {
        Presence presenceStateMessage = new Presence(type);
        presenceStateMessage.setTo(to);
        if (type == Presence.Type.unavailable) presenceStateMessage.setStatus("out");
        else if
                (type == Presence.Type.available)
            presenceStateMessage.setStatus("in");
        connection.sendPacket(presenceStateMessage);
    }
}
