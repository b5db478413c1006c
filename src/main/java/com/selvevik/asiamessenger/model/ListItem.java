/*
 * General-purpose row holder whose eleven public fields are assigned from the constructor in
 * declaration order and stay mutable. The type code, four ints and three extras carry no meaning
 * here, so each caller defines them.
 */
package com.selvevik.asiamessenger.model;

/**
 * Generic list row; the title is the seventh argument.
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
    /**
     * Stored as given, with no type check; readers must cast it back.
     */
    public Object object;

    public ListItem(int type, String subtitle, int intValue1, int intValue2, int intValue3, int intValue4, String title, String extra1, String extra2, String extra3, Object object){
        this.type = type;
        this.subtitle = subtitle;
        this.intValue1 = intValue1;
        this.intValue2 = intValue2;
        this.intValue3 = intValue3;
        this.intValue4 = intValue4;
        this.title = title;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.object = object;
    }
}
