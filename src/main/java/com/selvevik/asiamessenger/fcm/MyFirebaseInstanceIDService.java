/*
 * Saves the new Firebase instance token each time it is refreshed, passing it with the "gcm_token"
 * label to AppHelper.putEncryptedPref. Any exception while saving is printed and the token is not
 * stored.
 */
package com.selvevik.asiamessenger.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.utils.AppHelper;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        try {
            AppHelper.putEncryptedPref(ApplicationContext.getContext(), refreshedToken, "gcm_token");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
