/*
 * One package with id, price and description decoded from a reply, plus a local checked flag and a
 * static loader for a package list saved in the private "GC_PREF" preferences.
 */
package com.selvevik.asiamessenger.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Package {
    @SerializedName("IdPackages")
    @Expose
    private Integer packageId;
    @SerializedName("Price")
    @Expose
    private String price;
    @SerializedName("Description")
    @Expose
    private String Description;
    /**
     * Has no annotation, so a Gson that keeps only exposed fields skips it, while the plain Gson
     * used by the loader reads and writes it. It starts false.
     */
    private boolean checked = false;
    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    public Integer getPackageId() {
        return packageId;
    }
    public String getDescription() {
        return Description;
    }
    public String getPrice() {
        return price;
    }
    public static ArrayList loadFromPreferences(String s, Context context) {
        ArrayList ctx = null;
        try{
            SharedPreferences ps = context.getSharedPreferences("GC_PREF",Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = ps.getString(s,null);
            // Only non-empty text is decrypted. An empty string goes straight to Gson, which
            // returns null for it, and any exception is swallowed and also yields null.
            if (json!=null && json.length()>0) json = AesCrypto.decrypt(AppHelper.getEncryptionKey(), json);
            Type type = new TypeToken<ArrayList<Package>>(){}.getType();
            if (json!=null) ctx = gson.fromJson(json,type);
        }
        catch(Exception e){}
        return ctx;
    }
}
