/*
 * Routes match and like push notifications as a pass-through activity. It reads is_match_like and
 * user_id_from_push from the intent, then branches on whether MainActivity is the base of a
 * running task. If it is, a value of 2 opens ProfileActivity for the other user, and 1 brings
 * MainActivity to the front with the same extras. If it is not, both values go to Launcher, which
 * hands them to MainActivity after its startup checks.
 */
package com.selvevik.asiamessenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvevik.asiamessenger.ui.ProfileActivity;

import java.util.List;

public class Redirect extends AppCompatActivity {



    public int matchLike;
    public String pushUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();

        try {

            matchLike = intent.getIntExtra("is_match_like",  0);
            pushUserId = intent.getStringExtra("user_id_from_push");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isActivityRunning(MainActivity.class)) {

            if(matchLike == 2) {
                Intent profileIntent = new Intent(Redirect.this, ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER)
                        .putExtra("is_match_like", matchLike)
                        .putExtra(ProfileActivity.EXTRA_USER_ID, pushUserId);
                startActivity(profileIntent);
                finish();
            }  else if(matchLike == 1) {
                // REORDER_TO_FRONT brings the existing MainActivity instance forward instead of
                // creating another, and that instance receives the extras through onNewIntent.
                Intent mainIntent = new Intent(Redirect.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("is_match_like", matchLike)
                        .putExtra("user_id_from_push", pushUserId);

                startActivity(mainIntent);
                finish();
            }
        }
        else {

            startActivity(new Intent(Redirect.this, Launcher.class)
                    .putExtra("is_match_like", matchLike)
                    .putExtra("user_id_from_push", pushUserId));
            finish();
        }
    }

    /**
     * Uses the same check as ChannelsRedirect. It is true only when MainActivity is the base
     * activity of some running task, with class names compared ignoring case.
     */
    protected Boolean isActivityRunning(Class<MainActivity> activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService (Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

}
