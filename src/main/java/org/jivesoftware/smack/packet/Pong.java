/*
 * Result-type IQ carrying the same empty urn:xmpp:ping child element that Ping builds.
 */
package org.jivesoftware.smack.packet;

public class Pong extends IQ {

	public Pong() {
		this.setType(Type.RESULT);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<ping").append(" xmlns=\"").append("urn:xmpp:ping").append("\"/>");
		return buf.toString();
	}

}
