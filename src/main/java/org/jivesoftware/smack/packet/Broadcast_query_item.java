/*
 * Holds an id and a jid and renders them as one self-closing item element, writing each non-null
 * value as an escaped attribute.
 */
package org.jivesoftware.smack.packet;

public class Broadcast_query_item {

	private String Id;
	private String Jid;
	
	public String getID(){
		return Id;
	}
	
	public void setId(String id){
		this.Id = id;
	}
	
	public String getJid(){
		return Jid;
	}
	
	public void setJid(String jid){
		this.Jid = jid;
	}
	
	public Broadcast_query_item(String Id, String Jid){
		this.Id = Id;
		this.Jid = Jid;
	}
	
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Any attribute whose value is null is left out, so with both null the result is <item/>; with
	 * id a&b and jid null it is <item id="a&amp;b"/>.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<item");
        if (this.getID() != null) {
            buf.append(" id=\"").append(escapeXml(this.getID())).append("\"");
        }
        if (this.getJid() != null) {
        	buf.append(" jid=\"").append(escapeXml(this.getJid())).append("\"");
        }
        buf.append("/>");
        return buf.toString();
    }
}
