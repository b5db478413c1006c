/*
 * Packet extension rendered as one self-closing element whose name and namespace are chosen by the
 * caller and which carries an escaped id attribute.
 */
package org.jivesoftware.smack.packet;

public class DeliveredClientMessage implements PacketExtension {
	
	/**
	 * With element name RECEIVED, namespace xmlns_received and id 7, toXML returns <received
	 * xmlns="urn:xmpp:receipts" id="7"/>.
	 */
	public static String xmlns_received = "urn:xmpp:receipts";
	public static String xmlns_read = "urn:xmpp:readreceipts";
	public static String RECEIVED = "received";
	public static String READ = "read";
	
	private String _ElementName;
	private String _Namespace;
	private String _Id;
	
	public DeliveredClientMessage(String ElementName, String Namespace, String Id) {
		this._ElementName = ElementName;
		this._Namespace = Namespace;
		this._Id = Id;
	}

	@Override
	public String getElementName() {
		return _ElementName;
	}

	@Override
	public String getNamespace() {
		return _Namespace;
	}
	
	public String getId() {
		return _Id;
	}

	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The id attribute is always written; a null id appears as the text null, because escapeXml
	 * returns null and append writes that as null.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").
		append(_ElementName).
		append(" xmlns=\"").
		append(_Namespace).
		append("\" id=\"").
		append(escapeXml(_Id)).
		append("\"/>");
		return buf.toString();
	}

}
