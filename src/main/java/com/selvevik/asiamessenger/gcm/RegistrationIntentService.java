/*
 * Started by Launcher when Play services are usable: fetches the push token from Firebase's
 * instance id and stores it under "gcm_token", where RegistrationActivity, UserSyncTask and the
 * registration request read it. A null token (none issued yet) leaves the stored one unchanged;
 * fcm.MyFirebaseInstanceIDService stores it once it is refreshed.
 */
package com.selvevik.asiamessenger.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selvevik.asiamessenger.utils.AppHelper;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null) {
                AppHelper.putEncryptedPref(getApplicationContext(), token, "gcm_token");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
