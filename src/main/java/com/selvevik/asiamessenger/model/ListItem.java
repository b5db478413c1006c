package com.selvevik.asiamessenger.model;

/**
 * Generic list row; parameter names do not follow field names, so the title is the seventh
 * argument.
 */
public class ListItem {
    public int type;
    public String subtitle;
    public int intValue1;
    public int intValue2;
    public int intValue3;
    public int intValue4;
    public String title;
    public String extra1;
    public String extra2;
    public String extra3;
    public Object object;

    /**
     * Argument order maps to subtitle, four ints, title, three extras, then the object.
     */
    public ListItem(int listItemType, String s, int i, int i1, int i2, int i3, String e, String s1, String s2, String s3, Object name){
        type = listItemType;
        subtitle = s;
        intValue1 = i;
        intValue2 = i1;
        intValue3 = i2;
        intValue4 = i3;
        title = e;
        extra1 = s1;
        extra2 = s2;
        extra3 = s3;
        object = name;
    }
}
