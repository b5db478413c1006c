/*
 * Routes channel notifications as a pass-through activity. It reads the channel id, tag and name
 * from the launching intent and acts only when all three are present. If MainActivity is the base
 * of a running task, a new post or an approval opens DetailedChannelActivity directly. Otherwise
 * the same three extras go to Launcher, which passes them on to MainActivity after its startup
 * checks. The activity always finishes at the end, whichever path ran.
 */
package com.selvevik.asiamessenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvevik.asiamessenger.channels.DetailedChannelActivity;

import java.util.List;

public class ChannelsRedirect extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null)
        {

        String channelId =  getIntent().getStringExtra("channel-id");
        String type = getIntent().getStringExtra("channel-tag");
        String channelName =  getIntent().getStringExtra("channel-name");

        // If any of the three extras is missing, nothing is started and the activity simply
        // closes.
        if(channelId != null && type != null && channelName != null)

        {
            if(isActivityRunning(MainActivity.class)) {
                Intent in;
                switch (type)
                {
                    case "CHANNEL_NEW_POST":
                    {
                        in = new Intent(ChannelsRedirect.this, DetailedChannelActivity.class);
                        in.putExtra("channel_id", channelId);
                        in.putExtra("channel_title", channelName);
                        in.putExtra("channel_state", "0");
                        // The two opening cases send identical extras except channel_type: 2 for a
                        // new post and 3 for an approval.
                        in.putExtra("channel_type", 2);
                        startActivity(in);
                        break;
                    }
                    case "CHANNELAPPROVED":
                    {
                        in = new Intent(ChannelsRedirect.this, DetailedChannelActivity.class);
                        in.putExtra("channel_id", channelId);
                        in.putExtra("channel_title", channelName);
                        in.putExtra("channel_state", "0");
                        in.putExtra("channel_type", 3);
                        startActivity(in);
                        break;
                    }
                    case "CHANNELREJECTED":
                        break;

                }
            }else
                {
                    startActivity(new Intent(ChannelsRedirect.this, Launcher.class)
                            .putExtra("channel-name",channelName)
                            .putExtra("channel-id", channelId)
                            .putExtra("channel-tag", type)
                    );

                }

            }
        }
        finish();
    }

    /**
     * Returns true when some running task's base activity class name equals the given class's
     * canonical name, ignoring case. An instance higher up a task's stack does not count.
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
