// Stand-in for the LinkedIn Mobile SDK (not served here), by the obfuscated name the app calls:
// a_2 is APIHelper (class "a" in the SDK's bytecode; renamed because package
// com.linkedin.platform.a exists). f(Context) is getInstance; a(Context, url, listener) is
// getRequest, which answers on the main thread from the account typed on the plain sign-in screen
// (id, firstName, lastName, emailAddress, pictureUrl, publicProfileUrl), or an error without a
// session.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.signin.SignInActivity;

public class a_2 {
    private static a_2 instance;
    private final Context context;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized a_2 f(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    public void a(Context context, final String url, final com.linkedin.platform.a.a listener) {
        Runnable answer;
        final SignInActivity.Account account = SignInActivity.account(c.SERVICE);
        if (account == null || !c.g(context).isSessionValid()) {
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.a(new LIApiError("access token is not set"));
                }
            };
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("id", account.id);
                json.put("firstName", account.firstName());
                json.put("lastName", account.lastName());
                json.put("emailAddress", account.email);
                json.put("pictureUrl", account.pictureUri());
                json.put("publicProfileUrl", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            final com.linkedin.platform.a.b response = new com.linkedin.platform.a.b(200, json.toString(), url);
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.a(response);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
