/*
 * IQ with an empty ping child element in namespace urn:xmpp:ping; its constructor sets no type.
 */
package org.jivesoftware.smack.packet;

public class Ping extends IQ {
	
	public Ping() {
		
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<ping").append(" xmlns=\"").append("urn:xmpp:ping").append("\"/>");
		return buf.toString();
	}

}
