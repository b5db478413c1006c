/*
 * Listens for the reset_user and verify_email broadcasts only while the activity is in the
 * foreground. The receiver is registered in onResume and unregistered in onPause, so subclasses
 * that override either method must still call super to keep the pair balanced.
 */
package com.selvevik.asiamessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            switch (action) {
                case "reset_user":
                    break;
                case "verify_email":
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction("reset_user");
        intFilt.addAction("verify_email");
        registerReceiver(receiver, intFilt);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws, so this relies on onResume
        // having run first.
        unregisterReceiver(receiver);
        super.onPause();
    }


}
