/*
 * Keeps one XMPP connection alive as an Android Service and exposes it through static fields, so
 * other classes can send messages and receipts. onCreate registers a command receiver, a
 * data-connection listener, a connection listener and a 30-second watcher thread, then calls
 * reconnect(true). reconnect starts a worker thread that tears down the old connection and may
 * stop early when the app is in the background. Otherwise it claims the connectionBusy flag, waits
 * a back-off delay and starts an XmppThread. XmppThread connects, logs in, registers the packet
 * listeners and resends stored unsent stanzas. Every connection-listener callback except
 * reconnectionSuccessful, and every Exception inside XmppThread, leads back into reconnect(false).
 */
package com.selvevik.asiamessenger.chat.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;

import java.net.SocketTimeoutException;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.DeliveredClientMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;

public class Messages_service extends Service {
    private ChatDatabase chatDatabase;
    String pendingMessage = "";
    ConnectionConfiguration connectionConfig;
    /**
     * onBind returns this binder; LocalBinder declares no methods, so a bound client gets no
     * accessor from it.
     */
    private final IBinder binder = new LocalBinder();
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private Thread watcherThread;
    public static String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static String ACTION_GCM_WAKE = "GCM_WAKE";
    public static String ACTION_LAUNCH_WAKE = "LAUNCH_WAKE";
    public static String ACTION_INIT_CALL_MANAGER = "ACTION_INIT_CALL_MANAGER";
    public static String ACTION_LAUNCH_CALL = "ACTION_LAUNCH_CALL";
    public static String ACTION_INIT_VOICE_CONNECTION = "ACTION_INIT_VOICE_CONNECTION";
    public static String ACTION_BUILD_GOOGLE_API_CLIENT = "buildGoogleApiClient";
    public static String ACTION_STOP_LOCATION_UPDATES = "stopLocationUpdates";
    public static String ACTION_START_LOCATION_UPDATES = "startLocationUpdates";
    public static String ACTION_CREATE_LOCATION_REQUEST = "createLocationRequest";
    public static String ACTION_MANAGE_ROSTER = "manageRoster";
    public static String ACTION_CLOSE_VOICE_CONNECTION = "ACTION_CLOSE_VOICE_CONNECTION";
    public static String ACTION_PRESENCE_AVAILABLE = "presence-availble";
    public static String ACTION_PRESENCE_UNAVAILABLE = "presence-unavailble";
    public static String ACTION_DISCONNECT_XMPP = "disconnect_xmpp";
    public static String EXTRA_CALLER_NAME = "EXTRA_CALLER_NAME";
    public static String EXTRA_CLOSE_CONNECTION = "EXTRA_CLOSE_CONNECTION";
    public static String EXTRA_CONTACTS_ARRAY_LIST = "EXTRA_CONTACTS_ARRAY_LIST";
    public static String BROADCAST_CHATID = "BROADCAST_CHATID";
    public static String BROADCAST_FROM = "BROADCAST_FROM";
    public static String BROADCAST_SERVER = "BROADCAST_SERVER";
    /**
     * Shared by static callers such as sendMessage, sendReceipt and DeliveredIqListener. reconnect
     * sets it to null and XmppThread replaces it, so it can be null or unauthenticated between
     * attempts.
     */
    public static XMPPConnection xmppConnection;
    /**
     * Set true while an attempt is running and cleared by the connection callbacks, by failures
     * and by the phone-state listener.
     */
    public static boolean reconnecting = false;
    /**
     * Guards against overlapping reconnects. reconnect checks and sets it under the
     * Messages_service.class lock. It is cleared three seconds after a successful login, by
     * connection callbacks and on an XmppThread exception. sendMessage skips its wake broadcast
     * while it is set.
     */
    public static boolean connectionBusy = false;
    /**
     * Written after every connect attempt; the watcher thread reconnects when this is true and
     * Wi-Fi reports connected.
     */
    boolean mobileConnected = false;
    boolean listenersRegistered = false;
    boolean destroying = false;
    private XmppThread xmppThread;
    ConnectionListener connectionListener;
    /**
     * Static so the static sendMessage can send its wake broadcast; it is set in onCreate, so that
     * path needs the service to have been created.
     */
    static Context appContext;

