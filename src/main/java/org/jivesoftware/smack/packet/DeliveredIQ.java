/*
 * IQ whose child element has a caller-chosen name and namespace and holds at most one ClientStatus
 * entry. setClientStatus stores the value in a field for the getter and in a key-value table.
 * getChildElementXML walks that table through getNames and getValue, so the ClientStatus child
 * appears only after the setter has been called.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeliveredIQ extends IQ {
    
    /**
     * Not read within this class; the element name and namespace come from the constructor
     * arguments.
     */
    public static String ElementName = "Delivered";
    public static String NameSpace_Online = "Online";
    
	private String _ElementName;
    private String _Namespace;
    private Map<String,String> extensionsTable;
    public static String ClientStatus_TAG_NAME = "ClientStatus";
    private String clientStatus = null;
    
    public DeliveredIQ(String ElementName, String Namespace){
    	this._ElementName = ElementName;
    	this._Namespace = Namespace;
    	if (null == extensionsTable) {
    		extensionsTable = new HashMap<String, String>();
    	}
    }

	public String getClientStatus() {
		return clientStatus;
	}

	public void setClientStatus(String clientStatus) {
		this.clientStatus = clientStatus;
		extensionsTable.put(ClientStatus_TAG_NAME, clientStatus);
	}

	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * With name Delivered, namespace Online and status busy this gives <Delivered
	 * xmlns="Online"><ClientStatus>busy</ClientStatus></Delivered>; with no status set it gives
	 * only the empty wrapper.
	 */
	@Override
	public String getChildElementXML() {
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

        // Returns a copy of the table keys, so later setter calls do not alter a set that was
        // already returned.
        return java.util.Collections.unmodifiableSet(new HashMap<String, String>(extensionsTable).keySet());
    }

}
