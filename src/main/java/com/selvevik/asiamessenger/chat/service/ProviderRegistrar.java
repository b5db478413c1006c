/*
 * Tells Smack's ProviderManager which parser builds which packet object for each element name and
 * namespace pair, and holds those parsers. Each parser starts with the XmlPullParser on the
 * element's start tag and must leave it on the matching end tag so Smack can go on with the rest
 * of the stanza. readText is the shared step that consumes one element and gathers its text.
 */
package com.selvevik.asiamessenger.chat.service;

import org.jivesoftware.smack.packet.DeliveredClientMessage;
import org.jivesoftware.smack.packet.DeliveredIQ;
import org.jivesoftware.smack.packet.DeliveredMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.MessageExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Registers the parsers of the app's own packets with Smack, so that incoming stanzas carry them
 * as MessageExtension, DeliveredIQ and DeliveredClientMessage objects instead of generic ones.
 */
public class ProviderRegistrar {

    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

    public static void registerProviders(ProviderManager pm) {
        // One parser instance serves all four message extension namespaces; it records the
        // namespace it found on the MessageExtension it creates.
        MessageExtensionProvider messageExtensionProvider = new MessageExtensionProvider();
        pm.addExtensionProvider(MessageExtension.packetName, MessageExtension.namespaceTEXT, messageExtensionProvider);
        pm.addExtensionProvider(MessageExtension.packetName, MessageExtension.namespaceFIle, messageExtensionProvider);
        pm.addExtensionProvider(MessageExtension.packetName, MessageExtension.namespaceLOCATION, messageExtensionProvider);
        pm.addExtensionProvider(MessageExtension.packetName, MessageExtension.namespacePING, messageExtensionProvider);

        ReceiptProvider receiptProvider = new ReceiptProvider();
        // The element name, not the namespace, is what MessagePacketListener later uses to tell a
        // delivery receipt from a read receipt.
        pm.addExtensionProvider(DeliveredClientMessage.RECEIVED, DeliveredClientMessage.xmlns_received, receiptProvider);
        pm.addExtensionProvider(DeliveredClientMessage.READ, DeliveredClientMessage.xmlns_read, receiptProvider);

        DeliveredIQProvider deliveredIQProvider = new DeliveredIQProvider();
        // Two IQ namespaces under the same element name both parse into DeliveredIQ.
        pm.addIQProvider(DeliveredIQ.ElementName, DeliveredMessage.nameSpace, deliveredIQProvider);
        pm.addIQProvider(DeliveredIQ.ElementName, DeliveredIQ.NameSpace_Online, deliveredIQProvider);

        ChatStateExtension.Provider chatStateProvider = new ChatStateExtension.Provider();
        // Each chat state is its own element name, so Smack's provider is registered once per name
        // in the chat-states namespace.
        for (String state : new String[]{"active", "composing", "paused", "inactive", "gone"}) {
            pm.addExtensionProvider(state, CHAT_STATES, chatStateProvider);
        }
    }

    /** The text of the element the parser is on, leaving the parser on its end tag. */
    private static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        // Depth starts at 1 for the element the parser already stands on; nested start and end
        // tags keep the count, so text inside child elements is included, e.g. <a>x<b>y</b>z</a>
        // gives "xyz" and stops on </a>.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return text.toString();
    }

    /** {@code <x xmlns="urn:xmpp:messageextension/...">} with one child element per field. */
    static class MessageExtensionProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The namespace the element came with tells text, file, location and ping extensions
            // apart.
            MessageExtension extension = new MessageExtension(parser.getNamespace());
            String elementName = parser.getName();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // readText consumes the child through its end tag, so the next loop turn sees
                    // the following sibling or the outer end tag.
                    setField(extension, name, readText(parser));
                } else if (event == XmlPullParser.END_TAG && elementName.equals(parser.getName())) {
                    return extension;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    return extension;
                }
            }
        }

        private static void setField(MessageExtension extension, String name, String value) {
            // Children whose names are not listed here are read and dropped; a repeated child
            // overwrites the earlier value.
            if (name.equals(MessageExtension.user_name_Name)) extension.setUser_name(value);
            else if (name.equals(MessageExtension.device_name_Name)) extension.setDevice_name(value);
            else if (name.equals(MessageExtension.file_type_Name)) extension.setFile_type(value);
            else if (name.equals(MessageExtension.file_name_Name)) extension.setFile_name(value);
            else if (name.equals(MessageExtension.file_size_Name)) extension.setFile_size(value);
            else if (name.equals(MessageExtension.file_link_Name)) extension.setFile_link(value);
            else if (name.equals(MessageExtension.file_thumb_Name)) extension.setFile_thumb(value);
            else if (name.equals(MessageExtension.file_duration_Name)) extension.setFile_duration(value);
            else if (name.equals(MessageExtension.longitude_Name)) extension.setLongitude(value);
            else if (name.equals(MessageExtension.latitude_Name)) extension.setLatitude(value);
            else if (name.equals(MessageExtension.location_name_Name)) extension.setLocation_name(value);
            else if (name.equals(MessageExtension.location_address_Name)) extension.setLocation_Address(value);
            else if (name.equals(MessageExtension.profile_name_Name)) extension.setProfileName(value);
            else if (name.equals(MessageExtension.app_id_Name)) extension.setAppId(value);
        }
    }

    /** {@code <received xmlns="urn:xmpp:receipts" id=".."/>} and {@code <read xmlns="urn:xmpp:readreceipts" id=".."/>}. */
    static class ReceiptProvider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Everything comes from the start tag: its name (received or read), its namespace and
            // its id attribute, which is null when absent.
            DeliveredClientMessage receipt = new DeliveredClientMessage(parser.getName(), parser.getNamespace(),
                    parser.getAttributeValue("", "id"));
            // The rest of the element is skipped so the parser ends on its end tag.
            readText(parser);
            return receipt;
        }
    }

    /** The server's ack of a sent message: {@code <Delivered xmlns=".."><ClientStatus>status</ClientStatus></Delivered>}. */
    static class DeliveredIQProvider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            DeliveredIQ iq = new DeliveredIQ(parser.getName(), parser.getNamespace());
            String elementName = parser.getName();
            // Status stays empty when no ClientStatus child is present; when there are several,
            // the last one wins.
            String status = "";
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String value = readText(parser);
                    if (name.equals(DeliveredIQ.ClientStatus_TAG_NAME)) {
                        status = value;
                    }
                } else if ((event == XmlPullParser.END_TAG && elementName.equals(parser.getName()))
                        || event == XmlPullParser.END_DOCUMENT) {
                    // Same stopping rule as the message extension parser: the outer end tag or the
                    // end of the document.
                    break;
                }
            }
            iq.setClientStatus(status);
            return iq;
        }
    }
}
