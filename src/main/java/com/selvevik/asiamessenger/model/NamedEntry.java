/*
 * Holds a name, a value, an int flag and extra text given to the constructor. There are no
 * setters, though code in this package can still write the package-private fields.
 */
package com.selvevik.asiamessenger.model;

public class NamedEntry {
    String name;
    String value;
    int flag;
    String extraInfo;

    public NamedEntry(String Name, String Value, int Flag, String ExtraInfo){
        name = Name;
        value = Value;
        flag = Flag;
        extraInfo = ExtraInfo;
    }
    public String getName(){
        return name;
    }
    public String getValue(){
        return value;
    }
    public int getFlag(){
        return flag;
    }
    public String getExtraInfo(){return extraInfo;}
}
