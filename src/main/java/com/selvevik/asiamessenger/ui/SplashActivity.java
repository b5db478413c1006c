/*
 * The screen shown once a package is settled (reg_status "PAYMENT_SUCCESSFULL"). On the first run
 * after registration (PREF_KEY_IS_FIRSTTIME holds "IS_FIRSTTIME") it runs the first
 * UserSyncTask here, which stores the profile, settings and countries and sends a user who is not
 * yet "completed" on to EditProfileActivity. When that sync fails, the first-time flag is cleared so
 * MainActivity runs the sync itself. Otherwise, or when the sync does not leave the screen, it opens
 * MainActivity with the push extras it was given.
 */
package com.selvevik.asiamessenger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.UserSyncTask;
import com.selvevik.asiamessenger.utils.AppHelper;

public class SplashActivity extends AppCompatActivity {

    /** How long the splash stays when there is nothing to sync, in milliseconds. */
    static final int SPLASH_DELAY = 1000;

    int matchLike;
    String pushUserId = "";
    boolean synced = false;
    Handler handler = new Handler();

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synced = true;
        }
    };

    private Runnable openMain = new Runnable() {
        @Override
        public void run() {
            openMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(28);
        title.setTextColor(getResources().getColor(R.color.white));
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        root.addView(new ProgressBar(this));
        setContentView(root);

        matchLike = getIntent().getIntExtra("is_match_like", 0);
        if (getIntent().getStringExtra("user_id_from_push") != null) {
            pushUserId = getIntent().getStringExtra("user_id_from_push");
        }

        if (AppHelper.getEncryptedPref(this, "PREF_KEY_IS_FIRSTTIME").equals("IS_FIRSTTIME")) {
            registerReceiver(syncReceiver, new IntentFilter(UserSyncTask.INITIALIZATION_COMPLETE_ACTION));
            new UserSyncTask(this) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    afterFirstSync();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            handler.postDelayed(openMain, SPLASH_DELAY);
        }
    }

    /**
     * A sync that sent the user to EditProfileActivity has finished this screen already.
     */
    void afterFirstSync() {
        if (isFinishing()) {
            return;
        }
        if (!synced) {
            AppHelper.putEncryptedPref(this, "NOT_FIRSTTIME", "PREF_KEY_IS_FIRSTTIME");
        }
        openMainActivity();
    }

    void openMainActivity() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("is_match_like", matchLike)
                .putExtra("user_id_from_push", pushUserId));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(openMain);
        try {
            unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: nothing was synced here
        }
    }
}
