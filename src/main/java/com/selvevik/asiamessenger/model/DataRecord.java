/*
 * Plain holder of ten strings in public, mutable fields. The constructor assigns its arguments in
 * order, v1 to value1 through v10 to value10, so callers must agree on what each position means.
 */
package com.selvevik.asiamessenger.model;

public class DataRecord {
    public DataRecord(String v1, String v2, String v3, String v4, String v5, String v6, String v7, String v8, String v9, String v10){
        this.value1 = v1;
        this.value2 = v2;
        this.value3 = v3;
        this.value4 = v4;
        this.value5 = v5;
        this.value6 = v6;
        this.value7 = v7;
        this.value8 = v8;
        this.value9 = v9;
        this.value10 = v10;
    }
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;
    public String value7;
    public String value8;
    public String value9;
    public String value10;
}
