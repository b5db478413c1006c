/*
 * Carries named text fields as a packet extension whose child elements are built from a key-value
 * table. Each setter stores its value in a field, which the matching getter returns, and also in
 * the table under a fixed tag name. toXML reads only the table, through getNames and getValue. A
 * field therefore appears in the XML only after its setter has run, even when it was set to null.
 * The element name is always x and the namespace comes from the constructor.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ChannelExtension implements PacketExtension {
	
	/**
	 * Not read within this class; the namespace in use is the one given to the constructor.
	 */
	public static String namespaceFEED = "urn:xmpp:messageextension/feed";
	public static String elementName = "x";
	/**
	 * Tag names used as table keys and as child element names in toXML.
	 */
	public static String file_name_Tag = "file_name";
	public static String file_url_Tag = "file_url";
	public static String file_size_Tag = "file_size";
	public static String title_Tag = "title";
	public static String description_Tag = "description";
	public static String link_Tag = "link";
	public static String date_Tag = "date";
	public static String type_Tag = "type";
	public static String idserv_Tag = "idserv";
	public static String idservlang_Tag = "idservlang";
	public static String snapshot_Tag = "snapshot";
	
	String fileName = null;
	String fileUrl = null;
	String fileSize = null;
	String Title = null;
	String Description = null;
	String Link = null;
	String Date = null;
	String Type = null;
	String Idserv = null;
	String Idservlang = null;
	String Snapshot = null;
    private String _ElementName = elementName;
    private String _Namespace;
    /**
     * Maps each tag name to the value last set for it; setting a tag again replaces the earlier
     * value, so each tag appears at most once.
     */
    private Map<String,String> extensionsTable;
    
    public ChannelExtension(String Namespace){
    	_Namespace = Namespace;
  	    // The table is always null at this point, so each instance starts with its own empty
  	    // table.
  	    if (null == extensionsTable) {
  	    	extensionsTable = new HashMap<String, String>();
  	    }
    }

	public String getSnapshot() {
		return Snapshot;
	}

	public void setSnapshot(String snapshot) {
		Snapshot = snapshot;
		extensionsTable.put(snapshot_Tag, snapshot);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
		extensionsTable.put(file_name_Tag, fileName);
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
		extensionsTable.put(file_url_Tag, fileUrl);
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
		extensionsTable.put(file_size_Tag, fileSize);
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
		extensionsTable.put(title_Tag, title);
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
		extensionsTable.put(description_Tag, description);
	}

	public String getLink() {
		return Link;
	}

	public void setLink(String link) {
		Link = link;
		extensionsTable.put(link_Tag, link);
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
		extensionsTable.put(date_Tag, date);
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
		extensionsTable.put(type_Tag, type);
	}

	public String getIdserv() {
		return Idserv;
	}

	public void setIdserv(String idserv) {
		Idserv = idserv;
		extensionsTable.put(idserv_Tag, idserv);
	}

	public String getIdservlang() {
		return Idservlang;
	}

	public void setIdservlang(String idservlang) {
		Idservlang = idservlang;
		extensionsTable.put(idservlang_Tag, idservlang);
	}

	@Override
	public String getElementName() {
		return _ElementName;
	}

	@Override
	public String getNamespace() {
		return _Namespace;
	}

	/**
	 * Ampersand is replaced first so the entities added by the later replacements are not escaped
	 * again; null passes through as null.
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(_ElementName).append(" xmlns=\"").append(_Namespace).append("\">");
        
        // Child elements come out in HashMap iteration order, not in the order the setters were
        // called.
        for (String name: getNames()) {
            String value = getValue(name);
            buf.append("<").append(name).append(">");
            // A null value reaches StringBuilder.append as a null String, which writes the text
            // null; for example, setDate(null) gives <date>null</date>.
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

	        // The table is copied before its key set is taken, so the returned view does not
	        // change when setters run later.
	        return java.util.Collections.unmodifiableSet(new HashMap<String, String>(extensionsTable).keySet());
	    }

}
