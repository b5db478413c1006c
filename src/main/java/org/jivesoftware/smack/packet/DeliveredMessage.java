/*
 * Packet extension whose element is always named Delivered, in the namespace given to the
 * constructor, and which can carry one ClientStatus child. setclientStatus writes both a field,
 * which the getter reads, and a table entry. toXML builds the children only from the table, via
 * getNames and getValue.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeliveredMessage implements PacketExtension {
	
	public static String nameSpace = "urn:xmpp:messageextension/deliveredtoserver";
	public static String packetName = "Delivered";
	/**
	 * Equal to packetName but not read within this class.
	 */
	public static final String tag_delivered = "Delivered";
	public static final String tag_ClientStatus = "ClientStatus";
	private String _ElementName = packetName;
    private String _Namespace;
    private Map<String,String> extensionsTable;

    private String clientStatus = null;
    
    public DeliveredMessage(String Namespace){
    	_Namespace = Namespace;
  	    // Always null at this point, so each instance gets its own empty table.
  	    if (null == extensionsTable) {
  	    	extensionsTable = new HashMap<String, String>();
  	    }
    }
    
	public String getclientStatus() {
		return clientStatus;
	}

	public void setclientStatus(String clientStatus) {
		this.clientStatus = clientStatus;
		extensionsTable.put(tag_ClientStatus, clientStatus);
	}

	@Override
	public String getElementName() {
		return _ElementName;
	}

	@Override
	public String getNamespace() {
		return _Namespace;
	}

	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * With namespace nameSpace and status online this yields <Delivered
	 * xmlns="urn:xmpp:messageextension/deliveredtoserver"><ClientStatus>online</ClientStatus></Delivered>;
	 * a null status still writes the child, with the text null.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(_ElementName).append(" xmlns=\"").append(_Namespace).append("\">");
        
        for (String name: getNames()) {
            String value = getValue(name);
            buf.append("<").append(name).append(">");
            buf.append(escapeXml(value));
            buf.append("</").append(name).append(">");
        }

        buf.append("</").append(_ElementName).append(">");
        return buf.toString();
	}
	
	 public synchronized String getValue(String name) {
	        if (null == extensionsTable)
	            return null;
	        
	        return extensionsTable.get(name);
	    }

	    public synchronized Collection<String> getNames() {
	        if (null == extensionsTable)
	            return java.util.Collections.emptySet();

	        // Returns read-only keys taken from a copy of the table, so a set that was already
	        // returned does not change when setters run later.
	        return java.util.Collections.unmodifiableSet(new HashMap<String, String>(extensionsTable).keySet());
	    }

}
