/*
 * Builds a result IQ whose child is an empty Delivered element in the namespace given to the
 * constructor.
 */
package org.jivesoftware.smack.packet;

public class Delivered extends IQ {
	
	String namaspace = "";

	public Delivered(String namespace) {
		this.setType(Type.RESULT);
		this.namaspace = namespace;
	}
	
	@Override
	public String getChildElementXML() {
    	String buf = "";
        buf += "<Delivered xmlns=\"" + namaspace + "\">";

        buf += "</Delivered>";

        return buf;
    }

}
