// Stand-in for Firebase Cloud Messaging (not served here): a plain Service whose
// onMessageReceived the app overrides. No messages arrive here unless delivered directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
