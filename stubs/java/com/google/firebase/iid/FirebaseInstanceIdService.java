// Stand-in for Firebase Instance ID (not served here): the old FirebaseInstanceIdService, whose
// onTokenRefresh the app overrides. Nothing pushes tokens here, so it is only called directly.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