    /**
     * Each XmppThread runs its whole connect sequence inside this lock, so two threads never build
     * connections at the same time.
     */
    Object xmppLock = new Object();
    Object reconnectLock = new Object();
    private Handler handler = new Handler();
    boolean isRunning = false;
    boolean resumeRequested = false;
    String pendingJid = "";
    /**
     * Back-off counter for computeRetryDelay. onCreate, both wake commands and a successful login
     * reset it to 0, so the next attempt waits only 1 s.
     */
    private int attempts;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Log.e("wz service", "service stoped");
        // Teardown follows the order of registration in onCreate: receiver, phone listener,
        // watcher thread, then the connection.
        unregisterReceiver(commandReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        watcherThread.interrupt();
        try {
            if (xmppConnection != null) {
                // The connection listener is removed before disconnecting, because each of its
                // close callbacks calls reconnect and would start a new connection.
                xmppConnection.removeConnectionListener(connectionListener);
                xmppConnection.disconnect();
            }
            if (xmppThread != null) {
                xmppThread.interrupt();
            }
            xmppThread = null;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Logger.logErrorIfDebug("xmpp:: " + e.getMessage().toString());
            }
        } catch (Error e) {
            if (e.getMessage() != null) {
                Logger.logErrorIfDebug("xmpp:: " + e.getMessage().toString());
            }
        }
    }

    /**
     * Invoked by the ACTION_DISCONNECT_XMPP command; it leaves the receivers, phone listener and
     * watcher thread running.
     */
    public void disconnectXmpp() {
        try {
            if (xmppConnection != null) {
                xmppConnection.disconnect();
            }
            if (xmppThread != null) {
                xmppThread.interrupt();
            }
            xmppThread = null;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Logger.logErrorIfDebug("xmpp:: " + e.getMessage().toString());
            }
        } catch (Error e) {
            if (e.getMessage() != null) {
                Logger.logErrorIfDebug("xmpp:: " + e.getMessage().toString());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        chatDatabase = ChatDatabase.getInstance();
        appContext = getApplicationContext();
        IntentFilter commandIntentFilter = new IntentFilter();
        commandIntentFilter.addAction(ACTION_GCM_WAKE);
        commandIntentFilter.addAction(ACTION_LAUNCH_WAKE);
        commandIntentFilter.addAction(ACTION_INIT_CALL_MANAGER);
        commandIntentFilter.addAction(ACTION_LAUNCH_CALL);
        commandIntentFilter.addAction(ACTION_INIT_VOICE_CONNECTION);
        commandIntentFilter.addAction(ACTION_BUILD_GOOGLE_API_CLIENT);
        commandIntentFilter.addAction(ACTION_STOP_LOCATION_UPDATES);
        commandIntentFilter.addAction(ACTION_START_LOCATION_UPDATES);
        commandIntentFilter.addAction(ACTION_CREATE_LOCATION_REQUEST);
        commandIntentFilter.addAction(ACTION_MANAGE_ROSTER);
        commandIntentFilter.addAction(ACTION_CLOSE_VOICE_CONNECTION);
        commandIntentFilter.addAction(ACTION_DISCONNECT_XMPP);
        commandIntentFilter.addAction(ACTION_PRESENCE_AVAILABLE);
        commandIntentFilter.addAction(ACTION_PRESENCE_UNAVAILABLE);
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(commandReceiver, commandIntentFilter);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //Instance of PhoneStateListener
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                try {
                    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiNetwork = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mbileNetwork = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Both branches return whenever Wi-Fi is connected, whatever the mobile state.
                    if (wifiNetwork.isConnected() && !mbileNetwork.isConnected()) {
                        return;
                    } else if (wifiNetwork.isConnected() && mbileNetwork.isConnected()) {
                        return;
                    }
                    String dataConnectionState = "N/A";
                    switch (state) {
                        case TelephonyManager.DATA_DISCONNECTED:
                            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            // On this path Wi-Fi is already known to be down, so the check always
                            // holds and the state becomes "Disconnected".
                            if (!wifiNetworkInfo.isConnected()) {
                                dataConnectionState = "Disconnected";
                            }
                            break;
                        case TelephonyManager.DATA_CONNECTED:
                            dataConnectionState = "DATA_CONNECTED";
                            break;
                        default:
                            break;
                    }
                    if (!dataConnectionState.equals("N/A")) {
                        return;
                    }
                    if (connectionBusy) {
                        return;
                    }
                    reconnecting = false;
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        };
        connectionListener = null;
        // Every failure callback clears both flags before calling reconnect(false); otherwise the
        // busy check in reconnect's worker would make it return without reconnecting.
        connectionListener = new ConnectionListener() {
            @Override
            public void connectionClosed() {
                connectionBusy = false;
                reconnecting = false;
                Log.d("voip_service", "connectionClosed");
                // With false, the worker only records "0" under CNXLOST and stops if the app is
                // not in the foreground.
                reconnect(false);
            }

            @Override
            public void connectionClosedOnError(Exception arg0) {
                Log.d("voip_service", "connectionClosedOnError");
                connectionBusy = false;
                reconnecting = false;
                reconnect(false);
            }

            @Override
            public void reconnectingIn(int arg0) {
                Log.d("voip_service", "reconnectingIn");
                connectionBusy = false;
                reconnecting = false;
                reconnect(false);
            }

            @Override
            public void reconnectionFailed(Exception arg0) {
                Log.d("voip_service", "reconnectionFailed");
                connectionBusy = false;
                reconnecting = false;
                reconnect(false);
            }

            @Override
            public void reconnectionSuccessful() {
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        //Every 30 seconds, reconnect when Wi-Fi is up while the last connection was made over mobile data
        watcherThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    Log.d("voip_service", "ALL TIME THREAD Checking");
                    try {
                        sleep(30000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (wifiNetworkInfo.isConnected() && mobileConnected) {
                        Log.d("All Time Thread", "Launching the destroy app");
                        reconnect(false);
                    }
                }
            }
        };
        watcherThread.start();
        Log.d("voip_service", "starting chat and voice connection");
        attempts = 0;
        // Passing true makes the first connection go ahead even when no activity is in the
        // foreground.
        reconnect(true);
    }

    /*
     * Reset the Service state by doing following:
     * 1. Release old resources (XMPPConnection and XMPPThread)
     * 2. Start the new XMPPThread
     */
    public synchronized void reconnect(final boolean viaPush) {
        Logger.info("destroy app inside");
        try {
            Log.d("voip_service", "destroy app run ");
            synchronized (reconnectLock) {
                new Thread() {
                    public void run() {
                        try {
                            Logger.logErrorIfEnabled("!!!!! HANDLE RECONNECT !!!!");
                            Logger.info("destreoy app Thread started");
                            destroying = true;
                            try {
                                // Teardown errors are swallowed, including on first start when the
                                // connection or thread is still null, so the attempt goes on.
                                xmppConnection.removeConnectionListener(connectionListener);
                                xmppConnection.disconnect();
                                xmppThread.stop();
                            } catch (Exception e) {

                            } catch (Error h) {

                            }
                            try {
                                xmppThread = null;
                                xmppConnection = null;
                            } catch (Exception e) {
                                e.getMessage();
                            } catch (Error h) {

                            }
                            // A background attempt not caused by push records "0" under CNXLOST
                            // and stops; a later GCM or launch wake calls reconnect(true), which
                            // passes this check.
                            if (!isAppInForeground(getApplicationContext()) && !viaPush) {
                                Log.d("voip_service", "is background and  not through push");
                                AppHelper.putEncryptedPref(getApplicationContext(), "0", "CNXLOST");
                                return;
                            }
                            //If chat is running in foreground or it is being reconnected through Google GCM
                            if (viaPush) {
                                AppHelper.putEncryptedPref(getApplicationContext(), "THROUGH_GCM", "CNXLOST");
                            }
                            // Stop if a previous reconnect attempt is running
                            synchronized (Messages_service.class) {
                                // Checking and setting under one class lock means, of two
                                // concurrent workers, only the first proceeds; the second returns.
                                if (connectionBusy) {
                                    Log.d("voip_service", "lockedddddddddddd");
                                    return;
                                }
                                connectionBusy = true;
                            }
                            reconnecting = true;

                            Log.d("voip_service", "Destroy app");
                            // Counted before the delay, so after a reset the first attempt waits
                            // computeRetryDelay(1) = 1 s.
                            attempts++;
                            //Finally we launch the reconnect in its own thread, to not block the service thread.
                            Log.d("voip_service", "xmpp attempts " + attempts);
                            try {
                                Thread.sleep(computeRetryDelay(attempts));
                            } catch (Exception e) {
                            }
                            xmppThread = new XmppThread();
                            xmppThread.start();
                            Log.d("voip_service", "xmpp thread launched");

                        } catch (Exception e) {
                            e.getMessage();
                            // Any unexpected exception in the worker stores "EXIT" under
                            // WHATLOGOUT and ends the whole process.
                            AppHelper.putEncryptedPref(getApplicationContext(), "EXIT", "WHATLOGOUT");
                            System.exit(0);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            AppHelper.putEncryptedPref(getApplicationContext(), "EXIT", "WHATLOGOUT");
            System.exit(0);
        }
    }

    /**
     * @param attempts number of connection attempts so far
     * @return delay in milliseconds
     */
    private static int computeRetryDelay(int attempts) {
        int delay;
        if (attempts > 12) {
            delay = 60 * 1000;
        } else {
            delay = 10 * 1000;
        }
        if (attempts == 0 || attempts == 1) {
            delay = (1 * 1000);
        }
        Log.e("Time Delay", delay / 1000 + "Sec");
        return delay;

    }

    public class LocalBinder extends Binder {

    }

    /**
     * Returns true only when a running process named after the package has IMPORTANCE_FOREGROUND;
     * a null process list counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When connected and authenticated, it adds a urn:xmpp:receipts "request" extension and sends.
     * Otherwise it does not keep the message; it only broadcasts ACTION_LAUNCH_WAKE, unless a
     * reconnect is already busy.
     */
    public static void sendMessage(Message message) throws SocketTimeoutException, XMPPException {

        if (xmppConnection != null && (xmppConnection.isConnected() && xmppConnection.isAuthenticated())) {
            message.addExtension(new DefaultPacketExtension("request", "urn:xmpp:receipts"));
            xmppConnection.sendPacket(message);
        } else {
            Log.d("SendChat", "broadcast sent");
            // Activate a reconnect through the Service if we are not already reconnecting
            if (!connectionBusy) {//Send broadcast to main activity or service
                // commandReceiver handles this action by resetting attempts and calling
                // reconnect(true).
                Intent xmppService = new Intent(ACTION_LAUNCH_WAKE);
                appContext.sendBroadcast(xmppService);
            }
        }
    }

    /**
     * A receiptType of "received" sends a RECEIVED receipt and any other value sends READ. Without
     * an authenticated connection nothing is sent and no reconnect is requested.
     */
    public static void sendReceipt(String messageId, String jid, String receiptType) throws SocketTimeoutException, XMPPException {

        if (xmppConnection != null && (xmppConnection.isConnected() && xmppConnection.isAuthenticated())) {
            Message message = new Message(jid, Message.Type.chat);
            message.addExtension(receiptType.equals("received") ? new DeliveredClientMessage(DeliveredClientMessage.RECEIVED, DeliveredClientMessage.xmlns_received, messageId) :
                    new DeliveredClientMessage(DeliveredClientMessage.READ, DeliveredClientMessage.xmlns_read, messageId));

            xmppConnection.sendPacket(message);
        }
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("voip_service", "Intent command received");

            String intentAction = intent.getAction();
            // A GCM wake resets the back-off and reconnects only when there is no connection or it
            // is not authenticated, so an active session is not torn down.
            if (ACTION_GCM_WAKE.equals(intentAction)) {
                Log.d("voip_service", "BroadcastReceiver MY_ACTION_GCM");
                attempts = 0;
                if (xmppConnection == null)
                    reconnect(true);
                else {
                    if (!xmppConnection.isAuthenticated())
                        reconnect(true);
                }
            } else if (ACTION_LAUNCH_WAKE.equals(intentAction)) {
                Log.d("voip_service", "BroadcastReceiver MY_ACTION_LAUNCH");
                // A launch wake always reconnects, even when the current connection is
                // authenticated.
                attempts = 0;
                reconnect(true);
            } else if (ACTION_DISCONNECT_XMPP.equals(intentAction)) {
                disconnectXmpp();
            }
        }
    };


    class XmppThread extends Thread {

        public XmppThread() {
            super("xmpp");
        }

        @Override
        public void run() {
            try {
                // Holding xmppLock for the whole sequence makes a thread started while another is
                // connecting wait its turn.
                synchronized (xmppLock) {

                    Log.d("voip_service", "xmppThread THREAD LAUNCHED");
                    connectionBusy = true;
                    reconnecting = true;
                    recovering = false;


                    // isRunning stays true after the first run, so each later run first
                    // disconnects whatever connection the field still holds.
                    if (isRunning == true) {
                        try {
                            xmppConnection.disconnect();
                        } catch (Exception e) {

                        }
                        xmppConnection = null;
                    }

                    // Requires a profile saved under "myProfile". A missing profile or a
                    // non-numeric port throws, and the Exception handler below then calls
                    // reconnect(false).
                    UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", ApplicationContext.getContext(), UserProfile.class);


                    ProviderRegistrar.registerProviders(ProviderManager.getInstance());
                    isRunning = true;
                    // The XMPP domain serves as both the host and the service name.
                    connectionConfig = new ConnectionConfiguration(myProfile.getXmppDomain(), Integer.parseInt(myProfile.getXmppPort()), myProfile.getXmppDomain());
                    connectionConfig.setDebuggerEnabled(false);
                    connectionConfig.setReconnectionAllowed(true);
                    SmackConfiguration.setKeepAliveInterval(0); //disable keep-alive pings
                    xmppConnection = new XMPPConnection(connectionConfig);
                    try {
                        Logger.logErrorIfEnabled("!!!!! CONNECTING !!!!");
                        // A connect failure is only logged; the steps below still run on this
                        // connection object.
                        xmppConnection.connect();
                    } catch (Exception e) {
                        Log.i("connect", "" + e.getMessage());
                    }

                    //Record whether mobile data is connected, then wait 150 msec
                    try {
                        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobileNetwork = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        // Recorded for the watcher thread, which reconnects when this is true and
                        // Wi-Fi is up.
                        mobileConnected = mobileNetwork.isConnected();
                        Thread.sleep(150);
                    } catch (Exception e) {//protects against possibility of a null network being read incorrectly.
                        mobileConnected = false;
                    }
                    // When already authenticated, the thread returns here, skipping listener
                    // registration, the resend and the release of connectionBusy.
                    if (xmppConnection.isAuthenticated()) {
                        return;
                    }
                    Logger.logErrorIfEnabled("!!!!! LOGGING IN !!!!");
                    // Logs in as idUser@domain with the profile's XMPP password, then announces
                    // available presence.
                    xmppConnection.login(myProfile.getIdUser() + "@" + myProfile.getXmppDomain(), myProfile.getXmppPass());
                    xmppConnection.sendPacket(new Presence(Presence.Type.available));

                    IncomingMessageListener incomingMessageListener = new IncomingMessageListener(Messages_service.this, chatDatabase, handler);
                    PacketFilter packetFilter = new MessageTypeFilter(Message.Type.chat);
                    // Chat messages go to IncomingMessageListener. MessagePacketListener below is
                    // filtered on Packet.class, so it also receives every IQ and presence that the
                    // other listeners get.
                    xmppConnection.addPacketListener(incomingMessageListener, packetFilter);

                    xmppConnection.addConnectionListener(connectionListener);//Add listener for connection failure
                    DeliveredIqListener deliveredIqListener = new DeliveredIqListener(Messages_service.this, chatDatabase);
                    xmppConnection.addPacketListener(deliveredIqListener, new PacketTypeFilter(IQ.class));

                    MessagePacketListener messagePacketListener = new MessagePacketListener(Messages_service.this, chatDatabase);
                    xmppConnection.addPacketListener(messagePacketListener, new PacketTypeFilter(Packet.class));

                    PresencePacketListener presencePacketListener = new PresencePacketListener(Messages_service.this, chatDatabase, handler);
                    xmppConnection.addPacketListener(presencePacketListener, new PacketTypeFilter(Presence.class));
                    listenersRegistered = true;
                    // resend the stored stanzas of unsent chats
                    Cursor conversationCursor = chatDatabase.queryUnsentChats();
                    try {
                        while (conversationCursor.moveToNext()) {
                            final String stanza = conversationCursor.getString(conversationCursor.getColumnIndex("message_stanza"));
                            MediaUtils.lastStatus = stanza;
                            if (!stanza.equals("")) {
                                xmppConnection.sendPacket(new Packet() {
                                    @Override
                                    public String toXML() {
                                        return stanza;
                                    }
                                });
                                Thread.sleep(100);
                            }
                        }
                    } finally {
                        conversationCursor.close();
                    }
                    Logger.logErrorIfEnabled("!!!!! CONNECTED !!!!");
                    final boolean _wasResumed = resumeRequested;
                    {
                        // Wait for 3 seconds before releasing the connection lock
                        try {
                            // connectionBusy stays set for 3 s after the resend, so wake
                            // broadcasts and callbacks in that window do not start another
                            // reconnect.
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                        connectionBusy = false;
                        // A successful login resets the back-off, so a later failure retries after
                        // 1 s.
                        attempts = 0;
                    }
                }
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.d("voip_service", e.getMessage().toString());
                // Both flags are cleared first, so the busy check in reconnect's worker lets the
                // retry proceed.
                connectionBusy = false;
                reconnecting = false;
                reconnect(false);
            } catch (Error e) {
                // An Error restarts a fresh XmppThread directly after the back-off. This skips the
                // foreground check and the connectionBusy guard that reconnect applies.
                if (recovering == false) {
                    recovering = true;
                    attempts++;
                    try {
                        Thread.sleep(computeRetryDelay(attempts));
                    } catch (Exception ee) {
                    }
                    try {
                        xmppThread = null;
                    } catch (Exception b) {
                    }
                    xmppThread = new XmppThread();
                    xmppThread.start();
                }
            }
        }

        /**
         * Set when the Error path restarts and cleared at the start of each run; it stops one
         * thread object from restarting more than once.
         */
        boolean recovering = false;
    }
}
