/*
 * Packet extension named x that carries optional text fields describing a user, a device, a file,
 * a location, a profile and an app, in a namespace chosen at construction. Each setter keeps its
 * value in a field for the getter and in a key-value table under a fixed key. toXML reads only the
 * table, so a field appears as a child element exactly when its setter has been called. Children
 * come out in HashMap order rather than call order, and repeated calls to one setter keep only the
 * last value.
 */
package org.jivesoftware.smack.packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MessageExtension implements PacketExtension {
	
	/**
	 * Namespace constants not read within this class; the namespace used is the constructor
	 * argument.
	 */
	public static String namespaceTEXT = "urn:xmpp:messageextension/text";
	public static String namespaceFIle = "urn:xmpp:messageextension/file";
	public static String namespacePING = "urn:xmpp:messageextension/ping";
	public static String namespaceLOCATION = "urn:xmpp:messageextension/location";
	public static String packetName = "x";
	/**
	 * Keys into the table that also become child element names in toXML.
	 */
	public static String user_name_Name = "user_name";
	public static String device_name_Name = "device_name";
	public static String file_duration_Name = "file_duration";
	public static String location_name_Name = "location_name";
	/**
	 * setLocation_Address stores under this key.
	 */
	public static String location_address_Name = "location_address";
	public static String file_type_Name = "file_type";
	public static String file_name_Name = "file_name";
	public static String file_size_Name = "file_size";
	public static String file_link_Name = "file_link";
	public static String file_thumb_Name = "file_thumb";
	public static String longitude_Name = "longitude";
	public static String latitude_Name = "latitude";
	public static String profile_name_Name = "profile_name";
	public static String app_id_Name = "app_id";
	/**
	 * Fields returned by the getters; the table holds the same values for serialization, and the
	 * two stay equal only because every setter writes both.
	 */
	private String user_name = null;
	private String device_name = null;
	private String file_type = null;
	private String file_duration = null;
	private String file_name = null;
	private String file_size = null;
	private String file_link = null;
	private String file_thumb = null;
	private String longitude = null;
	private String latitude = null;
	private String location_name = null;
	private String location_address = null;
	private String profile_name = null;
	private String app_id = null;
    private String _ElementName = packetName;
    private String _Namespace;
    /**
     * Maps tag name to value; the table is created in the constructor and never replaced.
     */
    private Map<String,String> extensionsTable;
    
    public MessageExtension(String Namespace){
    	_Namespace = Namespace;
  	    // Always null here, so the check always creates a new empty table.
  	    if (null == extensionsTable) {
  	    	extensionsTable = new HashMap<String, String>();
  	    }
    }
    
	public String getFile_duration() {
		return file_duration;
	}

	public void setFile_duration(String file_duration) {
		this.file_duration = file_duration;
		extensionsTable.put(file_duration_Name, file_duration);
	}
	
	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String location_name) {
		this.location_name = location_name;
		extensionsTable.put(location_name_Name, location_name);
	}

	public String getLocation_Address() {
		return location_address;
	}

	public void setLocation_Address(String location_address) {
		this.location_address = location_address;
		extensionsTable.put(location_address_Name, location_address);
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
		extensionsTable.put(device_name_Name, device_name);
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
		extensionsTable.put(user_name_Name, user_name);
	}

	public String getFile_type() {
		return file_type;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
		extensionsTable.put(file_type_Name, file_type);
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
		extensionsTable.put(file_name_Name, file_name);
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
		extensionsTable.put(file_size_Name, file_size);
	}

	public String getFile_link() {
		return file_link;
	}

	public void setFile_link(String file_link) {
		this.file_link = file_link;
		extensionsTable.put(file_link_Name, file_link);
	}

	public String getFile_thumb() {
		return file_thumb;
	}

	public void setFile_thumb(String file_thumb) {
		this.file_thumb = file_thumb;
		extensionsTable.put(file_thumb_Name, file_thumb);
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
		extensionsTable.put(longitude_Name, longitude);
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
		extensionsTable.put(latitude_Name, latitude);
	}

	public String getProfileName() {
		return profile_name;
	}

	public void setProfileName(String profile_name) {
		this.profile_name = profile_name;
		extensionsTable.put(profile_name_Name, profile_name);
	}

	public String getAppId() {
		return app_id;
	}

	public void setAppId(String app_id) {
		this.app_id = app_id;
		extensionsTable.put(app_id_Name, app_id);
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
	 * Escaping & first keeps the later &lt;, &gt;, &quot; and &apos; from being escaped again; for
	 * example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * For example, with namespaceLOCATION and only latitude 1.5 and longitude 2.5 set, the result
	 * is <x xmlns="urn:xmpp:messageextension/location">, then a latitude and a longitude child in
	 * hash order, then </x>.
	 */
	@Override
	public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(_ElementName).append(" xmlns=\"").append(_Namespace).append("\">");
        
        for (String name: getNames()) {
            String value = getValue(name);
            buf.append("<").append(name).append(">");
            // A null value, as after setFile_link(null), is written as the text null.
            buf.append(escapeXml(value));
            buf.append("</").append(name).append(">");
        }

        buf.append("</").append(_ElementName).append(">");
        return buf.toString();
	}
	
	 /**
	  * Returns the table's value, which is null both for a key never set and for a key set to
	  * null.
	  */
	 public synchronized String getValue(String name) {
	        if (null == extensionsTable)
	            return null;
	        
	        return extensionsTable.get(name);
	    }

	    public synchronized Collection<String> getNames() {
	        if (null == extensionsTable)
	            return java.util.Collections.emptySet();

	        // Copying the map first means the returned view is independent of later setter calls.
	        return java.util.Collections.unmodifiableSet(new HashMap<String, String>(extensionsTable).keySet());
	    }

}
