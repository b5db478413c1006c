/*
 * Holds an id and a name together in two public, mutable fields.
 */
package com.selvevik.asiamessenger.model;

public class IdNamePair {

    public String id;
    public String name;

    public IdNamePair(String id, String name){
        this.id = id;
        this.name = name;
    }
}
