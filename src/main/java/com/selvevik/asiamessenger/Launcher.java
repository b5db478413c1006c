/*
 * Decides where the app starts. It calls AppHelper.createShortcut, creates a ChatDatabase, and
 * starts the registration service when Google Play services are available. It then quits
 * immediately if the intent carries EXIT. Otherwise it branches on the encrypted reg_status
 * preference. A completed status goes to MainActivity, or straight into a ChatActivity
 * conversation when opened from a notification. already_have_pin, and an empty or unknown status,
 * go to EnterNumberActivity. PAYMENT_SUCCESSFULL goes to SplashActivity. Every branch calls
 * finish, so this activity does not stay on the back stack.
 */
package com.selvevik.asiamessenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.gcm.RegistrationIntentService;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.registration.EnterNumberActivity;
import com.selvevik.asiamessenger.ui.SplashActivity;
import com.selvevik.asiamessenger.utils.AppHelper;

public class Launcher extends AppCompatActivity {

    /**
     * Push values carried to the next screen. matchLike defaults to 0, and pushUserId becomes null
     * if the intent lacks user_id_from_push.
     */
    public int matchLike;
    public String pushUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppHelper.createShortcut(this);

        ChatDatabase db = new ChatDatabase();

        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        Intent i = getIntent();

        // finish alone would leave the process running, so System.exit(0) is called as well.
        if (i.getBooleanExtra("EXIT", false)) {
            finish();
            System.exit(0);
        }

        String reg_pref = AppHelper.getEncryptedPref(this, "reg_status");

        switch (reg_pref) {
            case "completed":
                Intent intent;
                intent = getIntent();

                try {
                    matchLike = intent.getIntExtra("is_match_like", 0);
                    pushUserId = intent.getStringExtra("user_id_from_push");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bundle extras = getIntent().getExtras();

                // A conversation opened from a notification is recognised only by
                // BUNDLE_DIRECT_TO_CONVERSATION. Its contact fields are copied into a fresh bundle
                // with an empty thumbnail URL and BUNDLE_FROM_NOTIFICATION set to "1".
                if (extras != null && extras.getString("BUNDLE_DIRECT_TO_CONVERSATION") != null) {
                    Bundle items = new Bundle();
                    items.putString("BUNDLE_DIRECT_TO_CONVERSATION", "direct_to_convo");
                    items.putString("BUNDLE_CONTACT_ID", extras.getString("BUNDLE_CONTACT_ID"));
                    items.putString(("BUNDLE_CONTACT_NAME"), extras.getString("BUNDLE_CONTACT_NAME"));
                    items.putString(("BUNDLE_CONTACT_THUMB_URL"), "");
                    items.putString(("xmpp-server"), extras.getString("xmpp-server"));
                    items.putString(("BUNDLE_FROM_NOTIFICATION"), "1");
                    items.putString(("contact-mo"), extras.getString("contact-mo"));

                    // MainActivity is started before ChatActivity, so the chat opens on top of it
                    // and back navigation lands on the main screen.
                    startActivity(new Intent(Launcher.this, MainActivity.class));
                    startActivity(new Intent(Launcher.this, ChatActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtras(items));
                    finish();
                } else {
                    intent = new Intent(Launcher.this, MainActivity.class);

                    intent.putExtra("is_match_like", matchLike)
                            .putExtra("user_id_from_push", pushUserId);

                     // Channel extras forwarded by ChannelsRedirect are copied only when all three
                     // are present, matching that activity's own check.
                     if(getIntent().getStringExtra("channel-name") != null &&
                             getIntent().getStringExtra("channel-tag") !=  null&&
                             getIntent().getStringExtra("channel-id") != null)
                    {
                        intent.putExtra("channel-name",getIntent().getStringExtra("channel-name"));
                        intent.putExtra("channel-tag", getIntent().getStringExtra("channel-tag"));
                        intent.putExtra("channel-id", getIntent().getStringExtra("channel-id"));
                    }
                    startActivity(intent);
                    finish();
                }
                break;

            case "already_have_pin":
                Intent new_intent = new Intent(this, EnterNumberActivity.class);
                new_intent.putExtra("reg_status", "already_have_pin");
                startActivity(new_intent);
                finish();
                break;

            // Here matchLike and pushUserId still hold their initial values, 0 and "", because
            // only the completed branch reads them from the intent.
            case "PAYMENT_SUCCESSFULL":
                startActivity(new Intent(this, SplashActivity.class)
                        .putExtra("is_match_like", matchLike)
                        .putExtra("user_id_from_push", pushUserId));
                finish();
                break;
            // An empty status and any unrecognised status both lead to number entry.
            case "":
            default:
                startActivity(new Intent(this, EnterNumberActivity.class));
                finish();
                break;

        }
    }

    /**
     * Returns true only when Play services report SUCCESS. On a user-recoverable error, it first
     * shows the Play services error dialog with request code 9000. Otherwise it logs that the
     * device is unsupported.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                Log.i("global-messenger", "This device is not supported.");
            }
            return false;
        } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {

            Toast.makeText(Launcher.this, "kindly consider updating your google play services", Toast.LENGTH_LONG).show();
        }
        return true;
    }

}
