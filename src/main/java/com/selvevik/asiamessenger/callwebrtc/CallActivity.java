/*
 * Runs the call screen for incoming, outgoing and in-progress calls and drives the call through
 * CallService, which it binds in onStart and releases in onStop. The launch intent's call_status
 * picks the layout: 2 shows the glow pad for answering, 3 shows a call in progress, and any other
 * value shows an outgoing call. While the screen is resumed, broadcasts from the service update
 * the timer and status text or close the screen. Caller details come from ChatDatabase, or from an
 * APIService search whose answer returns through onReceiveResult. The static inCall flag is set at
 * the end of onCreate and cleared by the hang-up paths and by onDestroy.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.connectivity.APIService;
import com.selvevik.asiamessenger.connectivity.ApiResultReceiver;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserSearchResult;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.timing.AudioRouteManager;
import com.selvevik.asiamessenger.utils.CrashHandler;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.widget.GlowPadView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CallActivity extends AppCompatActivity implements View.OnClickListener, ApiResultReceiver.OnReceiveResultListener {
    /**
     * Static, so other code can see whether this screen holds a call. It is set at the end of
     * onCreate and cleared on hang-up, reject, remote hangup, busy, permission denial and destroy.
     */
    public static boolean inCall = false;
    /**
     * Stays null until onServiceConnected runs. The accept, reject, hang-up and permission-denial
     * paths check it first, so a tap made before the service connects does nothing.
     */
    CallService callService;
    ImageLoader imageLoader;
    Handler handler;
    /**
     * 2 means incoming and unanswered, 3 means in progress, and anything else means outgoing.
     * Accepting the call sets it to 3, which also stops onDestroy from recording a missed call.
     */
    int callStatus;
    String userId;
    boolean serviceBound = false;
    /**
     * Holds bindService's return value so that onStop unbinds only after a bind that was actually
     * accepted, and only once.
     */
    private boolean bindRequested = false;
    ImageView acceptHangupButton, userImageView;
    AppCompatTextView callStatusView, usernameView, timerView, phoneNumberView;
    GlowPadView glowPadView;
    public ApiResultReceiver apiResultReceiver;
    private AudioRouteManager audioRouteManager;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works because onStart binds to CallService alone, whose binder is a
            // CallService.CallBinder.
            CallService.CallBinder callBinder = (CallService.CallBinder) binder;
            callService = callBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // The service sends the "time" extra already formatted, and it is shown unchanged.
            // CallService.callConnected decides the status text, so a tick that arrives while the
            // link is down shows the reconnect text.
            if ("call_update_timer".equals(action)) { //Update timer
                // The handler was created on the main thread in onCreate, so this view update runs
                // on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CallService.callConnected)
                            callStatusView.setText(getString(R.string.call_in_progress));
                        else
                            callStatusView.setText(getString(R.string.reconnect));

                        timerView.setVisibility(View.VISIBLE);
                        timerView.setText(intent.getStringExtra("time"));
                    }

                });
            } else if ("call_user_hangup".equals(action)) { //Callee user is hangup
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the hangup text and then closes the screen after a short pause, so
                        // the user can read why the call ended.
                        inCall = false;
                        callStatusView.setText(getString(R.string.hangup));
                        finishAfterDelay();
                    }
                });
            } else if ("call_user_busy".equals(action)) { //Callee user is in a call
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        inCall = false;
                        callStatusView.setText(getString(R.string.user_busy));
                        finishAfterDelay();
                    }
                });
            } else if ("call_error".equals(action)) { //CallService lost the call's connection
                // Only shows the error text from the "error" extra in a dialog that cannot be
                // cancelled. The dialog neither ends the call nor closes the screen, and OK just
                // dismisses it.
                new AlertDialog.Builder(CallActivity.this)
                        .setTitle("PEER CONNECTION ERROR")
                        .setMessage(intent.getStringExtra("error")).setCancelable(false)
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).create().show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        audioRouteManager.stop();
        super.onDestroy();
        Logger.debug("WSChannelRTCClient CallActivity onDestroy()");
        inCall = false;
        //Store a missed call message if the incoming call was never answered
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (callStatus == 2) {
                    long time = Math.abs(System.currentTimeMillis());
                    String messageId = "" + Math.abs((int) System.currentTimeMillis());
                    ChatDatabase.getInstance().insertChat(userId, "contactName", "contactDevice", messageId, ChatActivity.Type.info.ordinal(), ChatBaseAdapter.RowType.INFO_TEXT_ROW.toString(), ApplicationContext.getContext().getString(R.string.Missed_Call)
                            , MessageObject.MessageState.RECEIVED.ordinal(), "", "", "", "", "",
                            ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "0.0", "0.0", "stanza", "" + time, "" + time);
                }
            }
        });
        // Detaches the listener so a search result that arrives after destruction does not reach
        // this activity's views or toasts.
        if (apiResultReceiver != null) {
            apiResultReceiver.setListener(null);
        }
    }


    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // caught and ignored.
            unregisterReceiver(callStateReceiver);
        } catch (Exception ex) {
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("call_update_timer");
        filter.addAction("call_user_hangup");
        filter.addAction("call_user_busy");
        filter.addAction("call_error");
        // Timer, hangup, busy and error broadcasts only update the screen while it is resumed.
        // Broadcasts sent while paused are lost, and the display catches up only with the next
        // timer tick.
        registerReceiver(callStateReceiver, filter);

        super.onResume();
        // Runs on every resume, so an unknown caller triggers a new server search each time the
        // screen comes back.
        updateCallerInfo();
        audioRouteManager.start();
        // Asks again on each resume until the microphone permission is granted.
        requestRecordAudioPermission();
    }

    private void requestRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.RECORD_AUDIO;
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    SnackbarUtils.show(this, getResources().getString(R.string.permission_record_audi));
                }
                // The request is made whether or not the rationale snackbar was shown. Request
                // code 1 is the one onRequestPermissionsResult checks for.
                requestPermissions(new String[]{permission}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {

            // A denial ends the call only if the service is already connected. An empty result
            // array, such as from a cancelled dialog, changes nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (callService != null) {
                    inCall = false;
                    callService.hangUp();
                    finish();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Bind service
        Intent i = new Intent(CallActivity.this, CallService.class);
        // BIND_AUTO_CREATE creates CallService if it is not already running. The connection
        // callback arrives later, so callService can still be null right after this call.
        bindRequested = bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding is released whenever bindService succeeded, even if the connection callback
        // has not arrived yet or the service has disconnected.
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
            serviceBound = false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are added before the layout is set, so an incoming call turns the screen on
        // and shows over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the default handler for uncaught exceptions across the whole
        // process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.activity_call);
        handler = new Handler();
        apiResultReceiver = new ApiResultReceiver(handler);
        apiResultReceiver.setListener(this);
        //Get audio manager
        audioRouteManager = new AudioRouteManager(this);
        imageLoader = ApplicationContext.appHelper.getImageLoader();
        // When the extra is missing, the default of 3 treats the call as already in progress.
        callStatus = getIntent().getIntExtra("call_status", 3);
        userId = getIntent().getStringExtra("user_id");

        timerView = (AppCompatTextView) findViewById(R.id.call_activity_tv_timer);
        usernameView = (AppCompatTextView) findViewById(R.id.call_activity_tv_username);
        callStatusView = (AppCompatTextView) findViewById(R.id.call_activity_tv_call_status);
        phoneNumberView = (AppCompatTextView) findViewById(R.id.call_activity_tv_phonenumber);
        userImageView = (ImageView) findViewById(R.id.call_activity_iv_userimage);

        acceptHangupButton = (ImageView) findViewById(R.id.call_activity_iv_accept_hangup);
        acceptHangupButton.setOnClickListener(this);

        glowPadView = (GlowPadView) findViewById(R.id.incomingCallWidget);
        glowPadView.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onGrabbedStateChange(View v, int handle) {

            }

            @Override
            public void onFinishFinalAnimation() {

            }

            @Override
            public void onTrigger(View v, int target) {
                if (callService != null) {
                    // Target 0 answers and target 2 rejects. Any other target only resets and
                    // hides the pad.
                    if (target == 0) { //Accept call
                        callService.createAnswer();
                        acceptHangupButton.setVisibility(View.VISIBLE);
                        // Changing callStatus to 3 marks the call as answered, so onDestroy will
                        // not insert a missed-call entry.
                        callStatus = 3;
                    } else if (target == 2) { //Reject call
                        inCall = false;
                        callService.hangUp();
                        finish();
                    }

                    // This runs only while the service is connected. A trigger made before that
                    // leaves the pad visible so the user can try again.
                    glowPadView.reset(true);
                    glowPadView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGrabbed(View v, int handle) {

            }

            @Override
            public void onReleased(View v, int handle) {

            }
        });

        glowPadView.ping();

        inCall = true;
    }

    @Override
    public void onClick(View v) {
        // Once visible, this one button hangs up in every state: outgoing, in progress, or after
        // an incoming call is accepted.
        if (v == acceptHangupButton && callService != null) {
            inCall = false;
            callService.hangUp();
            finish();
        }
    }

    private void updateCallerInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserModel user = ChatDatabase.getUserById(userId);
                if (user != null) {
                    String userName = user.getName();
                    // A name shorter than two characters, such as "A", is replaced by the full
                    // name.
                    if (user.getName() == null || user.getName().length() < 2)
                        userName = user.getFullName();
                    usernameView.setText(userName);
                    phoneNumberView.setText(user.getMsisdn());
                    imageLoader.displayImage(user.getImage(), userImageView);
                } else {
                    // Shows placeholder text while the search runs. The answer is delivered
                    // through apiResultReceiver to onReceiveResult, which fills in these same
                    // views.
                    APIService.startSearch(CallActivity.this, userId, apiResultReceiver);
                    usernameView.setText(getString(R.string.unknown));
                    phoneNumberView.setText(getString(R.string.searching));
                }

                // The layout is picked after the caller details are filled in, and only the glow
                // pad or the hang-up button is shown, never both.
                if (callStatus == 3) {
                    glowPadView.setVisibility(View.GONE);
                    acceptHangupButton.setVisibility(View.VISIBLE);
                    callStatusView.setText(getString(R.string.call_in_progress));
                } else if (callStatus == 2) {
                    glowPadView.setVisibility(View.VISIBLE);
                    acceptHangupButton.setVisibility(View.GONE);
                    callStatusView.setText(getString(R.string.incoming_call));
                } else {
                    glowPadView.setVisibility(View.GONE);
                    acceptHangupButton.setVisibility(View.VISIBLE);
                    callStatusView.setText(getString(R.string.outgoing_call));
                }

            }
        });
    }

    public void finishAfterDelay() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The two-second wait runs on a new thread so the UI thread keeps drawing the
                    // final status text, and finish() is then called from that thread.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }
                finish();
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case APIService.STATUS_FINISHED:
                String text = resultData.getString(Intent.EXTRA_TEXT);

                // Parses the JSON text into a UserSearchResult and uses only the first user.
                // Unlike updateCallerInfo, it falls back to the full name only when the name is
                // null.
                UserSearchResult loc = new Gson().fromJson(text, UserSearchResult.class);

                if (loc.getUsers() != null && loc.getUsers().size() > 0) {
                    usernameView.setText(loc.getUsers().get(0).getName() == null ? loc.getUsers().get(0).getFullName() : loc.getUsers().get(0).getName());
                    phoneNumberView.setText(loc.getUsers().get(0).getMsisdn());
                    imageLoader.displayImage(loc.getUsers().get(0).getImage(), userImageView);
                } else {
                    Toast.makeText(this, getString(R.string.no_user_available), Toast.LENGTH_LONG).show();
                }

                break;
            // Running and error states only show a toast, and the placeholder texts stay in place.
            case APIService.STATUS_RUNNING:
                Toast.makeText(this, getString(R.string.searching), Toast.LENGTH_LONG).show();
                break;
            case APIService.STATUS_ERROR:
                Toast.makeText(this, getString(R.string.error_occured), Toast.LENGTH_LONG).show();

                break;

        }
    }
}
