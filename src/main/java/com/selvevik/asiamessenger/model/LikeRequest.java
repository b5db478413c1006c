/*
 * Request body pairing a user id with a liked value, plus static helpers for a list of such
 * requests saved in the private "GC_PREF" preferences. loadFromPreferences decrypts and decodes
 * the stored text, and removeFromPreferences builds on it before writing through
 * AppHelper.putObjectPref.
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
import java.util.List;

public class LikeRequest {
    @SerializedName("IdUser")
    @Expose
    private String idUser;
    @SerializedName("IsLiked")
    @Expose
    private String isLiked;

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public void setIsLiked(String isLiked) {
        this.isLiked = isLiked;
    }

    /**
     * Returns null when the key is absent, when decryption yields null, or when any step throws,
     * since the catch swallows every exception. Callers must treat null as no saved list.
     */
    public static ArrayList loadFromPreferences(String s, Context context) {
        ArrayList users = null;
        try{
            SharedPreferences preferences = context.getSharedPreferences("GC_PREF",Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = preferences.getString(s,null);
            if (json == null) return null;
            String decryptedJson = AesCrypto.decrypt(AppHelper.getEncryptionKey(), json);
            Type type = new TypeToken<ArrayList<LikeRequest>>(){}.getType();
            if (decryptedJson!=null) users = gson.fromJson(decryptedJson,type);
        }
        catch(Exception e){}
        return users;
    }

    /**
     * Removes the sent decisions from the list stored under key, one stored entry for each, and
     * keeps the decisions queued since.
     */
    public static void removeFromPreferences(List<LikeRequest> sent, String key, Context context) {
        List<LikeRequest> savedList = loadFromPreferences(key, context);
        if (savedList == null)
            savedList = new ArrayList<>();
        Gson gson = new Gson();
        for (LikeRequest request : sent) {
            String sentJson = gson.toJson(request);
            for (int j = 0; j < savedList.size(); j++) {
                // Matches on the whole JSON form, so both id and flag must agree. Only the first
                // match is removed per sent entry: for example, saved [A, B, A] minus sent [A]
                // leaves [B, A].
                if (gson.toJson(savedList.get(j)).equals(sentJson)) {
                    savedList.remove(j);
                    break;
                }
            }
        }
        // Runs even when nothing matched, and writes an empty list when none was stored.
        AppHelper.putObjectPref(savedList, key, context);
    }
}
