/*
 * Drives a chat screen: it loads one contact's stored history from the chat database in pages,
 * shows it in a sticky-header list, and sends text, location, recording and media messages over
 * the XMPP messages service while writing them to the chat and conversation tables. The list
 * items, the map messageIndexMap from message id to list index and the counter messageCount are
 * shared state that adds, deletes and reloads keep in step. A receiver for actions suffixed with
 * the contact id feeds incoming messages, delivery states and transfer progress into that state.
 * onCreate builds views and sets needsSync, and onResume then starts the history load.
 */
package com.selvevik.asiamessenger.chat;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.imageloader.ImageLoaderManager;
import com.selvevik.asiamessenger.chat.gallery.ImagePickerActivity;
import com.selvevik.asiamessenger.chat.service.IncomingMessageListener;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;
import com.selvevik.asiamessenger.chat.utils.ImagePathUtils;
import com.selvevik.asiamessenger.chat.utils.MessageNotifier;
import com.selvevik.asiamessenger.chatGallery.GalleryPagerActivity;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.emojikeyboard.EmojiUtil;
import com.selvevik.asiamessenger.emojikeyboard.EmoticonsPagerAdapter;
import com.selvevik.asiamessenger.http.FileDownloadTask;
import com.selvevik.asiamessenger.model.BlockUserRequest;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserOption;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.model.UserSearchResponse;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.support.ForwardActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.widget.ChatEditText;
import com.selvevik.asiamessenger.widget.SlidingTabLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity serves as its own list scroll, item click, sticky header and emoticon click
 * listener, so those callbacks act directly on the fields below; whether a row click opens a
 * message or toggles its selection depends on mActionMode.
 */
@SuppressLint("NewApi")
public class ChatActivity extends AppCompatActivity implements AbsListView.OnScrollListener,
                                                               AdapterView.OnItemClickListener,
                                                               StickyListHeadersListView.OnHeaderClickListener,
                                                               StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
                                                               EmojiUtil.EmoticonClickListener {
    /**
     * Rows shown by chatAdapter, oldest first and newest last; a row's position here is the value
     * stored for its id in messageIndexMap, so inserting at the front or removing rows means
     * rebuilding that map.
     */
    List<ChatRow> items;
    /**
     * REST interface created in onCreate; loadContactFromServer and block enqueue their encrypted
     * requests through it.
     */
    MyApiEndpointInterface apiEndpoint;
    /**
     * The request most recently enqueued by loadContactFromServer or block; the progress dialog's
     * cancel listener cancels whichever request this holds, so a second request replaces the first
     * here.
     */
    Call<String> pendingCall;
    Handler handler;
    /**
     * Non-null while message selection is active; onItemClick checks it to choose between opening
     * a message and toggling its selection, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private Toolbar mToolbar;
    SlidingTabLayout tabLayout;
    // the view that that contains the keyboard section
    private View emoticonsView;
    // the view that contains the keyboard and the field
    private LinearLayout emoticonsFooter;
    // the popup window containing the emoticons
    private PopupWindow emoticonsPopup;
    // the initial keyboard size that will be used
    private int keyboardHeight;
    // view that contains the chat messages list and the footer
    private LinearLayout listParent;
    /**
     * Set by the layout listener in watchKeyboardLayout when the measured height difference
     * exceeds 100 px; the emoticons button reads it to decide whether the footer is hidden or
     * shown under the popup.
     */
    private boolean keyboardVisible;
    private ImageButton sendButton;
    private ImageView emoticonsButton;
    private ChatEditText messageField;
    private ImageButton audioSendButton;
    private View recordPanel;
    private TextView recordingTimeText;
    private ShimmerTextView recordingSlideText;
    Shimmer shimmer;
    private StickyListHeadersListView messageList;
    private ChatBaseAdapter chatAdapter;
    /**
     * Maps a message id to its index in items; broadcast handlers use it to find the row to
     * update, and loadMoreMessages and deleteMessages rebuild it because their changes shift the
     * indexes of existing rows.
     */
    public HashMap<String, Integer> messageIndexMap;
    public String contactMobile;
    public ViewPager emoticonsPager;
    ProgressDialog progressDialog;
    private ImageView profileImageView;
    ArrayList<MessageObject> forwardItems;
    ArrayList<FileProperties> shareImages;
    String chatType;
    /**
     * Index given to the next appended row; it matches items.size() as long as every appended row
     * is also mapped, and it is reset to 0 whenever the map is rebuilt.
     */
    private int messageCount;
    ChatDatabase database;
    private String fromNotification;
    AppCompatButton loadMoreButton;
    ImageLoaderManager avatarLoader;
    private DisplayImageOptions avatarDisplayOptions;
    TextView titleView;
    TextView subtitleView;
    UserModel contactUser;
    /**
     * Paging state shared by LoadMessagesTask and loadMoreMessages: totalCount is the stored row
     * count at load time, remainingCount the rows older than those shown, pageCounter the pages
     * consumed and pageSize the rows per page. Example: 45 stored rows leave remainingCount at 25
     * and pageCounter at 1 after the first load.
     */
    private int remainingCount = 0;
    private int pageSize = 20;
    private int pageCounter = 0;
    private int totalCount = 0;
    /**
     * Time the last composing state was sent; sendChatState sends composing again only once 5000
     * ms have passed since this value, and sendTextMessage resets it to 0 so the next keystroke
     * sends composing at once.
     */
    private long lastComposingSent = 0;

    /**
     * camera file uri
     */
    Uri mUri = null;

    /**
     * Location picker intent builder
     */
    PlacePicker.IntentBuilder placePickerBuilder = new PlacePicker.IntentBuilder();

    /**
     * Height difference seen by the previous layout pass; a fall of more than 50 px from this
     * value dismisses the emoticons popup.
     */
    int lastKeyboardHeight = 0;

    /**
     * True from a successful startRecording until the touch is lifted, cancelled or slid away; the
     * touch handler stops the recording, sending or discarding it, only while this is set.
     */
    private boolean recording = false;

    /**
     * Reset to null when the record panel opens; updateRecordingTime writes the elapsed time only
     * while it is null, and the seek-bar updaters rewrite the duration text when it is null or
     * differs from the new text.
     */
    private String lastDurationText = null;
    /**
     * Gates the alpha fade applied to the sticky header in onStickyHeaderOffsetChanged.
     */
    private boolean fadeHeaderEnabled = true;
    /**
     * Set at the end of onCreate and cleared by onResume, so the stored history is loaded by the
     * first resume after creation and not by later ones.
     */
    boolean needsSync = false;
    boolean bound = false;
    boolean unusedFlag = false;

    /**
     * Read from the isGroup extra; when true, the send button and the Enter key clear the field
     * without sending.
     */
    boolean isGroup = false;
    /**
     * true to use Android channel to talk to the server and false for SMS
     */
    private boolean useAndroidChannel = true;

    // contact id
    String contactId = "";
    // contact's name
    String contactName = "Name";
    // contact's thumb
    String thumbUrl = "0";
    // host part
    String serverHost = "";
    /**
     * Passed unchanged into the conversation rows written by the senders and by deleteMessages; no
     * method here assigns it another value.
     */
    String contactExtra = "";
    //regular status
    String statusText = "";
    // has contact saved locally?
    boolean hasContact = true;
    boolean sentFlag = false;
    /**
     * Inflated in onCreate; when the contact insert screen returns OK it is removed from the list
     * header.
     */
    AppCompatButton addContactButton = null;

    /**
     * Static flag written through setChatInForeground; onCreate sets it to false.
     */
    static boolean chatInForeground;

    /**
     * Own profile read from the stored preference in onCreate; sendTextMessage refuses to send
     * while it or its full name is null, its full name goes into the XMPP extensions, and its
     * image into recording rows.
     */
    private UserProfile myProfile = null;

    /**
     * Dispatches broadcasts by action, each compared with a name that ends in the current
     * contactId, so the receiver must be registered again whenever that id changes. Most branches
     * post their work to a new Handler, which defers it to a later pass of the main loop instead
     * of running it inside onReceive.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_NOTIFY_CHAT_ADAPTER_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (action.equals("DISPLAY_SERVER_DELIVERED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // The server-delivered, delivered and read actions share
                        // updateDeliveryStatus, which applies the given state to the ids listed in
                        // the intent.
                        updateDeliveryStatus(intent, MessageObject.MessageState.SERVER_DELIVERED);
                    }
                });
            } else if (action.equals("DISPLAY_DELIVERED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        updateDeliveryStatus(intent, MessageObject.MessageState.CONTACT_DELIVERED);
                    }
                });
            } else if (action.equals("DISPLAY_READ_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        updateDeliveryStatus(intent, MessageObject.MessageState.CONTACT_READ);
                    }
                });
            } else if (action.equals("DISPLAY_NEVER_SENT_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        intent.getExtras();
                    }
                });
            } else if (action.equals("DISPLAY_CHAT_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = intent.getExtras();
                        // A broadcast without extras is ignored here.
                        if (bundle == null) return;
                        displayChatMessage((MessageObject) bundle.getParcelable("BUNDLE_MESSAGE_OBJECT"));
                    }
                });
            } else if (action.equals("ACTION_RECORD_PROGRESS_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = intent.getExtras();
                        // Feeds the clock on the record panel; the time arrives in milliseconds.
                        updateRecordingTime(bundle.getLong("BUNDLE_RECORD_TIME"));
                    }
                });
            } else if (action.equals("ACTION_RECORD_SEND_DISPLAY_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = intent.getExtras();
                        // The recording arrives as a finished MessageObject; sendRecording adds
                        // its row, stores it and starts its upload.
                        sendRecording((MessageObject) bundle.getParcelable("BUNDLE_MESSAGE_OBJECT"));
                    }
                });
            } else if (action.equals("ACTION_RECORD_UPDATE_SEEK_BAR_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        updateRecordSeekBar(intent);
                    }
                });
            } else if (action.equals("ACTION_RECORD_RESET_" + contactId)) {

                new Handler().post(new Runnable() {
                    @Override public void run() {
                        resetRecordPlayback(intent);
                    }
                });
            } else if (action.equals("ACTION_RECORD_RECEIVED_DISPLAY_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        onRecordReceived(intent);
                    }
                });
            } else if (action.equals("ACTION_FILE_UPDATE_PROGRESSBAR_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // Progress goes straight into the progress bar of the row's visible view,
                        // not through the adapter.
                        updateImageProgress(intent);
                    }
                });
            } else if (action.equals("ACTION_FILE_UPLOAD_FINISHED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        onFileUploadFinished(intent);
                    }
                });
            } else if (action.equals("ACTION_FILE_UPLOAD_FAILED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        onFileUploadFailed(intent);
                    }
                });
            } else if (action.equals("ACTION_FILE_DOWNLOAD_FINISHED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        onFileDownloadFinished(intent);

                        // Removing the sticky copy of this broadcast keeps a later
                        // registerReceiver for the same action from delivering the finished
                        // download to this receiver again.
                        removeStickyBroadcast(intent);
                    }
                });
            } else if (action.equals("ACTION_FILE_DOWNLOAD_FAILED_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        onFileDownloadFailed(intent);
                    }
                });
            } else if (action.equals("DISPLAY_FILE_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) return;
                        // The file type string picks both the row class and the preview text in
                        // receiveFileMessage.
                        receiveFileMessage((MessageObject) bundle.getParcelable("BUNDLE_MESSAGE_OBJECT"),
                            bundle.getString("BUNDLE_FILETYPE_"));
                    }
                });
            } else if (action.equals("ACTION_LOCATION_RECEIVED_" + contactId)) {

                new Handler().post(new Runnable() {
                    @Override public void run() {
                        displayLocationMessage(intent);
                    }
                });
            } else if (action.equals("ACTION_SHOW_ACTION_DIALOG_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) return;
                        showAlertDialog(ChatActivity.this,
                            bundle.getString("BUNDLE_DIALOG_TITLE"),
                            bundle.getString("BUNDLE_DIALOG_MESSAGE"), false);
                    }
                });
            } else if (action.equals("ACTION_SHOW_USER_TYPING_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // The typing text replaces the subtitle until the stop-typing broadcast
                        // puts statusText back.
                        subtitleView.setText(R.string.user_typing);
                    }
                });
            } else if (action.equals("ACTION_SHOW_USER_STOP_TYPING_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // statusText stays empty until the background status load fills it, so the
                        // available text is shown when typing stops before that.
                        if (statusText.equals("")) {
                            statusText =
                                context.getResources().getString(R.string.status_available);
                        }
                        subtitleView.setText(statusText);
                    }
                });
            } else if (action.equals("ACTION_UPDATE_CONTACT_ID" + contactId)) {
                // Handled inline rather than posted: the contact id is replaced, stored under
                // KEY_LAST_ID_, and the receiver is registered again so its action names carry the
                // new id; a broadcast without extras leaves the id unchanged.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    contactId = bundle.getString("BUNDLE_UPDATE_CONTACT_ID");
                    AppHelper.putEncryptedPref(getApplicationContext(), contactId,
                        "KEY_LAST_ID_");
                    ChatActivity.this.unregisterReceiver(chatReceiver);
                    registerChatReceiver();
                }
            } else if (action.equals("DISPLAY_CHAT_OFF_" + contactId)) {
                new Handler().post(new Runnable() {
                    @Override public void run() {
                        // The state comes from the BUNDLE_STATE extra as an ordinal and falls back
                        // to CONTACT_CHAT_OFF when the extra is missing.
                        updateDeliveryStatus(intent, MessageObject.stateOf(intent.getIntExtra("BUNDLE_STATE",
                            MessageObject.MessageState.CONTACT_CHAT_OFF.ordinal())));
                    }
                });
            }
        }
    };

    @Override protected void onStart() {
        super.onStart();
        // save that the activity with chat ID is focused
        AppHelper.putEncryptedPref(getApplicationContext(), contactId, "KEY_LAST_ID_");
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Each resume loads the history once if onCreate asked for it, marks this chat as focused,
     * starts the messages service, registers the receiver and starts ReadReceiptTask for this
     * contact and host.
     */
    @SuppressWarnings("deprecation") @SuppressLint("NewApi") @Override protected void onResume() {

        super.onResume();

        ApplicationContext.activate();

        if (needsSync) {
            needsSync = false;
            // From API 11 a plain execute() runs tasks one after another on a shared serial
            // executor, so the thread pool is named to let this task run beside others; older
            // releases lack executeOnExecutor and run execute() in parallel already.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new LoadMessagesTask().execute();
            } else {
                new LoadMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // save that the activity with chat ID is focused
        AppHelper.putEncryptedPref(getApplicationContext(), contactId, "KEY_LAST_ID_");

        startService(new Intent(this, Messages_service.class));
        registerChatReceiver();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ReadReceiptTask(contactId, serverHost).execute();
        } else {
            new ReadReceiptTask(contactId, serverHost).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MessageNotifier.NOTIFICATION_ID);
        if (IncomingMessageListener.pendingMessages != null) {
            IncomingMessageListener.pendingMessages.clear();
        }

        // Restores the draft that onBackPressed saved under KEY_DIALOG_TEXT plus the contact id,
        // with surrounding spaces trimmed.
        messageField.setText(
            AppHelper.getEncryptedPref(getApplicationContext(), "KEY_DIALOG_TEXT" + contactId)
                .trim());

        // Rewrites this contact's conversation row with the cursor's own values except column 8,
        // written as "0", and column 10, replaced by contactMobile; when no row exists nothing is
        // written.
        try {
            new Handler().post(new Runnable() {
                @Override public void run() {
                    Cursor cursor = database.queryConversationRow(contactId);
                    try {
                        if (cursor.moveToNext()) {
                            database.updateConversation(cursor.getLong(0), cursor.getString(1),
                                cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                cursor.getString(5), cursor.getString(6), cursor.getString(7), "0",
                                cursor.getString(9), contactMobile, cursor.getString(11),
                                cursor.getString(12), cursor.getString(13));
                        }
                    } finally {
                        // Closing in finally releases the cursor even when updateConversation
                        // throws.
                        if (cursor != null) cursor.close();

                    }
                }
            });
        } catch (Exception e) {
            // Only errors from posting are caught here; an exception inside the posted runnable is
            // raised later on the main thread, outside this try.
            e.printStackTrace();
        }
    }

    /**
     * While the emoticons popup is open a key press closes it and returns false without calling
     * super, so the default handling in super is skipped for that press.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (emoticonsPopup.isShowing()) {
            emoticonsPopup.dismiss();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * deactivate pairs with the activate call in onResume.
     */
    @Override protected void onPause() {
        super.onPause();
        Log.d("onPause()", "onPause");
        ApplicationContext.deactivate();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * after onBackPressed or onNewIntent removed it, so that case is ignored; the shared audio
     * manager is then stopped.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(chatReceiver);
        } catch (IllegalArgumentException e) {
        }
        AudioMessageManager.instance.stop();
        Log.d("onDestroy()", "onDestroy");
    }

    /**
     * The action names here must match those tested in chatReceiver, since each branch there
     * compares against the same contactId suffix; registration errors are swallowed.
     */
    private void registerChatReceiver() {

        final IntentFilter chatIntentFilter = new IntentFilter();
        chatIntentFilter.addAction("DISPLAY_CHAT_" + contactId);
        chatIntentFilter.addAction("DISPLAY_SERVER_DELIVERED_" + contactId);
        chatIntentFilter.addAction("DISPLAY_CHAT_OFF_" + contactId);
        chatIntentFilter.addAction("DISPLAY_DELIVERED_" + contactId);
        chatIntentFilter.addAction("DISPLAY_READ_" + contactId);
        chatIntentFilter.addAction("DISPLAY_NEVER_SENT_" + contactId);
        chatIntentFilter.addAction("ACTION_RECORD_PROGRESS_" + contactId);
        chatIntentFilter.addAction("ACTION_RECORD_SEND_DISPLAY_" + contactId);
        chatIntentFilter.addAction("ACTION_RECORD_RECEIVED_DISPLAY_" + contactId);
        chatIntentFilter.addAction("ACTION_RECORD_UPDATE_SEEK_BAR_" + contactId);
        chatIntentFilter.addAction("ACTION_RECORD_RESET_" + contactId);
        chatIntentFilter.addAction("ACTION_NOTIFY_CHAT_ADAPTER_" + contactId);
        chatIntentFilter.addAction("ACTION_FILE_UPDATE_PROGRESSBAR_" + contactId);
        chatIntentFilter.addAction("ACTION_FILE_UPLOAD_FINISHED_" + contactId);
        chatIntentFilter.addAction("ACTION_FILE_UPLOAD_FAILED_" + contactId);
        chatIntentFilter.addAction("ACTION_FILE_DOWNLOAD_FINISHED_" + contactId);
        chatIntentFilter.addAction("ACTION_FILE_DOWNLOAD_FAILED_" + contactId);
        chatIntentFilter.addAction("DISPLAY_FILE_" + contactId);
        chatIntentFilter.addAction("ACTION_LOCATION_RECEIVED_" + contactId);
        chatIntentFilter.addAction("ACTION_SHOW_ACTION_DIALOG_" + contactId);
        chatIntentFilter.addAction("ACTION_SHOW_USER_TYPING_" + contactId);
        chatIntentFilter.addAction("ACTION_SHOW_USER_STOP_TYPING_" + contactId);
        chatIntentFilter.addAction("ACTION_UPDATE_CONTACT_ID" + contactId);
        chatIntentFilter.addAction("ACTION_SNACK_ME_BUSY");
        chatIntentFilter.addAction("ACTION_PRESENCE_AVAILABLE" + contactId);
        chatIntentFilter.addAction("ACTION_PRESENCE_UNAVAILABLE" + contactId);
        try {
            this.registerReceiver(chatReceiver, chatIntentFilter);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the screen in a fixed order: extras first, because contactId, serverHost and thumbUrl
     * feed the database lookups and later sends; then the list with its header; then the input
     * controls, where setupEmoticons creates the popup used by the keyboard listener and the field
     * listeners; last the connection wake-up and the storage permission check.
     */
    @SuppressWarnings("deprecation") @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // when activity is created, chat window is in the background

        setChatInForeground(false);

        apiEndpoint = ApiClient.createApi();
        handler = new Handler();

        final Animation animZoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar_chat);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionback);

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);

        // get a reference to the database
        database = ChatDatabase.getInstance();
        avatarLoader = new ImageLoaderManager(getApplicationContext());
        // Avatar options: the contact placeholder appears while loading, for an empty URI and on
        // failure; the image is drawn rounded with radius 300 and kept in the memory and disk
        // caches.
        avatarDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_contact)
            .showImageForEmptyUri(R.drawable.avatar_contact)
            .showImageOnFail(R.drawable.avatar_contact)
            .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(300))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

        // initiate variables
        items = new ArrayList<ChatRow>();
        messageIndexMap = new HashMap<String, Integer>();
        // number of items in chat adapter
        messageCount = 0;
        // get the jid of the conversation partner
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with BUNDLE_CONTACT_ID, since a missing value
        // fails at toLowerCase; the lowercased id is the one used in action names, the focus
        // preference and the database queries.
        contactId = extras.getString("BUNDLE_CONTACT_ID").toLowerCase();
        contactName = extras.getString("BUNDLE_CONTACT_NAME");

        serverHost = extras.getString("xmpp-server");

        contactMobile = extras.getString("contact-mo");
        isGroup = extras.getBoolean("isGroup", false);
        // The thumbnail value "0" marks no image; an empty string is turned into "0" so the later
        // checks have one marker to test.
        thumbUrl = extras.getString("BUNDLE_CONTACT_THUMB_URL", "0");
        if (thumbUrl.equals("")) {
            thumbUrl = "0";
        }

        // pull contact info
        ChatDatabase.getInstance();
        // A contact missing from the local store is fetched from the server, which fills
        // contactUser, the title and the thumbnail when it answers. A stored contact whose name is
        // shorter than 2 characters, such as "A", is shown by its full name instead.
        contactUser = ChatDatabase.getUserById(contactId);
        if (contactUser == null) {
            loadContactFromServer(contactId);
        } else {
            if (contactUser.getName() != null) {
                contactName =
                    (contactUser.getName().length() < 2 ? contactUser.getFullName() : contactUser.getName());
            } else {
                contactName = (contactUser.getFullName());
            }
            // The stored image replaces the thumbnail URL passed in the extras.
            thumbUrl = contactUser.getImage();
        }
        if (myProfile == null) {
            myProfile = ((UserProfile) AppHelper.getObjectPref("myProfile",
                ApplicationContext.getContext(), UserProfile.class));
        }

        // if activity launched from system notification
        fromNotification = extras.getString("BUNDLE_FROM_NOTIFICATION");
        // Forwarded items are kept and sent by resendMessages after the history has loaded; in
        // that case the thumbnail extra is read again without the "0" default.
        if (extras.getParcelableArrayList(
            ForwardActivity.FORWARDS_ITEMS_KEY) != null) {
            forwardItems = extras.getParcelableArrayList("BUNDLE_FORWARDS_ITEMS");
            thumbUrl = extras.getString("BUNDLE_CONTACT_THUMB_URL");
        }
        // hasContact records whether the database lists this contact as a favourite user.
        hasContact = database.isFavoriteUser(contactId);

        // Loads the contact's status text and avatar off the main thread; a downloaded avatar is
        // cached through ImageLoader.saveBitmap under the contact id. Errors are logged and the
        // task ends quietly.
        new AsyncTask<Void, Void, Void>() {
            Bitmap avatarBitmap = null;

            @Override protected Void doInBackground(Void... params) {

                try {
                    // load this user online status (or last seen time)
                    statusText = database.getContactStatus(contactId, ChatActivity.this);

                    // Both "" and "0" mean no avatar, so no download is tried for them.
                    if (!thumbUrl.equals("") && !thumbUrl.equals("0")) {
                        avatarBitmap = avatarLoader.getImageLoader().loadImageSync(thumbUrl);
                        if (avatarBitmap != null) {
                            ImageLoader.saveBitmap(getApplicationContext(), avatarBitmap,
                                contactId);
                        }
                    }
                } catch (Exception e) {

                    Logger.logErrorIfDebug(e.getMessage());
                }

                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                Bitmap value = this.avatarBitmap;
            }
        }.execute();

        // set contact name
        titleView.setText(contactName);

        getSupportActionBar().setIcon(android.R.color.transparent);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        messageList = (StickyListHeadersListView) findViewById(R.id.list);

        // channel used to talk to the server
        if (useAndroidChannel) {
            // This channel name is passed as the chat type to the chat and conversation inserts
            // made by the senders below.
            chatType = "AndroiD";
        } else {
            chatType = "SMS";
        }

        chatAdapter = new ChatBaseAdapter(this, items);
        messageList.setOnItemClickListener(this);
        // A long press starts or extends selection; normal transcript mode lets the list scroll to
        // new rows only when its last row is already in view.
        messageList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
                int mPositionShift;
                if (messageList.getHeaderViewsCount() > 0) {

                    // The load-more button sits at header position 0, so list positions are
                    // shifted down by one to index items; for example, position 3 selects items
                    // index 2.
                    mPositionShift = position - 1;
                } else {
                    mPositionShift = position;
                }

                messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                toggleMessageSelection(mPositionShift);

                return true;
            }
        });

        // The load-more button loads the next older page; the click posts the work so it runs
        // after the click handler returns.
        loadMoreButton = (AppCompatButton) getLayoutInflater().inflate(R.layout.load_more_button,
            null);
        loadMoreButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                new Handler().post(new Runnable() {
                    public void run() {
                        loadMoreMessages();
                    }
                });
            }
        });

        addContactButton = (AppCompatButton) getLayoutInflater().inflate(
            R.layout.add_to_contacts_button, null);
        addContactButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                new Handler().post(new Runnable() {
                    public void run() {
                        // add person to local contacts
                        addToContacts();
                    }
                });
            }
        });
        // The header is added before setAdapter, which older ListView releases require;
        // loadMoreMessages and showLoadedMessages remove it once no older rows remain.
        messageList.addHeaderView(loadMoreButton);
        messageList.setOnHeaderClickListener(this);
        messageList.setOnStickyHeaderOffsetChangedListener(this);
        messageList.setDrawingListUnderStickyHeader(true);
        messageList.setAreHeadersSticky(true);
        messageList.setAdapter(chatAdapter);
        messageList.setOnScrollListener(this);

        // scroll to the last message
        messageList.setSelection(chatAdapter.getCount() - 1);

        // the button to send the text message
        sendButton = (ImageButton) findViewById(R.id.Frag_sendChat);
        // A blocked contact gets the unblock prompt instead of a send; in a group chat the field
        // is just cleared.
        sendButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                MediaUtils.postToMainThread(new Runnable() {
                    @Override public void run() {
                        //Send Text
                        if (contactUser != null && contactUser.getIsBlocked() == 1) {
                            promptUnblock();
                            return;
                        }
                        if (!isGroup) {
                            sendTextMessage(messageField.getText().toString().trim());
                        } else {
                            clearMessageField();
                        }
                    }
                });
            }
        });
        // the button to send a voice recording message
        audioSendButton = (ImageButton) findViewById(R.id.chat_audio_send_button);
        recordPanel = findViewById(R.id.record_panel);
        recordingTimeText = (TextView) findViewById(R.id.recording_time_text);
        recordingSlideText = (ShimmerTextView) findViewById(R.id.recording_slide_text);

        // Push-to-talk: pressing starts a recording after the audio permission check, lifting or
        // cancelling the touch stops it and sends it through stopRecording(true), and dragging
        // left past toPx(100) from the button's left edge stops it through stopRecording(false)
        // without sending. The panel slides with the recording flag.
        audioSendButton.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("NewApi") @Override public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            SnackbarUtils.showLongSnackbar(ChatActivity.this,
                                getResources().getString(R.string.permission_record_audi));
                        }
                        // Without the permission the press only requests it under code 1; nothing
                        // is recorded for this press.
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
                        return true;
                    } else {
                        StringUtils.parseName(contactId);
                        audioSendButton.startAnimation(animZoomOut);
                        // The recording id is the current time cut to an int; recording stays
                        // false when startRecording reports failure, so the later touch events
                        // skip the stop calls.
                        recording = AudioMessageManager.instance.startRecording(
                            (int) System.currentTimeMillis(), contactId + "@" + serverHost,
                            contactName);
                        animateRecordPanel();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    audioSendButton.clearAnimation();
                    if (recording) {
                        AudioMessageManager.instance.stopRecording(true);
                        recording = false;
                        animateRecordPanel();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (recording) {

                        // getX is measured from the button's left edge, so sliding left past the
                        // threshold gives a value below -toPx(100).
                        if (event.getX() < -MediaUtils.toPx(100)) {
                            AudioMessageManager.instance.stopRecording(false);
                            recording = false;
                            animateRecordPanel();
                        }
                    }
                }
                // The event is also handed to the button's own handler, which keeps its pressed
                // state in step, and true is returned so the move and up events of this gesture
                // keep arriving here.
                view.onTouchEvent(event);
                return true;
            }
        });

        listParent = (LinearLayout) findViewById(R.id.list_parent);
        // find the footer that contains the chat field and buttons
        emoticonsFooter = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        // inflate the view that will contain the emoticons keyboard
        emoticonsView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        // Starting height for the popup and footer until the keyboard listener measures the real
        // keyboard.
        keyboardHeight = (int) getResources().getDimension(R.dimen.keyboard_height);
        // find the button
        emoticonsButton = (ImageView) findViewById(R.id.Frag_insertEmo);
        // Opens the popup at the bottom of listParent with the current keyboard height. With the
        // soft keyboard up the footer is hidden; otherwise the footer, sized by
        // resizeEmoticonsFooter, is made visible with the popup over it. A second tap closes the
        // popup and restores the smiley icon.
        emoticonsButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (!emoticonsPopup.isShowing()) {
                    emoticonsButton.setImageResource(R.drawable.ic_msg_panel_kb);
                    emoticonsPopup.setHeight(keyboardHeight);
                    // if the keyboard is visible then put it below the screen before showing it
                    if (keyboardVisible) {
                        emoticonsFooter.setVisibility(View.GONE);
                    } else {
                        emoticonsButton.setImageResource(R.drawable.ic_msg_panel_hide);
                        emoticonsFooter.setVisibility(View.VISIBLE);
                    }
                    // show the popup window that contains the emoticons
                    emoticonsPopup.showAtLocation(listParent, Gravity.BOTTOM, 0, 0);
                } else {
                    emoticonsButton.setImageResource(R.drawable.ic_msg_panel_smiles);
                    emoticonsPopup.dismiss();
                }
            }
        });
        // setupEmoticons creates emoticonsPopup, which the keyboard layout listener and the field
        // listeners below reach, so it has to run before they are attached.
        setupEmoticons();

        watchKeyboardLayout(listParent);
        messageField = (ChatEditText) findViewById(R.id.Frag_ChatField);

        // dismiss the emoticons window
        messageField.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (emoticonsPopup.isShowing()) {
                    emoticonsPopup.dismiss();
                    emoticonsButton.setImageResource(R.drawable.ic_msg_panel_smiles);
                }
            }
        });
        messageField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && emoticonsPopup.isShowing()) {
                    emoticonsPopup.dismiss();
                    emoticonsButton.setImageResource(R.drawable.ic_msg_panel_smiles);
                }
            }
        });

        // Sets the first send or microphone button for the empty field.
        updateSendButton();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With ENTER_IS_SEND on, its default, the field becomes single-line with a send action.
        // The listener acts only when a key event is present and its key is Enter; an action
        // reported without a key event returns false and sends nothing.
        if (prefs.getBoolean("ENTER_IS_SEND", true)) {
            messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            messageField.setInputType(InputType.TYPE_CLASS_TEXT);
            messageField.setImeActionLabel(getResources().getString(R.string.send), 0);
            messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView editText, int i, KeyEvent keyEvent) {

                    if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        MediaUtils.postToMainThread(new Runnable() {
                            @Override public void run() {
                                if (!isGroup) {
                                    sendTextMessage(messageField.getText().toString().trim());
                                } else {
                                    clearMessageField();
                                }
                            }
                        });
                        return true;
                    }
                    return false;
                }
            });
        }

        // On each text change the send button is enabled when the trimmed text is non-empty, the
        // send and microphone buttons swap, and a typing state is sent to the contact.
        messageField.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString().trim();

                sendButton.setEnabled(value.length() != 0);
                updateSendButton();
                sendChatState();
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
        // save that the activity with chat ID is focused
        AppHelper.putEncryptedPref(getApplicationContext(), contactId, "KEY_LAST_ID_");

        // onResume consumes this flag and starts the history load.
        needsSync = true;
        // files shared to this chat
        shareImages = (ArrayList<FileProperties>) extras.getSerializable(
            ForwardActivity.SHARE_ITEM_KEY);

        // Asks the messages service to wake its connection when none exists or it is not
        // authenticated, unless a connection attempt is already busy.
        if (Messages_service.xmppConnection != null) {
            if (!Messages_service.xmppConnection.isAuthenticated()
                && !Messages_service.connectionBusy) {
                sendBroadcast(new Intent(Messages_service.ACTION_GCM_WAKE));
            }
        } else {
            if (!Messages_service.connectionBusy) {
                sendBroadcast(new Intent(Messages_service.ACTION_GCM_WAKE));
            }
        }

        // From API 23 storage access is a runtime permission: when granted the app directories are
        // created; otherwise storage and audio are requested together under code 1, and
        // onRequestPermissionsResult creates the directories or closes the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

            {
                AppHelper.createAppDirectories();
            } else {
                if (shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    SnackbarUtils.showLongSnackbar(ChatActivity.this,
                        getResources().getString(R.string.permission_storage));
                }
                requestPermissions(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
                }, 1);
            }
        } else {
            AppHelper.createAppDirectories();
        }
    }

    /**
     * method to resend messages that has been forwarded to this conversation
     */
    private void resendMessages(ArrayList<MessageObject> forwardItems) {

        // set transcript mode
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // Sends forwarded messages as new messages to this contact, dispatching by type: text
        // through sendTextMessage, media and recordings through sendFileMessage, and locations
        // after splitting their stored "lon%%lat%%name%%address" text. The inserts share one
        // transaction; an SQLException reaching this method skips setTransactionSuccessful, so
        // endTransaction rolls the stored rows back.
        try {
            database.beginTransaction();
            for (int i = 0; i < forwardItems.size(); i++) {
                Log.i(i + " messageType", "" + forwardItems.get(i).messageType);
                Log.i(i + " Path", "" + forwardItems.get(i).path);
                Log.i(i + " Message", forwardItems.get(i).message);

                if (forwardItems.get(i).messageType == MessageObject.MessageType.TEXT.ordinal()) {
                    sendTextMessage(forwardItems.get(i).message);
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.IMAGE.ordinal()) {
                    sendFileMessage(forwardItems.get(i), forwardItems.get(i).messageType, "image");
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.AUDIO.ordinal()) {
                    sendFileMessage(forwardItems.get(i), forwardItems.get(i).messageType, "audio");
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.RECORDER.ordinal()) {
                    sendFileMessage(forwardItems.get(i), forwardItems.get(i).messageType,
                        "recorder");
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.VIDEO.ordinal()) {
                    sendFileMessage(forwardItems.get(i), forwardItems.get(i).messageType, "video");
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.LOCATION.ordinal()) {
                    // A location needs at least longitude, latitude and name, while the address is
                    // optional: "10.7%%59.9%%Office" is sent with an empty address, and a text
                    // with two parts is skipped.
                    String[] locaion = forwardItems.get(i).getMessage().trim().split("%%");
                    if (locaion.length > 2) {
                        sendLocationMessage(locaion[0], locaion[1], locaion[2],
                            locaion.length > 3 ? locaion[3] : "");
                    }
                } else if (forwardItems.get(i).messageType == MessageObject.MessageType.FILE.ordinal()) {
                }
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            database.endTransaction();
        }

        // The list is refreshed once after the loop rather than per message.
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Sends an existing file message again as a new sent message with a fresh id: the row is built
     * from the forwarded object, added to the list and index, stored in the chat and conversation
     * tables, and sent as an XMPP message whose file extension carries name, size, link, duration
     * and, for images and videos, a base64 JPEG thumbnail. No upload starts; the forwarded link is
     * reused.
     */
    void sendFileMessage(MessageObject forward, int messageType, String fileType) {
        // The id is the low 32 bits of the current time in milliseconds, made positive. For
        // example, 1700000000123 becomes 1354730107. An id already in the list is raised by one
        // until it is free.
        int idValue = Math.abs((int) System.currentTimeMillis());
        while (messageIndexMap.containsKey("" + idValue)) {
            idValue++;
        }
        final String forwardId = "" + idValue;
        final MessageObject forwardMessage;

        long date = System.currentTimeMillis();
        // set forward status
        String filePath = forward.getPath();
        // Forwarded recordings start paused, ready to play; other forwarded files start as
        // completed.
        int status = ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal();
        // if recording set status as paused otherwise completed

        if (fileType.equals("recorder")) {
            status = ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal();
        }
        File file = new File(filePath);

        // The message text of a file row is the file type string, such as "image"; link, playback
        // fields and duration come from the forwarded object, and the state starts as NOT_SENT.
        forwardMessage =
            new MessageObject(contactId + "@" + serverHost, contactName, fileType, filePath,
                AppHelper.formatDateTime(Long.valueOf(System.currentTimeMillis())),
                forward.fileLink, forwardId,
                status, MessageObject.MessageState.NOT_SENT.ordinal(), forward.progress,
                (int) file.length(), forward.duration, forward.seekProgress, forward.playPosition, messageType,
                forward.getXmlPacket());

        // "0" stays in the extension as the thumbnail of files without one.
        String base64Image = "0";

        // get base64 thumb, to send to server and then forward to the contact
        if (fileType.equals("image") || fileType.equals("video")) {
            // The thumbnail is read from the cache entry of the original message id, compressed as
            // JPEG at quality 90 and base64-encoded for the extension, then cached again under the
            // new id for the new row.
            Bitmap thumbBitmap =
                ImageLoader.loadBitmapFromFile(ApplicationContext.getContext(), forward.messageId);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] byteArrayImage = baos.toByteArray();
            base64Image = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

            //cache thumb for forwarded message
            ImageLoader.saveBitmap(getApplicationContext(), thumbBitmap, forwardId);
        }

        String rowType = "";
        String notificationMsg = "";
        if ("image".equals(fileType)) {
            items.add(new RightChatImageRow(forwardMessage));
            rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.toString();
            notificationMsg = getString(R.string.image_sent);
        } else if ("audio".equals(fileType)) {
            items.add(new RightChatAudioRow(forwardMessage));
            rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.toString();
            notificationMsg = getString(R.string.audio_sent);
        } else if ("video".equals(fileType)) {
            items.add(new RightChatVideoRow(forwardMessage));
            rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_VIDEO.toString();
            notificationMsg = getString(R.string.video_sent);
        } else if ("recorder".equals(fileType)) {
            // Recording rows show the own profile image, or "0" when none is set.
            String profileImage;
            if (myProfile.getImage() != null) {
                profileImage = myProfile.getImage().toString();
            } else {
                profileImage = "0";
            }
            items.add(new RightChatRecordingRow(forwardMessage, profileImage));
            rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_RECORD.toString();
            notificationMsg = getString(R.string.recording_sent);
        }
        // The new row's index is messageCount, which equals its list position while messageCount
        // equals items.size().
        messageIndexMap.put(forwardId, messageCount);
        messageCount++;

        // get file meta data
        String file_name = file.getName();
        String file_size = String.valueOf(file.length());

        // The packet id is the new message id, the same key used in messageIndexMap and in the
        // chat table.
        Message message = new Message(forwardMessage.userId, Message.Type.chat);
        message.setBody("file");
        message.setPacketID(forwardMessage.messageId);

        // add extension element to the message
        MessageExtension extension = new MessageExtension(MessageExtension.namespaceFIle);

        extension.setProfileName(myProfile.getFullName());
        extension.setFile_type(fileType);

        File autoDownloadFile = new File(forwardMessage.getPath());
        if (fileType.equals("recorder")) {
            // Recordings are named after the new message id with an .mp3 ending; other files keep
            // their own file name.
            extension.setFile_name(forwardMessage.messageId + ".mp3");
        } else {
            extension.setFile_name(autoDownloadFile.getName());
        }

        // Size and duration travel in the extension as decimal strings.
        extension.setFile_size("" + autoDownloadFile.length());
        extension.setFile_link(forwardMessage.getLink());
        extension.setFile_duration("" + forwardMessage.getDuration());
        extension.setFile_thumb(base64Image);

        message.addExtension(extension);

        // The chat row is stored as sent and NOT_SENT, with the same millisecond value in both
        // date fields and the message XML kept so its body can be read back later, as
        // copySelectedMessages does through getBody.
        database.insertChat(
            contactId, contactName, chatType,
            forwardId, Type.sent.ordinal(), rowType, fileType,
            MessageObject.MessageState.NOT_SENT.ordinal(), file_name, file_size, forward.fileLink, filePath,
            forward.duration + "", status, "0.0", "0.0", message.toXML(), "" + date, "" + date);

        // The conversation preview becomes the localized sent text for the type; an existing row
        // keeps its column 13 value, and a new row starts with "0" there.
        Cursor c = database.queryConversationRow(contactId);
        try {

            if (c.moveToNext()) {
                database.updateConversation(c.getLong(0), contactId, contactName, chatType, thumbUrl,
                    serverHost, notificationMsg, "" + date, "0", "chat_contact",
                    contactMobile, contactExtra, "", c.getString(13));
            } else {
                // insert in conversation if there isn't a row
                database.insertConversation(contactId, contactName, chatType, thumbUrl,
                    serverHost, notificationMsg, "" + date, "0",
                    "chat_contact", contactMobile, contactExtra, "", "0");
            }
        } finally {
            if (c != null) c.close();
        }
        // try to send, wake the connection on failure
        try {
            // A timeout or XMPP error leaves the stored row in place; the service is only asked to
            // wake its connection, and not while it is already reconnecting.
            Messages_service.sendMessage(message);
        } catch (SocketTimeoutException e) {
            if (!Messages_service.reconnecting) {
                Log.e("forwardFilechat", "MY_ACTION_LAUNCH");
                sendBroadcast(new Intent(Messages_service.ACTION_GCM_WAKE));
            }
        } catch (XMPPException e) {
            if (!Messages_service.reconnecting) {
                Log.e("forwardFilechat", "MY_ACTION_LAUNCH");
                sendBroadcast(new Intent(Messages_service.ACTION_GCM_WAKE));
            }
        }
    }

    /**
     * A new launch intent closes this chat instead of switching it to another contact. The
     * receiver is first registered with an empty filter so the unregister that follows cannot fail
     * for a receiver that is not registered, and KEY_LAST_ID_ is overwritten with a marker that
     * names no contact.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntent", " FEITET ");

        final IntentFilter chatIntentFilter = new IntentFilter();

        this.registerReceiver(chatReceiver, chatIntentFilter);
        ChatActivity.this.unregisterReceiver(chatReceiver);
        AppHelper.putEncryptedPref(getApplicationContext(), "onNewIntent", "KEY_LAST_ID_");

        ChatActivity.this.finish();
    }

    /**
     * method to load old messages if they exist
     */
    private void loadMoreMessages() {

        // Prepends the next older page. The SQL offset is totalCount - pageCounter * pageSize.
        // With 45 stored rows the first load leaves pageCounter 1 and remainingCount 25; this call
        // raises pageCounter to 2, reads 20 rows from offset 5 and leaves 5; the next reads 5 rows
        // with offset -15, which SQLite treats as zero, and removes the header.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        pageCounter++;
        int counter = 0;
        Log.e("LoadMoreMessage", pageCounter + "");
        Cursor tempCursor;
        if (remainingCount > pageSize) {

            String query = "SELECT * FROM tbl_chat"
                + " WHERE remote_jid=?"
                + " ORDER BY date_time"
                + " LIMIT (" + totalCount + "-(" + pageCounter + "*" + pageSize + "))," + pageSize;

            // The offset expression and count are written into the SQL text as numbers, and SQLite
            // evaluates the subtraction itself; only the contact id is bound as a parameter.
            tempCursor = ChatDatabase.database.rawQuery(query, new String[] { contactId });
            remainingCount = remainingCount - pageSize;
            // counter is the rows added plus one for the header, the list position where the
            // previous top row lands after the insert.
            counter = pageSize + 1;
        } else {
            counter = remainingCount + 1;
            String query = "SELECT * FROM tbl_chat"
                + " WHERE remote_jid=?"
                + " ORDER BY date_time"
                + " LIMIT (" + totalCount + "-(" + pageCounter + "*" + pageSize + ")),"
                + remainingCount;
            tempCursor = ChatDatabase.database.rawQuery(query, new String[] { contactId });

            remainingCount = 0;
            // No older rows remain after this page, so the load-more header goes away.
            if (messageList.getHeaderViewsCount() > 0) {
                messageList.removeHeaderView(loadMoreButton);
            }
        }
        if (tempCursor.getCount() > 0) {
            // Rows are read newest first and each is inserted at index 0, so the page ends up in
            // ascending date order above the existing rows. The loop ends when the cursor moves
            // before its first row or more than pageSize rows have been taken.
            tempCursor.moveToLast();
            int row = 0;
            do {
                row++;
                if (tempCursor.getInt(tempCursor.getColumnIndex("from_me"))
                    == Type.received.ordinal()) {
                    if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString())) {
                        items.add(0, new LeftTextRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (
                        tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE.toString())) {
                        items.add(0, new LeftImageRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_RECORD.toString())) {
                        items.add(0, new RecordingRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_FILE.toString())) {
                        items.add(0, new LeftLocationRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO.toString())) {
                        items.add(0, new LeftAudioRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.toString())) {
                        items.add(0, new LeftLocationRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.LEFT_CHAT_VIDEO.toString())) {
                        items.add(0, new VideoRowItem(database.toMessageObject(tempCursor,
                            serverHost)));
                    }
                } else if (tempCursor.getInt(tempCursor.getColumnIndex("from_me"))
                    == Type.sent.ordinal()) {
                    if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.toString())) {
                        items.add(0, new RightChatTextRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (
                        tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.toString())) {
                        items.add(0, new RightChatImageRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_RECORD.toString())) {
                        String profileImage;
                        if (myProfile.getImage() != null) {
                            profileImage = myProfile.getImage().toString();
                        } else {
                            profileImage = "0";
                        }
                        items.add(0,
                            new RightChatRecordingRow(database.toMessageObject(tempCursor,
                                serverHost), profileImage));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_FILE.toString())) {
                        items.add(0, new RightChatLocationRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.toString())) {
                        items.add(0, new RightChatAudioRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString())) {
                        items.add(0, new RightChatLocationRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    } else if (tempCursor.getString(tempCursor.getColumnIndex("chat_type"))
                        .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_VIDEO.toString())) {
                        items.add(0, new RightChatVideoRow(database.toMessageObject(tempCursor,
                            serverHost)));
                    }
                } else if (tempCursor.getInt(tempCursor.getColumnIndex("from_me"))
                    == Type.info.ordinal()) {
                    // Info rows are put at index 0 like the other rows.
                    items.add(0,
                        new InfoTextRowItem(database.toMessageObject(tempCursor, serverHost)));
                }
            } while (tempCursor.moveToPrevious() && row <= pageSize);

            // Transcript mode stays disabled around the refresh so the list does not jump to the
            // bottom, and the selection then moves to the previous top row at counter.
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            chatAdapter.notifyDataSetChanged();
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            messageList.setSelection(counter);
            // Every existing index moved by the number of rows inserted at the front, so the map
            // and messageCount are rebuilt from the whole list.
            messageIndexMap.clear();
            messageIndexMap = null;
            messageCount = 0;
            messageIndexMap = new HashMap<String, Integer>();
            for (int x = 0; x < items.size(); x++) {
                messageIndexMap.put(items.get(x).getMessageObject().messageId, x);
                messageCount++;
            }
        }
        tempCursor.close();
    }

    /**
     * Opens the clicked media or location, or toggles its selection in action mode.
     */
    @Override public void onItemClick(AdapterView<?> _l, View _v, int _position, long _id) {
        // Without an action mode a click opens the message: a completed audio, image or recording
        // opens the gallery pager with details read from the database, a completed video opens an
        // external viewer, and a location opens a map intent. With an action mode the click
        // toggles the row's selection instead.
        int position;
        if (messageList.getHeaderViewsCount() > 0) {
            //Hack for counting headerview
            position = _position - 1;
        } else {
            position = _position;
        }

        if (mActionMode == null) {
            if (messageIndexMap != null) {
                if (items.get(position).getMessageObject().getMessageType()
                    == MessageObject.MessageType.AUDIO.ordinal()
                    || items.get(position).getMessageObject().getMessageType()
                    == MessageObject.MessageType.IMAGE.ordinal()
                    || items.get(position).getMessageObject().getMessageType()
                    == MessageObject.MessageType.RECORDER.ordinal()) {
                    if ((items.get(position).getMessageObject().getFileStatus()
                        == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal())) {
                        // getMessageDetails returns an array read here as contact name, path, id,
                        // type, date and contact id at indexes 0 to 5.
                        String[] message =
                            database.getMessageDetails(items.get(position).getMessageObject().getMessageId());
                        Intent intent = new Intent(ChatActivity.this, GalleryPagerActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("POSITION", 0);
                        b.putString("CONTACTNAME", message[0]);
                        b.putString("PATH", message[1]);
                        b.putString("ID", message[2]);
                        b.putString("TYPE", message[3]);
                        b.putString("DATE", message[4]);
                        b.putString("CONTACTID", message[5]);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                } else if (items.get(position).getMessageObject().getMessageType()
                    == MessageObject.MessageType.VIDEO.ordinal()) {
                    if ((items.get(position).getMessageObject().getFileStatus()
                        == ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal())) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(
                            Uri.fromFile(new File(items.get(position).getMessageObject().path)),
                            "video/*");
                        startActivity(intent);
                    }
                } else if (items.get(position).getMessageObject().getMessageType()
                    == MessageObject.MessageType.LOCATION.ordinal()) {
                    String[] locaion =
                        items.get(position).getMessageObject().getMessage().trim().split("%%");
                    // The stored text starts with longitude, so index 1, the latitude, comes first
                    // in the geo URI. Example: "10.75%%59.91%%Office" gives
                    // geo:59.91,10.75?q=59.91,10.75&z=15.
                    String strUri =
                        "geo:" + locaion[1] + "," + locaion[0] + "?q=" + locaion[1] + "," + locaion[0]
                            + "&z=15";
                    Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(strUri.trim())).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } else {
            toggleMessageSelection(position);
        }
    }

    @Override @TargetApi(11)
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int itemPosition) {
        if ((fadeHeaderEnabled) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            // The header fades as the next one pushes it out: with a measured height of 48 px and
            // an offset of 12 px the alpha is 1 - 12/48 = 0.75.
            float alpha = 1.0F - (float) itemPosition / header.getMeasuredHeight();
            header.setAlpha(alpha);
        }
    }

    /**
     * Toggles one row in the adapter's selection and keeps the action mode in step: the first
     * selection starts it, an empty selection finishes it, and the title shows the count. Menu
     * item 1 switches between Share and Copy, or is removed, by the mix the adapter reports
     * through getTextCount, getLocationCount and getOtherCount.
     */
    private void toggleMessageSelection(int mPositionShift) {
        chatAdapter.toggleSelectable(mPositionShift, items.get(mPositionShift).getMessageObject().messageId);

        boolean hasCheckedItems = chatAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = startSupportActionMode(new ActionModeCallback());
            // On the first selection a non-text row replaces the Copy item from onCreateActionMode
            // with Share, a location row removes item 1, and a text row keeps Copy.
            if (chatAdapter.getOtherCount() > 0) {
                //Contains also images

                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) == null) {
                    mActionMode.getMenu()
                        .add(Menu.NONE, 1, 1, getResources().getString(R.string.share))
                        .setIcon(R.drawable.ic_ab_share)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else if (chatAdapter.getLocationCount() > 0) {
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
            }
        } else if (hasCheckedItems && mActionMode != null) {
            // Later toggles: mixed kinds and location-only selections have no item 1, a text-only
            // selection gets Copy, and the remaining case, non-text rows without text or location,
            // gets Share.
            if (chatAdapter.getOtherCount() > 0 && chatAdapter.getTextCount() > 0) {
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
            } else if (chatAdapter.getLocationCount() > 0 && chatAdapter.getTextCount() > 0) {
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
            } else if (chatAdapter.getLocationCount() > 0 && chatAdapter.getOtherCount() > 0) {
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
            } else if (chatAdapter.getTextCount() > 0) {
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) == null) {
                    mActionMode.getMenu()
                        .add(Menu.NONE, 1, 1, getResources().getString(R.string.copy))
                        .setIcon(R.drawable.ic_ab_copy)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else if (chatAdapter.getLocationCount() > 0) {

                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
            } else {
                //Contains also images

                if (mActionMode.getMenu().findItem(1) != null) {
                    mActionMode.getMenu().removeItem(1);
                }
                if (mActionMode.getMenu().findItem(1) == null) {
                    mActionMode.getMenu()
                        .add(Menu.NONE, 1, 1, getResources().getString(R.string.share))
                        .setIcon(R.drawable.ic_ab_share)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // The title is the selected count followed by the localized selected word.
            mActionMode.setTitle(String.valueOf(chatAdapter.getSelectedCount()) + " " + getString(
                R.string.selected));
        }
    }

    /**
     * Shows the call item according to the profile's call setting and loads the contact avatar
     * into the profile item's action view; tapping the avatar opens the contact's profile when a
     * network is connected, with request code 10, whose result applies the blocked flag.
     */
    @SuppressLint("InflateParams") @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.chat_menu_profile_photo);
        MenuItem callItem = menu.findItem(R.id.chat_menu_call);
        if (myProfile != null) {
            if (!myProfile.isCallEnabled()) {
                callItem.setVisible(false);
            } else {
                callItem.setVisible(true);
            }
        }

        if (menuItem != null) {
            profileImageView =
                (ImageView) menuItem.getActionView().findViewById(R.id.chat_menu_profile_image);
            avatarLoader.getImageLoader()
                .displayImage(thumbUrl, profileImageView, avatarDisplayOptions);
            profileImageView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    NetworkChecker networkChecker = new NetworkChecker(ChatActivity.this);
                    if (networkChecker.isConnected()) {
                        Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                        intent.putExtra(ProfileActivity.EXTRA_USER_ID, contactId);
                        intent.putExtra(ProfileActivity.EXTRA_USER_POSITION, "0");
                        startActivityForResult(intent, 10);//forUpdate
                    } else {
                        SnackbarUtils.showErrorSnackbar(ChatActivity.this, getString(R.string.no_connection));
                    }
                }
            });
        }
        return true;
    }

    @Override public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * method to launch system camera.
     */
    private void launchCamera() {

        // The photo is written to IMG_ plus the current time in milliseconds, as .jpg, in the
        // app's images folder on external storage; mUri keeps that location because the result for
        // request code 2 reads the photo from it.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
            MediaFolderNames.appName
                + "/"
                + MediaFolderNames.imagesFolder
                + "/IMG_"
                + String.valueOf(Math.abs(System.currentTimeMillis()))
                + ".jpg"));
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        try {
            captureIntent.putExtra("return-data", true);

            startActivityForResult(captureIntent, 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * super runs first; the keyboard is then hidden, the draft is saved under KEY_DIALOG_TEXT plus
     * the contact id for onResume to restore, the receiver is removed through the same
     * register-then-unregister step as onNewIntent, and KEY_LAST_ID_ is overwritten with a marker
     * before finishing.
     */
    @Override public void onBackPressed() {

        super.onBackPressed();
        if (keyboardVisible) {
            InputMethodManager inputManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
        AppHelper.putEncryptedPref(getApplicationContext(), messageField.getText().toString(),
            "KEY_DIALOG_TEXT" + contactId);

        try {
            final IntentFilter chatIntentFilter = new IntentFilter();

            this.registerReceiver(chatReceiver, chatIntentFilter);
            ChatActivity.this.unregisterReceiver(chatReceiver);
            AppHelper.putEncryptedPref(getApplicationContext(), "onBackPressed", "KEY_LAST_ID_");
            ChatActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toolbar actions: home goes back through onBackPressed; call broadcasts "make_call" with the
     * contact id unless the contact is blocked; the attach items open the camera, gallery, video
     * and audio pickers; location opens the place picker under code 15; the document item is
     * consumed without action.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The app icon if clicked go back to the home activity
                onBackPressed();
                return true;
            case R.id.chat_menu_call:
                if (contactUser != null && contactUser.getIsBlocked() == 1) {
                    promptUnblock();
                    break;
                } else {
                    Intent sipintent = new Intent("make_call");
                    Bundle bundle = new Bundle();
                    bundle.putString("callphoneNumber", contactId);
                    sipintent.putExtras(bundle);
                    sendBroadcast(sipintent);
                }
                break;
            case R.id.attach_photo:
                //Camera
                launchCamera();
                return true;
            case R.id.attach_gallery:
                //Gallery
                pickImage();
                return true;
            case R.id.attach_video:
                //Gallery Video
                pickVideo();
                return true;
            case R.id.attach_audio:
                //Gallery Audio
                pickAudio();
                return true;
            case R.id.attach_location:

                try {
                    // The place picker depends on the play services library; when it is missing or
                    // needs repair the exception text is shown in a toast.
                    Intent intentPicker = placePickerBuilder.build(this);
                    startActivityForResult(intentPicker, 15);//forLocation
                } catch (GooglePlayServicesNotAvailableException e) {
                    Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                } catch (GooglePlayServicesRepairableException e) {
                    Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.attach_document:

                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Appends a received location; normal transcript mode scrolls to the new row only when the
     * list is already at its end, and a broadcast without a message object changes nothing.
     */
    void displayLocationMessage(Intent intent) {

        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        MessageObject message = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");

        if (message != null) {

            items.add(new LeftLocationRowItem(message));

            messageIndexMap.put(message.messageId, messageCount);
            messageCount++;
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a received file as a pending row whose text is the localized received string for its
     * type and whose path stays empty until the download finishes. Image, recorder, audio and
     * video get a row; other types, such as document, get no row and no index, so later broadcasts
     * for that id find nothing.
     */
    void receiveFileMessage(MessageObject message, String fileType) {
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        String notificationMessage = "";
        if (fileType.equalsIgnoreCase("image")) {
            notificationMessage =
                ApplicationContext.getContext().getString(R.string.image_received);
        } else if (fileType.equalsIgnoreCase("recorder")) {
            notificationMessage =
                ApplicationContext.getContext().getString(R.string.recording_received);
        } else if (fileType.equalsIgnoreCase("audio")) {
            notificationMessage =
                ApplicationContext.getContext().getString(R.string.audio_received);
        } else if (fileType.equalsIgnoreCase("video")) {
            notificationMessage =
                ApplicationContext.getContext().getString(R.string.video_received);
        } else if (fileType.equalsIgnoreCase("document")) {
            notificationMessage =
                ApplicationContext.getContext().getString(R.string.file_received);
        } else {
            notificationMessage = ApplicationContext.getContext().getString(R.string.file_received);
        }

        // The row starts as CONTACT_DELIVERED with no progress; the date text comes from
        // timeMillis parsed as a long, so a non-numeric value throws here.
        MessageObject fileMessages = new MessageObject(message.userId,
            AppHelper.unescapeSpecialCharsSafe(message.userName), notificationMessage, ""
            //Not file message it is for display not for storing
            , AppHelper.formatDateTime(Long.parseLong(message.timeMillis)), message.fileLink,
            message.messageId, ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal(),
            MessageObject.MessageState.CONTACT_DELIVERED.ordinal(), 0,
            //No Progress yet
            message.fileSize, message.duration, message.seekProgress, message.playPosition, message.messageType,
            message.xmlPacket);
        //File Message Display
        int rowsBefore = items.size();
        if (fileType.equals("image")) {
            items.add(new LeftImageRowItem(fileMessages));
        } else if (fileType.equals("recorder")) {
            items.add(new RecordingRowItem(fileMessages));
        } else if (fileType.equals("audio")) {
            items.add(new LeftAudioRowItem(fileMessages));
        } else if (fileType.equals("video")) {
            items.add(new VideoRowItem(fileMessages));
        }

        // The index is recorded only when a row was added, which keeps messageCount equal to the
        // list size.
        if (items.size() > rowsBefore) {
            messageIndexMap.put(message.messageId, messageCount);
            messageCount++;
        }
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Marks a download done: a received recording becomes paused, ready to play, other rows become
     * completed, and the row takes the downloaded path. An id without an index unboxes null and
     * throws, which the catch turns into a no-op.
     */
    void onFileDownloadFinished(Intent intent) {
        try {
            MessageObject updateReceiver = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
            int messageIndex = messageIndexMap.get(updateReceiver.messageId);
            if (items.get(messageIndex) instanceof RecordingRowItem) {
                items.get(messageIndex)
                    .getMessageObject()
                    .setFileStatus(ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal());
            } else {
                items.get(messageIndex)
                    .getMessageObject()
                    .setFileStatus(ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal());
            }
            items.get(messageIndex)
                .getMessageObject()
                .setPath(updateReceiver.getPath());
            Log.w("message.getPath()", updateReceiver.getPath());
            chatAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * A failed download puts the row back to pending with progress 0.
     */
    void onFileDownloadFailed(Intent intent) {
        try {
            MessageObject updateReceiver = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
            int messageIndex = messageIndexMap.get(updateReceiver.messageId);
            items.get(messageIndex)
                .getMessageObject()
                .setFileStatus(ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal());
            items.get(messageIndex).getMessageObject().setProgress(0);
            chatAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Upload failures carry just the message id as a string; an unknown id returns before touching
     * the list.
     */
    void onFileUploadFailed(Intent intent) {
        String messageID = intent.getStringExtra("BUNDLE_MESSAGE_ID");
        Integer messageIndex = messageIndexMap.get(messageID);
        if (messageIndex == null) {
            return;
        }
        items.get(messageIndex).getMessageObject().setFileStatus(ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal());
        items.get(messageIndex).getMessageObject().setProgress(0);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * A finished upload stores the server link on the row; sent recordings become paused, ready to
     * play, and other rows become completed.
     */
    void onFileUploadFinished(Intent intent) {
        try {
            MessageObject updateReceiver = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
            int messageIndex = messageIndexMap.get(updateReceiver.messageId);

            if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                items.get(messageIndex)
                    .getMessageObject()
                    .setFileStatus(ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal());
            } else {
                items.get(messageIndex)
                    .getMessageObject()
                    .setFileStatus(ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal());
            }
            items.get(messageIndex).getMessageObject().setLink(updateReceiver.getLink());
            chatAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Writes transfer progress into the matching bar of the row's visible view without rebuilding
     * the list. The child index is the row's index minus the first visible row's index, plus one
     * with a header: first visible 10, row 14 and a header give child 5. Rows outside 0 to
     * childCount - 1 are skipped and lookup failures are swallowed.
     */
    void updateImageProgress(Intent intent) {
        try {
            MessageObject updateProgress = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");

            int currentView = 0;
            int firstView = messageIndexMap.get(
                items.get(messageList.getFirstVisiblePosition()).getMessageObject().messageId);

            int messageIndex = messageIndexMap.get(updateProgress.messageId);

            int lastViewIndex = messageList.getListChildCount();

            int calculatedFirstIndex = messageIndex - firstView;
            if (messageList.getHeaderViewsCount() > 0) {
                // shift by one for the header view
                currentView = (calculatedFirstIndex + 1);
            } else {
                currentView = calculatedFirstIndex;
            }
            // The bar id depends on the row class: image and video rows use the app's own progress
            // bar class, recordings and audio a plain ProgressBar.
            if (items.get(messageIndex) instanceof RightChatImageRow) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        AntroidProgressBar antroidProgressBar =
                            (AntroidProgressBar) view.findViewById(R.id.right_chat_image_progress);
                        if (antroidProgressBar != null) {

                            antroidProgressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof LeftImageRowItem) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        AntroidProgressBar antroidProgressBar =
                            (AntroidProgressBar) view.findViewById(R.id.left_chat_image_progress);
                        if (antroidProgressBar != null) {

                            antroidProgressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        ProgressBar progressBar =
                            (ProgressBar) view.findViewById(R.id.right_chat_recorder_progressBar);
                        if (progressBar != null) {

                            progressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof RecordingRowItem) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        ProgressBar progressBar =
                            (ProgressBar) view.findViewById(R.id.left_chat_recorder_progressBar);
                        if (progressBar != null) {

                            progressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof RightChatAudioRow) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        ProgressBar progressBar =
                            (ProgressBar) view.findViewById(R.id.right_chat_audio_progressBar);
                        if (progressBar != null) {

                            progressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof LeftAudioRowItem) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        ProgressBar progressBar =
                            (ProgressBar) view.findViewById(R.id.left_chat_audio_progressBar);
                        if (progressBar != null) {

                            progressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            }
            if (items.get(messageIndex) instanceof RightChatVideoRow) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        AntroidProgressBar antroidProgressBar =
                            (AntroidProgressBar) view.findViewById(R.id.right_chat_Video_progress);
                        if (antroidProgressBar != null) {

                            antroidProgressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            } else if (items.get(messageIndex) instanceof VideoRowItem) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        AntroidProgressBar antroidProgressBar =
                            (AntroidProgressBar) view.findViewById(R.id.left_chat_Video_progress);
                        if (antroidProgressBar != null) {

                            antroidProgressBar.setProgress(updateProgress.progress);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a location message and stores it in the chat and conversation tables.
     */
    void sendLocationMessage(String longitude, String latitude, String place_name,
        String place_address) {
        // set transcript mode
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // initialize random variables that will be used
        String loctaion =
            longitude + "%%" + latitude + "%%" + place_name + "%%" + place_address;

        // Sends a picked location. It is shown and stored as one text, "lon%%lat%%name%%address",
        // for example "10.75%%59.91%%Office%%Main St", while the XMPP message carries the parts
        // separately in a location extension. The id is the current time cut to an int and made
        // positive, raised by one until the index map has no such key.
        int idValue = Math.abs((int) System.currentTimeMillis());
        while (messageIndexMap.containsKey("" + idValue)) {
            idValue++;
        }
        final String randomVar = "" + idValue;
        long date = System.currentTimeMillis();

        // add to the ui adapter
        String current_message_date = AppHelper.formatDateTime(date);
        // The row starts as NOT_SENT with no path or link, as a non-file location message.
        items.add(new RightChatLocationRow(
            new MessageObject(contactId + "@" + serverHost, contactName, loctaion, null

                , current_message_date, null, randomVar,
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(),
                MessageObject.MessageState.NOT_SENT.ordinal(), 0, 0, 0, 0F, 0,
                MessageObject.MessageType.LOCATION.ordinal(), "")));
        messageIndexMap.put(randomVar, messageCount);
        messageCount++;

        Message message = new Message(contactId + "@" + serverHost, Message.Type.chat);
        message.setBody("location");
        message.setPacketID(randomVar);

        // add extension element to the message
        MessageExtension extension = new MessageExtension(MessageExtension.namespaceLOCATION);

        extension.setProfileName(myProfile.getFullName());
        extension.setLongitude(longitude);
        extension.setLatitude(latitude);
        extension.setLocation_name(place_name);
        extension.setLocation_Address(place_address);
        message.addExtension(extension);

        // insert in database
        database.insertChat(contactId, contactName, chatType,
            randomVar, Type.sent.ordinal(), ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString(),
            loctaion, MessageObject.MessageState.NOT_SENT.ordinal(), "", "", "", "", "",
            ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), longitude, latitude,
            message.toXML().toString(), "" + date, "" + date);

        //Add Or Update to Conversation
        Cursor c = database.queryConversationRow(contactId);
        try {

            // The conversation preview becomes the location-sent text; an existing row keeps its
            // column 13 value.
            if (c.moveToNext()) {
                database.updateConversation(c.getLong(0), contactId,
                    contactName, chatType, thumbUrl, serverHost, getString(R.string.location_sent),
                    "" + date, "0", "chat_contact", contactMobile, contactExtra, "",
                    c.getString(13));
            } else {
                // insert in conversation if there isn't a row
                database.insertConversation(contactId, contactName, chatType,
                    thumbUrl, serverHost, getString(R.string.location_sent), "" + date, "0",
                    "chat_contact", contactMobile, contactExtra, "", "0");
            }
        } finally {
            if (c != null) c.close();
        }

        // try to send, wake the connection on failure
        try {
            // Send failures ask the service to wake with ACTION_LAUNCH_WAKE, except while it is
            // already reconnecting; the stored row stays either way.
            Messages_service.sendMessage(message);
        } catch (SocketTimeoutException e) {
            if (!Messages_service.reconnecting) {
                sendBroadcast(new Intent(Messages_service.ACTION_LAUNCH_WAKE));
            }
        } catch (XMPPException e) {

            if (!Messages_service.reconnecting) {
                sendBroadcast(new Intent(Messages_service.ACTION_LAUNCH_WAKE));
            }
        }

        // chat list
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Inserts the sent message in the database and sends it through the messages service.
     */
    void sendTextMessage(String text) {

        // Without a loaded profile or full name nothing is sent and the field keeps its text.
        // Otherwise blank text is dropped, non-blank text is sent, and the field is cleared at the
        // end in both cases.
        if (myProfile == null || myProfile.getFullName() == null) {

            Toast.makeText(getApplicationContext(), "no credential available",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // Resetting lastComposingSent lets the next keystroke send a composing state at once.
        lastComposingSent = 0;
        if (!text.trim().equals("")) {

            // set transcript mode
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

            // initialize random variables that will be used
            int idValue = Math.abs((int) System.currentTimeMillis());
            while (messageIndexMap.containsKey("" + idValue)) {
                idValue++;
            }
            final String randomVar = "" + idValue;
            long date = System.currentTimeMillis();

            // add to the ui adapter
            String current_message_date = AppHelper.formatDateTime(date);
            // The displayed and stored text is the escaped input with emoji keys turned into img
            // tags through convertEmojiToHtml, while the XMPP body carries the raw text as typed.
            String parsedText = AppHelper.escapeSpecialChars(text);
            parsedText = convertEmojiToHtml(parsedText);
            Message message = new Message(contactId + "@" + serverHost, Message.Type.chat);
            message.setBody(text);
            message.setPacketID(randomVar);

            // add extension element to the message
            MessageExtension extension = new MessageExtension(MessageExtension.namespaceTEXT);

            extension.setProfileName(myProfile.getFullName());
            message.addExtension(extension);

            // The raw text goes in the fourth argument, the slot that file messages use for the
            // path; the html text is the displayed message, and the XML of the packet is kept with
            // it.
            MessageObject mo =
                new MessageObject(contactId + "@" + serverHost, contactName, parsedText/*html*/,
                    text,
                    current_message_date, null, randomVar, ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(),
                    MessageObject.MessageState.NOT_SENT.ordinal(), 0, 0, 0, 0F, 0,
                    MessageObject.MessageType.TEXT.ordinal(), message.toXML().toString());

            items.add(new RightChatTextRow(mo));
            messageIndexMap.put(randomVar, messageCount);
            messageCount++;

            // insert in database
            database.insertChat(contactId, contactName, chatType,
                randomVar, Type.sent.ordinal(), ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.toString(),
                parsedText, MessageObject.MessageState.NOT_SENT.ordinal(), "", "", "", "", "",
                ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(), "0.0", "0.0",
                message.toXML().toString(), "" + date, "" + date);

            //Add Or Update to Conversation
            Cursor c = database.queryConversationRow(contactId);
            try {

                if (c.moveToNext()) {
                    // The conversation preview is the html form of the text; an existing row keeps
                    // its column 13 value.
                    database.updateConversation(c.getLong(0), contactId,
                        contactName, chatType, thumbUrl, serverHost, parsedText, "" + date, "0",
                        "chat_contact", contactMobile, contactExtra, "", c.getString(13));
                } else {
                    // insert in conversation if there isn't a row
                    database.insertConversation(contactId, contactName, chatType, thumbUrl,
                        serverHost, parsedText, "" + date, "0", "chat_contact", contactMobile,
                        contactExtra, "", "0");
                }
            } finally {
                if (c != null) c.close();
            }
            // try to send, wake the connection on failure
            try {
                Messages_service.sendMessage(message);
            } catch (SocketTimeoutException e) {

                if (!Messages_service.reconnecting) {
                    Log.e("chat text", "MY_ACTION_LAUNCH");
                    sendBroadcast(new Intent(Messages_service.ACTION_LAUNCH_WAKE));
                }
            } catch (XMPPException e) {
                Log.e("chat text", "MY_ACTION_LAUNCH");
                if (!Messages_service.reconnecting) {
                    sendBroadcast(new Intent(Messages_service.ACTION_LAUNCH_WAKE));
                }
            }

            // chat list
            chatAdapter.notifyDataSetChanged();
        }
        messageField.setText("");
    }

    void clearMessageField() {
        messageField.setText("");
    }

    /**
     * Adds a finished recording as a sent row in FILE_STARTING, stores it, sets the conversation
     * preview to the recording text and starts the upload through MediaUtils.uploadFile. The
     * stored file name is the path from its last slash on, so "/x/rec/123.mp3" gives "/123.mp3".
     */
    void sendRecording(MessageObject messageObject) {
        //set initial status to preparing while recording
        messageObject.setFileStatus(ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal());
        items.add(new RightChatRecordingRow(messageObject,
            myProfile.getImage() != null ? myProfile.getImage().toString() : "0"));
        messageIndexMap.put(messageObject.messageId, messageCount);
        messageCount++;
        long date = System.currentTimeMillis();
        // insert in database
        database.insertChat(contactId, contactName, chatType, messageObject.messageId, Type.sent.ordinal()
            , ChatBaseAdapter.RowType.RIGHT_CHAT_RECORD.toString(), getString(R.string.recording),
            MessageObject.MessageState.NOT_SENT.ordinal(),
            messageObject.getPath().substring(messageObject.getPath().lastIndexOf("/")),
            "" + messageObject.getFileSize(), messageObject.getPath(), messageObject.getPath(),
            "" + messageObject.getDuration(), ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal(),
            "0.0", "0.0", "XML Packet", "" + date, "" + date);

        //Add Or Update to Conversation
        Cursor c = database.queryConversationRow(contactId);
        try {

            if (c.moveToNext()) {
                database.updateConversation(c.getLong(0), contactId,
                    contactName, chatType, thumbUrl, serverHost, getString(R.string.recording),
                    "" + date, "0", "chat_contact", contactMobile, contactExtra, "",
                    c.getString(13));
            } else {
                // insert in conversation if there isn't a row
                database.insertConversation(contactId, contactName, chatType, thumbUrl,
                    serverHost, getString(R.string.recording), "" + date, "0", "chat_contact",
                    contactMobile, contactExtra, "", "0");
            }
        } finally {
            if (c != null) c.close();
        }

        MediaUtils.uploadFile(messageObject, new FileDownloadTask(), "recorder",
            ApplicationContext.getContext());
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Applies one state to every id in the chat_id_array extra, finding each row through
     * messageIndexMap. An id without an index throws on unboxing, the catch ends the loop there,
     * and the ids after it keep their old state; the list is refreshed after the loop completes.
     */
    private void updateDeliveryStatus(Intent intent, MessageObject.MessageState messageState) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bundle.getString("BUNDLE_STATE_MESSAGE_ID_");
                List<String> chat_id_Array = new ArrayList<String>();
                chat_id_Array = bundle.getStringArrayList("chat_id_array");
                Logger.debug("receiverChatStatusUpdate:: receiverChatStatusUpdate " + chat_id_Array.size());

                for (int x = 0; x < chat_id_Array.size(); x++) {
                    Logger.debug("chatMap.get(arrayChatID.get(x)):: position " + messageIndexMap.get(chat_id_Array.get(x)));
                    items.get(
                        messageIndexMap.get(chat_id_Array.get(x))).getMessageObject().setState(
                        MessageObject.stateOf(messageState.ordinal()));
                }
                chatAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Appends a received recording row; a missing message object throws inside the try and the
     * broadcast is ignored.
     */
    private void onRecordReceived(Intent intent) {

        try {
            MessageObject message = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
            items.add(new RecordingRowItem(message));
            messageIndexMap.put(message.messageId, messageCount);
            messageCount++;
            chatAdapter.notifyDataSetChanged();
        } catch (Exception exc) {
        }
    }

    /**
     * Moves the seek bar of a visible recording row and rewrites its time text, with the same
     * child-index arithmetic as updateImageProgress. The time is the full duration unless the
     * audio manager holds this message, in which case it is the play position; it is shown as
     * value / 60 and value % 60, so 125 becomes 02:05.
     */
    void updateRecordSeekBar(Intent intent) {
        try {
            MessageObject message = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
            int currentView = 0;
            int firstView = messageIndexMap.get(
                items.get(messageList.getFirstVisiblePosition()).getMessageObject().messageId);

            int messageIndex = messageIndexMap.get(message.messageId);

            int lastViewIndex = messageList.getListChildCount();

            int calculatedFirstIndex = messageIndex - firstView;
            if (messageList.getHeaderViewsCount() > 0) {
                // shift by one for the header view
                currentView = (calculatedFirstIndex + 1);
            } else {
                currentView = calculatedFirstIndex;
            }

            if (items.get(messageIndex) instanceof RightChatRecordingRow
                || items.get(messageIndex) instanceof RecordingRowItem) {
                if (lastViewIndex > currentView && currentView >= 0) {
                    View view = messageList.getListChildAt(currentView);
                    if (view != null) {
                        SeekBar seekbar = null;
                        if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                            seekbar =
                                (SeekBar) view.findViewById(R.id.right_chat_recorder_seekBar);
                        } else {
                            seekbar =
                                (SeekBar) view.findViewById(R.id.left_chat_recorder_seekBar);
                        }
                        if (seekbar != null) {
                            seekbar.setProgress((int) message.seekProgress);
                        }
                        String hmsTimeFormatter;
                        int totalMinutes = 0;
                        if (!AudioMessageManager.instance.isCurrentMessage(message)) {
                            totalMinutes = message.duration;
                        } else {
                            totalMinutes = message.playPosition;
                        }

                        hmsTimeFormatter = String.format("%02d:%02d", totalMinutes / 60,
                            (totalMinutes % 60));
                        // The duration text is written when lastDurationText is null or differs
                        // from the new text.
                        if (lastDurationText == null || (lastDurationText != null && !lastDurationText.equals(
                            hmsTimeFormatter))) {

                            TextView durationText = null;
                            if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                                durationText =
                                    (TextView) view.findViewById(R.id.right_recorder_duration);
                            } else {
                                durationText =
                                    (TextView) view.findViewById(R.id.left_recorder_duration);
                            }
                            if (durationText != null) {
                                durationText.setText(hmsTimeFormatter);
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Refreshes a visible recording row after playback changes: when the file exists the row
     * becomes playing if the audio manager holds it unpaused, otherwise paused; the seek bar and
     * time text are set as in updateRecordSeekBar, the play icon returns when seek progress is 0,
     * and the list is refreshed. This method has no catch of its own.
     */
    public synchronized void resetRecordPlayback(Intent intent) {

        MessageObject message = intent.getParcelableExtra("BUNDLE_MESSAGE_OBJECT");
        int currentView = 0;
        int firstView = messageIndexMap.get(
            items.get(messageList.getFirstVisiblePosition()).getMessageObject().messageId);

        int messageIndex = messageIndexMap.get(message.messageId);

        int lastViewIndex = messageList.getListChildCount();

        int calculatedFirstIndex = messageIndex - firstView;
        if (messageList.getHeaderViewsCount() > 0) {
            // shift by one for the header view
            currentView = calculatedFirstIndex + 1;
        } else {
            currentView = calculatedFirstIndex;
        }

        if (items.get(messageIndex) instanceof RightChatRecordingRow
            || items.get(messageIndex) instanceof RecordingRowItem) {
            if (lastViewIndex > currentView && currentView >= 0) {
                View view = messageList.getListChildAt(currentView);

                if (view != null) {
                    SeekBar seekbar = null;
                    ImageButton button = null;
                    if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                        seekbar = (SeekBar) view.findViewById(R.id.right_chat_recorder_seekBar);
                    } else {
                        seekbar = (SeekBar) view.findViewById(R.id.left_chat_recorder_seekBar);
                    }
                    File file = new File(message.path);
                    if (file.exists()) {

                        boolean currentMessage =
                            AudioMessageManager.instance.isCurrentMessage(message);
                        if (currentMessage && !AudioMessageManager.instance.isPaused()) {
                            // The status is written on the row's own MessageObject, so the adapter
                            // refresh at the end draws the new state.
                            items.get(messageIndex).getMessageObject().fileStatus =
                                ChatBaseAdapter.FileStatus.FILE_PLAYING.ordinal();
                        } else {
                            items.get(messageIndex).getMessageObject().fileStatus =
                                ChatBaseAdapter.FileStatus.FILE_PAUSED.ordinal();
                        }

                        if (seekbar != null) {

                            seekbar.setProgress((int) message.seekProgress);
                        }
                    } else {
                        int fileStatus = message.fileStatus;
                    }
                    if (seekbar != null) {

                        seekbar.setProgress((int) message.seekProgress);
                    }
                    String hmsTimeFormatter;
                    int totalMinutes = 0;
                    if (!AudioMessageManager.instance.isCurrentMessage(message)) {
                        totalMinutes = message.duration;
                    } else {
                        totalMinutes = message.playPosition;
                    }

                    hmsTimeFormatter = String.format("%02d:%02d", totalMinutes / 60,
                        (totalMinutes % 60));
                    if (lastDurationText == null || (lastDurationText != null && !lastDurationText.equals(
                        hmsTimeFormatter))) {

                        TextView durationText;
                        if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                            durationText =
                                (TextView) view.findViewById(R.id.right_recorder_duration);
                        } else {
                            durationText =
                                (TextView) view.findViewById(R.id.left_recorder_duration);
                        }
                        if (durationText != null) {
                            durationText.setText(hmsTimeFormatter);
                        }
                    }
                    // Progress 0 means playback is at the start, so the button is shown with the
                    // play icon.
                    if (message.seekProgress == 0f) {

                        if (items.get(messageIndex) instanceof RightChatRecordingRow) {
                            button =
                                (ImageButton) view.findViewById(R.id.right_chat_recorder_button);
                        } else {
                            button = (ImageButton) view.findViewById(R.id.left_chat_recorder_button);
                        }
                        if (button != null) {
                            button.setImageResource(R.drawable.ic_media_play);
                        }
                    }

                    chatAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Appends a received text: escaped characters are restored, newlines become <br/> and emoji
     * keys become img tags, so "a\nb" is shown as a<br/>b; the date text comes from timeMillis
     * parsed as a long.
     */
    void displayChatMessage(MessageObject messageReceiver) {
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        String unescapedHtmlMessage =
            AppHelper.unescapeSpecialCharsSafe(messageReceiver.message).replace("\n", "<br/>");
        unescapedHtmlMessage = convertEmojiToHtml(unescapedHtmlMessage);

        items.add(new LeftTextRowItem(new MessageObject(messageReceiver.userId,
            AppHelper.unescapeSpecialCharsSafe(messageReceiver.userName), unescapedHtmlMessage,
            null, AppHelper.formatDateTime(
            Long.parseLong(messageReceiver.timeMillis)), null,
            messageReceiver.messageId, ChatBaseAdapter.FileStatus.NOT_FILE.ordinal(),
            MessageObject.MessageState.CONTACT_DELIVERED.ordinal(), 0, messageReceiver.fileSize,
            messageReceiver.duration, messageReceiver.seekProgress, messageReceiver.playPosition,
            MessageObject.MessageType.TEXT.ordinal(), messageReceiver.getXmlPacket())));

        messageIndexMap.put(messageReceiver.messageId, messageCount);
        messageCount++;
        chatAdapter.notifyDataSetChanged();
        Logger.logErrorIfEnabled("!!!!! CHAT DISPLAYED !!!!");
    }

    /**
     * Deletes the selected messages from the database, their cached image file and the list, then
     * rebuilds the index and sets the conversation preview to the last remaining message. The
     * entries of selectedKeys are removed while they are read, leaving the caller's map empty.
     */
    void deleteMessages(HashMap<String, Integer> selectedKeys) {

        Iterator<Map.Entry<String, Integer>> iterator = selectedKeys.entrySet().iterator();
        //To sort From higher to lower
        Map<Integer, String> map = new HashMap<Integer, String>();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> mapElement = iterator.next();

            //Use values as keys and vice versa
            map.put(messageIndexMap.get(mapElement.getKey()), mapElement.getKey());
            // Removing through the iterator lets the map shrink during the loop without a
            // ConcurrentModificationException.
            iterator.remove(); // avoids a ConcurrentModificationException
        }

        // Get a set of the entries
        Set set = new TreeMap(map).descendingMap().entrySet();
        // Get an iterator
        Iterator i = set.iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
            //Delete from database
            database.deleteChatByMessageId((String) entry.getValue());
            //Delete from Local files
            if (items.get((int) entry.getKey()) instanceof RightChatImageRow
                || items.get((int) entry.getKey()) instanceof LeftImageRowItem) {
                // For image rows the app-private file named by the message id is removed through
                // the activity's deleteFile.
                deleteFile(items.get((int) entry.getKey()).getMessageObject().messageId);
            }
            //Remove from list
            items.remove((int) entry.getKey());
        }
        chatAdapter.notifyDataSetChanged();
        //Reset Index after Deletion
        messageIndexMap.clear();
        messageIndexMap = null;
        messageCount = 0;
        messageIndexMap = new HashMap<String, Integer>();
        for (int x = 0; x < items.size(); x++) {
            messageIndexMap.put(items.get(x).getMessageObject().messageId, x);
            messageCount++;
        }
        String message;
        if (items.size() > 0) {

            message = items.get(items.size() - 1).getMessageObject().message;
        } else {
            message = "";
        }
        // An empty list leaves "" as the preview; the row is rewritten with its own columns except
        // the message, column 8 as "0", the mobile number and the extra value.
        Cursor c = database.queryConversationCursor(contactId);
        try {

            if (c.moveToNext()) {
                database.updateConversation(c.getLong(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getString(5), message, c.getString(7), "0",
                    c.getString(9), contactMobile, contactExtra, c.getString(12), c.getString(13));
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Copies the selected messages to the clipboard in list order, by ascending index through a
     * TreeMap, each as the body of its stored XML followed by a newline. The clipboard classes
     * differ before and from API 11, hence the two branches.
     */
    @SuppressLint("NewApi") void copySelectedMessages(HashMap<String, Integer> selectedKeys) {

        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Integer>> iterator = selectedKeys.entrySet().iterator();
        // sort by list position
        Map<Integer, String> map = new HashMap<Integer, String>();
        String messageText;
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> mapElement = iterator.next();

            //Use values as keys and vice versa
            map.put(messageIndexMap.get(mapElement.getKey()), mapElement.getKey());
            iterator.remove(); // avoids a ConcurrentModificationException
        }

        // Get a set of the entries
        Set set = new TreeMap(map).entrySet();
        // Get an iterator
        Iterator i = set.iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
            messageText = getBody(
                chatAdapter.getChatItem((int) entry.getKey()).getMessageObject().getXmlPacket());
            stringBuilder.append(messageText + "\n");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setText(stringBuilder);
        } else {
            android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("label",

                stringBuilder);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Collects the selected message objects and opens ForwardActivity with them sorted by their
     * date text, compared as case-insensitive strings rather than as times. A pending, starting or
     * in-progress file stops the collection and shows a toast instead of forwarding.
     */
    void forwardSelectedMessages(HashMap<String, Integer> selectedKeys) {

        StringUtils.parseName(contactId);
        StringBuilder stringBuilder = new StringBuilder();

        ArrayList<MessageObject> messages = new ArrayList<MessageObject>();
        Iterator<Map.Entry<String, Integer>> iterator = selectedKeys.entrySet().iterator();
        String message;
        String forwardText;
        boolean allowForward = true;
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> mapElement = iterator.next();

            if (chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey()))
                .getMessageObject().fileStatus
                == ChatBaseAdapter.FileStatus.FILE_PENDING.ordinal()
                || chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey()))
                .getMessageObject().fileStatus
                == ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal()
                || chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey()))
                .getMessageObject().fileStatus
                == ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS.ordinal()) {

                allowForward = false;
                break;
            }
            messages.add(chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey()))
                .getMessageObject());

            message =
                chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey())).getMessageObject()
                    .getMessage();
            forwardText =
                chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey())).getMessageObject()
                    .getLink();
            stringBuilder.append(message + "\n");
            stringBuilder.append(forwardText + "\n");
            iterator.remove(); // avoids a ConcurrentModificationException
        }
        ///Sorting Arraylists
        Collections.sort(messages, new Comparator<MessageObject>() {
            public int compare(MessageObject s1, MessageObject s2) {
                int comp = s1.getDate().compareToIgnoreCase(s2.getDate());

                return comp;
            }
        });

        if (allowForward) {
            startActivity(new Intent(ChatActivity.this, ForwardActivity.class).putExtra(
                ForwardActivity.FORWARDS_ITEMS_KEY, messages));
        } else {
            Toast.makeText(getApplicationContext(),
                getString(R.string.forward_cannot_be_done), Toast.LENGTH_SHORT).show();
        }

    }

    void shareSelectedFiles(HashMap<String, Integer> selectedKeys) {

        ArrayList<Uri> files = new ArrayList<>();
        Uri uri;
        Iterator<Map.Entry<String, Integer>> iterator = selectedKeys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> mapElement = iterator.next();
            String pathFile =
                chatAdapter.getChatItem(messageIndexMap.get(mapElement.getKey())).getMessageObject()
                    .getPath();
            uri = Uri.fromFile(new File(pathFile));
            files.add(uri);
            iterator.remove(); // avoids a ConcurrentModificationException
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Returns the text of the first body element found by a namespace-aware pull parser:
     * "<message><body>hi</body></message>" gives "hi". A parse or read error returns an empty
     * string.
     */
    public static String getBody(String document) {
        // returns the document itself when it has no body tag
        String message = document;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = parserFactory.newPullParser();
            xmlPullParser.setInput(new StringReader(document));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    System.out.println("Start tag " + xmlPullParser.getName());

                    if (xmlPullParser.getName().equals("body")) {
                        message = xmlPullParser.nextText();
                        break;
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            message = "";
        } catch (IOException e) {
            e.printStackTrace();
            message = "";
        }
        return message;
    }

    /**
     * Shows the recording clock: 75500 ms gives 75 s, shown as 01:15. It writes only while
     * lastDurationText is null and the text view exists.
     */
    void updateRecordingTime(Long recordedTimeMillis) {

        Long timeSS = (recordedTimeMillis / 1000) % 60;//seconds
        Long timeMM = (recordedTimeMillis / 1000) / 60;//minutes
        String hmsTimeFormatter = String.format("%02d:%02d", timeMM, timeSS);
        if (lastDurationText == null && recordingTimeText != null) {
            recordingTimeText.setText(hmsTimeFormatter);
        }
    }

    /**
     * A function that detects a keyboard show and hide and manipulates the
     * footer changes.
     */
    private void watchKeyboardLayout(final View rootView) {

        // Infers the soft keyboard from layout passes: heightDiff is the root view height minus
        // the visible frame's bottom plus twice its top. Example: root 1920, top 72 and bottom
        // 1100 give 1920 - 1244 = 676, above 100, so the keyboard counts as visible and the footer
        // takes 676 px. A fall of more than 50 px since the last pass closes the popup.
        rootView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // get the height of the phone (only visible part)
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int heightDiff = (rootView.getRootView().getHeight() - (r.bottom + 2 * r.top));
                    // check if keyboard is visible, and give it to the popup
                    if (lastKeyboardHeight - heightDiff > 50) {
                        emoticonsPopup.dismiss();
                    }
                    lastKeyboardHeight = heightDiff;
                    if (heightDiff > 100) {

                        keyboardVisible = true;
                        resizeEmoticonsFooter(heightDiff);
                    } else {
                        // The smiley icon is restored when the popup is not open; an open popup
                        // keeps the icon set when it was opened.
                        if (!emoticonsPopup.isShowing()) {
                            emoticonsButton.setImageResource(R.drawable.ic_msg_panel_smiles);
                        }
                        keyboardVisible = false;
                    }
                }
            });
    }

    /**
     * Resizes the emoticons footer to the keyboard height.
     */
    private void resizeEmoticonsFooter(int height) {
        // Heights of 100 px or less are ignored, keeping the last value; the new height becomes
        // the popup height the next time it opens.
        if (height > 100) {
            keyboardHeight = height;

            android.widget.LinearLayout.LayoutParams params;
            params =
                new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsFooter.setLayoutParams(params);
        }
    }

    /**
     * Setup emoticons keyboard.
     */
    private void setupEmoticons() {
        // setup the pager and tabs for the popup keyboard
        emoticonsPager = (ViewPager) emoticonsView.findViewById(R.id.emoticons_pager);
        // Builds the emoticon pager and tabs inside emoticonsView and wraps them in a
        // non-focusable PopupWindow of the current keyboard height, which leaves input focus with
        // the message field. The delete button sends a KEYCODE_DEL key-down event, action 0, to
        // the field, removing the character before the cursor. Closing the popup hides the footer.
        emoticonsPager.setOffscreenPageLimit(1);
        EmoticonsPagerAdapter emoticonsAdapter = new EmoticonsPagerAdapter(this, this);
        emoticonsPager.setAdapter(emoticonsAdapter);
        tabLayout = (SlidingTabLayout) emoticonsView.findViewById(R.id.emoticons_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });
        //to put Custom image icon
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);
        tabLayout.setViewPager(emoticonsPager);
        // make sure that there is always focus on the page
        emoticonsPager.setCurrentItem(0);

        // create the emoticons popup
        emoticonsPopup = new PopupWindow(emoticonsView,
            LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        //Delete Button
        ImageView deleteButtoImageView =
            (ImageView) emoticonsView.findViewById(R.id.back);
        deleteButtoImageView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.KEYCODE_ENDCALL);
                messageField.dispatchKeyEvent(event);
            }
        });

        emoticonsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                emoticonsFooter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Add emoticons to edittext when clicking an emoticon.
     */
    @Override
    public void onEmoticonClicked(final int emojiId, final String emojiName) {
        // Records the emoji as recently used, updating the stored time when a row exists or
        // inserting one, then inserts its image span at the cursor and moves the cursor one
        // position forward.
        new Handler().post(new Runnable() {
            @Override public void run() {
                Cursor c = ChatDatabase.database.rawQuery("SELECT * "
                    + "FROM tbl_recent_emoji"
                    + " WHERE emoji_id"
                    + " = '"
                    + emojiId
                    + "'", null);
                try {
                    if (c.moveToNext()) {
                        database.updateRecentEmoji(c.getLong(0), emojiId, emojiName,
                            "" + System.currentTimeMillis());
                    } else {
                        // insert in recent emojis if there isn't a row

                        database.insertRecentEmoji(emojiId, emojiName,
                            "" + System.currentTimeMillis());
                    }
                } finally {
                    if (c != null) c.close();
                }
                int cursor = messageField.getSelectionStart();
                Spannable emojiString =
                    EditText_getSmiledText(getApplicationContext(), emojiName);
                messageField.setText(messageField.getText().insert(cursor, emojiString));
                messageField.setSelection(cursor + 1);
            }
        });
    }

    /**
     * Replaces emoji codes with image spans.
     */
    public Spannable EditText_getSmiledText(Context context, String encodedText) {
        // Scans the text and, at each position, tries the emoji keys in the map's iteration order;
        // the first key that matches there is covered by an ImageSpan of its drawable, 28 dp
        // square rounded to pixels, so density 3 gives 84.5 cut to 84 px, and the scan continues
        // after the key.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(encodedText);
        for (int i = 0; i < spannableStringBuilder.length(); i++) {
            for (Map.Entry<String, Integer> entry : EmojiUtil.emojiToDrawable.entrySet()) {
                int count = entry.getKey().length();
                if (i + count <= spannableStringBuilder.length()) {
                    String found = spannableStringBuilder.subSequence(i, i + count)
                        .toString();
                    if (found.equals(entry.getKey())) {
                        final int size = (int) ((28 * context.getResources()
                            .getDisplayMetrics().density) + 0.5f);
                        Bitmap myBitmap = BitmapFactory.decodeResource(context.getResources(),
                            entry.getValue());
                        BitmapDrawable myDrawable = new BitmapDrawable(getResources(), myBitmap);
                        myDrawable.setBounds(0, 0, size, size);
                        spannableStringBuilder.setSpan(new ImageSpan(myDrawable),
                            i, i + count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i += count - 1;
                        break;
                    }
                }
            }
        }

        return spannableStringBuilder;
    }

    /**
     * Convert emojis to image tags
     */
    public String convertEmojiToHtml(String text) {
        // Same scan as EditText_getSmiledText, but produces html: a matched key becomes <img
        // src="..."/> holding its drawable id and other characters are copied. For a key K mapped
        // to 7, "aKb" becomes a<img src="7"/>b.
        StringBuilder spannableStringBuilder = new StringBuilder();
        boolean found;
        for (int i = 0; i < text.length(); i++) {
            found = false;
            for (Map.Entry<String, Integer> entry : EmojiUtil.emojiToDrawable.entrySet()) {
                int count = entry.getKey().length();
                if (i + count <= text.length()) {
                    String found2 = text.subSequence(i, i + count).toString();
                    if (found2.equals(entry.getKey())) {

                        spannableStringBuilder.append("<img src=\"" + entry.getValue() + "\"/>");
                        i += count - 1;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                spannableStringBuilder.append(text.charAt(i));
            }
        }
        return spannableStringBuilder.toString();
    }

    public static void setChatInForeground(boolean chatInForeground) {
        ChatActivity.chatInForeground = chatInForeground;
    }

    /**
     * The send button shows while the field has text; the microphone button takes its place
     * otherwise.
     */
    private void updateSendButton() {
        if (messageField.length() > 0) {
            sendButton.setVisibility(View.VISIBLE);
            audioSendButton.setVisibility(View.INVISIBLE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            audioSendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the typing chat state to the contact
     */
    long typingTimeout = 3000;
    /**
     * Typing state: lastTypingTime is the last keystroke, typingTimeout the 3000 ms quiet period
     * before a paused state, and typingPaused keeps the same pause from being sent twice.
     */
    long lastTypingTime = 0;
    Handler typingHandler = new Handler();
    boolean typingPaused = false;

    /**
     * Sends composing at most once per 5000 ms while the field has text and schedules a pause
     * check; an empty field sends paused at once. Example: keys at 0 and 2000 ms send composing at
     * 0; the check at 3000 sees 3000 is not above 4500 and does nothing, the check at 5000 sends
     * paused. Send failures are ignored.
     */
    void sendChatState() {
        if (Messages_service.xmppConnection == null) return;
        try {
            if (messageField.length() > 0) {
                if (lastComposingSent < System.currentTimeMillis() - 5000) {
                    Log.e("ChatStateExtension", "ChatState.composing");
                    lastComposingSent = System.currentTimeMillis();
                    Message message = new Message(contactId + "@" + serverHost, Message.Type.chat);
                    message.setPacketID("ChatState");
                    message.addExtension(new ChatStateExtension(ChatState.composing));
                    Messages_service.sendMessage(message);
                    typingPaused = false;
                }
                lastTypingTime = System.currentTimeMillis();
                typingHandler.postDelayed(typingPausedRunnable, typingTimeout);
            } else {
                Log.e("ChatStateExtension", "ChatState.paused");
                Message message = new Message(contactId + "@" + serverHost, Message.Type.chat);
                message.setPacketID("ChatState");
                message.addExtension(new ChatStateExtension(ChatState.paused));
                Messages_service.sendMessage(message);
            }
        } catch (SocketTimeoutException | XMPPException e) {
        }
    }

    private Runnable typingPausedRunnable = new Runnable() {
        public void run() {
            // A check sends paused only when no keystroke came in the last typingTimeout - 500 ms,
            // that is 2500 ms.
            if ((System.currentTimeMillis() > (lastTypingTime + typingTimeout - 500))) {
                if (!typingPaused) {
                    typingPaused = true;
                    Log.e("ChatStateExtension", "ChatState.paused");
                    Message message = new Message(contactId + "@" + serverHost, Message.Type.chat);
                    message.setPacketID("ChatState");
                    message.addExtension(new ChatStateExtension(ChatState.paused));
                    try {
                        Messages_service.sendMessage(message);
                    } catch (SocketTimeoutException | XMPPException e) {
                    }
                }
            }
        }
    };

    /**
     * Alternates the shimmer on the slide hint: a running shimmer is cancelled, otherwise a new
     * one starts; animateRecordPanel calls this on both opening and closing.
     */
    public void toggleShimmer() {
        if (shimmer != null && shimmer.isAnimating()) {
            shimmer.cancel();
        } else {
            shimmer = new Shimmer();
            shimmer.start(recordingSlideText);
        }
    }

    /**
     * Slides the record panel in while recording and out when recording stops.
     */
    @SuppressLint("NewApi")
    private void animateRecordPanel() {
        // Opening resets the clock to 00:00, clears lastDurationText and slides the panel from the
        // right screen edge to x = 0 over 300 ms; closing slides it back out and hides it when the
        // animation ends. Before API 12 the panel is shown or hidden without animation.
        toggleShimmer();
        if (recording) {
            recordPanel.setVisibility(View.VISIBLE);
            recordingTimeText.setText("00:00");
            lastDurationText = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                recordPanel.setX(MediaUtils.displaySize.x);
                recordPanel.animate().setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationEnd(Animator animator) {
                            recordPanel.setX(0.0F);
                        }

                        @Override public void onAnimationCancel(Animator animator) {
                        }

                        @Override public void onAnimationRepeat(Animator animator) {
                        }

                        @Override public void onAnimationStart(Animator animator) {
                        }
                    }).setDuration(300L).translationX(0.0F).start();
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            recordPanel.animate().setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationEnd(Animator animator) {
                        recordPanel.setVisibility(View.GONE);
                    }

                    @Override public void onAnimationCancel(Animator animator) {
                    }

                    @Override public void onAnimationRepeat(Animator animator) {
                    }

                    @Override public void onAnimationStart(Animator animator) {
                    }
                }).setDuration(300L).translationX(MediaUtils.displaySize.x).start();
        } else {
            recordPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Action mode for selected chat messages.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        /**
         * Builds the fixed menu: id 0 delete, id 1 copy, id 2 forward; toggleMessageSelection
         * later swaps or removes item 1.
         */
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            menu.add(Menu.NONE, 0, 0, getResources().getString(R.string.delete))
                .setIcon(R.drawable.ic_ab_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.copy))
                .setIcon(R.drawable.ic_ab_copy)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.forward))
                .setIcon(R.drawable.ic_ab_forward)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        // actions to be performed when an item is selected
        @Override public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // The selected keys are read before mode.finish(), whose onDestroyActionMode clears
            // the adapter's selection; the posted copy, share and forward work runs after finish
            // returns. Item 1 copies or shares depending on its current title.
            final HashMap<String, Integer> selectedItems = chatAdapter.getSelectedKeys();
            switch (item.getItemId()) {
                case 0:
                    // delete the items
                    confirmDeleteChats(ChatActivity.this, mode);
                    return true;

                case 1:
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            if (item.getTitle().equals(getString(R.string.copy))) {
                                copySelectedMessages(selectedItems);
                            } else {
                                shareSelectedFiles(selectedItems);
                            }
                        }
                    });

                    // Finishing right away closes selection mode while the posted work is still
                    // waiting.
                    mode.finish();
                    return true;

                case 2:
                    // forward the items
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            forwardSelectedMessages(selectedItems);
                        }
                    });

                    mode.finish();
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            // remove all selected items when the action mode is destroyed
            chatAdapter.clearSelection();
            mActionMode = null;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as built.
            return false;
        }
    }

    // launch the image picker
    void pickImage() {
        // Request code 1; the picker returns the chosen paths under images_selected.
        Intent i = new Intent(getApplicationContext(), ImagePickerActivity.class);
        startActivityForResult(i, 1);//forImages
    }

    // launch the video picker
    void pickVideo() {
        // Request code 3; the chosen video's URI is turned into a path in onActivityResult.
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.chatvideo)), 3);//forVideos
    }

    // launch the audio picker
    void pickAudio() {
        // Request code 4, picking from the external audio collection.
        Intent intent =
            new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 4);//forAudios
    }

    /**
     * Dispatches results by request code: 1 gallery images, 2 camera photo, 3 video and 4 audio
     * become SendFilesTask runs; 6 and 15 send a location; 9 updates the contact name after a
     * contact insert; 10 applies the blocked flag from the profile screen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fetching the list of files items
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            // images_selected holds file paths as strings, each wrapped as an
                            // image FileProperties.
                            ArrayList<String> mArrayUri =
                                (ArrayList<String>) data.getSerializableExtra(
                                    "images_selected");
                            ArrayList<FileProperties> filePropertiesArrayList =
                                new ArrayList<FileProperties>();
                            for (String image : mArrayUri) {
                                filePropertiesArrayList.add(new FileProperties(image, "image"));
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                new SendFilesTask(filePropertiesArrayList).execute();
                            } else {
                                new SendFilesTask(filePropertiesArrayList).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                }
                break;
            case 2:
                // The photo path comes from mUri, set by launchCamera, not from the result intent.
                if (resultCode == RESULT_OK && mUri != null) {
                    MediaUtils.postToMainThread(new Runnable() {
                        @Override public void run() {

                            Uri file = Uri.fromFile(new File(mUri.getPath().toString()));
                            ArrayList<FileProperties> filePropertiesArrayList =
                                new ArrayList<FileProperties>();
                            filePropertiesArrayList.add(new FileProperties(file.getPath(),
                                "image"));
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                new SendFilesTask(filePropertiesArrayList).execute();
                            } else {
                                new SendFilesTask(filePropertiesArrayList).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            ArrayList<FileProperties> filePropertiesArrayList =
                                new ArrayList<FileProperties>();
                            // MediaUtils resolves the picked content URI to a file path before the
                            // file is queued.
                            filePropertiesArrayList.add(new FileProperties(MediaUtils.getFilePathFromUri(
                                data.getData()), "video"));

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                new SendFilesTask(filePropertiesArrayList).execute();
                            } else {
                                new SendFilesTask(filePropertiesArrayList).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            Log.d("VideoREQUEST_CODE", MediaUtils.getFilePathFromUri(data.getData()));
                        }
                    });
                }
                break;
            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            ArrayList<FileProperties> filePropertiesArrayList =
                                new ArrayList<FileProperties>();
                            filePropertiesArrayList.add(
                                new FileProperties(MediaUtils.getFilePathFromUri(data.getData()), "audio"));
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                new SendFilesTask(filePropertiesArrayList).execute();
                            } else {
                                new SendFilesTask(filePropertiesArrayList).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            Log.d("AUDIO_REQUEST_CODE", MediaUtils.getFilePathFromUri(data.getData()));
                        }
                    });
                }
                break;
            case 6:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        // Code 6 reads Latitude, Longitude, name and address from the result
                        // extras; sendLocationMessage takes longitude first.
                        String Latitude = bundle.getString("Latitude");
                        String Longitude = bundle.getString("Longitude");
                        Log.d("LOCATION_REQUEST_CODE", Latitude + " " + Longitude);
                        sendLocationMessage(Longitude, Latitude, bundle.getString("name"),
                            bundle.getString("address"));
                    }
                }
                break;
            case 7:
                if (resultCode == RESULT_OK && data != null) {
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            ArrayList<MessageObject> filePropertiesArrayList =
                                data.getParcelableArrayListExtra(
                                    ForwardActivity.FORWARDS_ITEMS_KEY);

                            for (int i = 0; i < filePropertiesArrayList.size(); i++) {

                                Log.i(i + " messageType", "" + filePropertiesArrayList.get(i).messageType);
                                Log.i(i + " Path", filePropertiesArrayList.get(i).path);
                                Log.i(i + " Message", filePropertiesArrayList.get(i).message);
                            }
                        }
                    });
                }
                break;
            case 9:
                // We receive the intent response of the contact insert screen.
                if (resultCode == RESULT_OK) {
                    // After a contact insert the display name is read from the returned contact
                    // URI, saved for this contact and shown as the title; a failure is logged and
                    // leaves the name unchanged.
                    messageList.removeHeaderView(addContactButton);
                    try {
                        Uri contactUri = data.getData();

                        String[] projection = { Phone.DISPLAY_NAME };

                        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                        String name;
                        try {
                            cursor.moveToFirst();

                            int column = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                            name = cursor.getString(column);
                        } finally {
                            cursor.close();
                        }
                        database.updateContactName(contactId, name);
                        contactName = name;
                        titleView.setText(contactName);
                        hasContact = true;

                        Logger.debug(name);
                    } catch (Exception exception) {
                        Logger.logErrorIfDebug(exception.getMessage());
                    }
                }
                break;
            case 10:
                // We receive the intent response of the profile activity. //Update from user Info
                if (resultCode == RESULT_OK) {
                    // The blocked flag is applied only when the profile returns a non-empty
                    // position; it defaults to 0 when the extra is missing.
                    int isBlocked = data.getIntExtra("INTENT_KEY_IS_BLOCKED", 0);
                    String position = data.getStringExtra("INTENT_KEY_POSITION");

                    if (position != null && !position.equals("")) {
                        contactUser.setIsBlocked(isBlocked);
                    }
                }
                break;
            case 15:
                // We receive the intent response of the location picker. //Update from location
                if (resultCode == RESULT_OK) {

                    Place place = PlacePicker.getPlace(data, this);
                    if (place != null) {
                        // Coordinates become decimal strings by concatenation before sending.
                        String Latitude = place.getLatLng().latitude + "";
                        String Longitude = place.getLatLng().longitude + "";
                        Log.d("LOCATION_REQUEST_CODE", Latitude + " " + Longitude);
                        sendLocationMessage(Longitude, Latitude, place.getName().toString(),
                            place.getAddress().toString());
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Listener to listen to listview scrolls.
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        // At the end of the list, when first plus visible equals total as in 30 + 10 = 40, new
        // rows are followed with always-scroll mode; elsewhere normal mode keeps the position
        // unless the end is in view.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    int scrollState = 0;

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d("scrollState", scrollState + "2");
        // The latest scroll state is kept in scrollState.
        this.scrollState = scrollState;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            Log.d("scrollState", "SCROLL_STATE_FLING");
        }
    }

    /**
     * Asks before deleting: one selected row shows the single-chat question, more show the delete
     * word, the count and the chats word. Confirming posts deleteMessages with the keys read when
     * the dialog was built and finishes the action mode.
     */
    public void confirmDeleteChats(Activity contextActivity, final ActionMode mode) {
        AlertDialog alertDialog = new AlertDialog.Builder(contextActivity).create();
        final HashMap<String, Integer> selectedItems = chatAdapter.getSelectedKeys();
        String contents =
            getString(R.string.delete_theChat) + " ?";
        if (chatAdapter.getSelectedCount() > 1) {
            contents = getString(R.string.delete)
                + " "
                + chatAdapter.getSelectedKeys().size()
                + " "
                + getString(R.string.chats)
                + " ?";
        }
        alertDialog.setMessage(contents);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            deleteMessages(selectedItems);
                        }
                    });
                    mode.finish();
                    return;
                }
            });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        alertDialog.show();
    }

    public void showAlertDialog(Activity contextActivity, String title, String message,
        Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(contextActivity).create();

        // An empty or missing message is replaced by the generic error text.
        if (message == null || message.trim().equals("")) {
            message = getString(R.string.error_occured);
        }

        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(message);

        // The icon is set whenever status is non-null, so the false passed by the receiver also
        // shows it.
        if (status != null) {
            // Setting alert dialog icon
            alertDialog.setIcon(R.drawable.ic_launcher);
        }

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Opens the contact insert screen with the phone field set to "+" followed by contactName;
     * above API 14 an extra asks that screen to return after saving, and request code 9 handles
     * the result.
     */
    private void addToContacts() {
        Intent intent =
            new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,
            "+" + contactName);

        if (Integer.valueOf(Build.VERSION.SDK_INT) > 14) {
            intent.putExtra("finishActivityOnSaveCompleted", true);
        }
        startActivityForResult(intent, 9);//forContact
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Both permission requests use code 1. The result counts only when the first permission is
        // storage: granted creates the app directories, denied closes the screen. The audio
        // request from the microphone button lists audio first and so returns without action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length == 0
                || !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                return;
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppHelper.createAppDirectories();
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public void onHeaderClick(StickyListHeadersListView arg0,
        View arg1, int arg2, long arg3, boolean arg4) {
    }

    /**
     * Path and type of one file to send; type is "image", "audio" or "video" in this screen, and
     * being Serializable lets a list of these travel as an intent extra, as the shared files do.
     */
    public static class FileProperties implements Serializable {
        String path;
        String type;

        public FileProperties(String path, String type) {
            this.path = path;
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Custom AsyncTask Class for sending files
     */

    public class SendFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Prepares files off the main thread, making thumbnails, compressing images, reading
         * durations and writing chat and conversation rows, and collects their message objects;
         * onPostExecute then adds the rows, maps their indexes and starts the uploads on the main
         * thread.
         */
        ArrayList<FileProperties> files;

        ArrayList<MessageObject> pendingMessages = new ArrayList<MessageObject>();

        public SendFilesTask(ArrayList<FileProperties> files2) {
            files = files2;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            setSupportProgressBarIndeterminateVisibility(true);
            setSupportProgressBarVisibility(true);
            // set transcript mode
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        @Override protected Void doInBackground(Void... arg0) {
            for (int i = 0; i < files.size(); i++) {

                // The id is the current time cut to an int and made positive.
                final String forwardId = "" + Math.abs((int) System.currentTimeMillis());
                MessageObject forwardMessage;
                long date = System.currentTimeMillis();
                // set forward status
                String filePath = files.get(i).getPath();
                Long imageTime = 0l;
                int messageType;

                try {
                    File file = new File(filePath);

                    if ("image".equals(files.get(i).getType())) {
                        // For images a thumbnail is made, copied into the internal cache under the
                        // message id and its temporary file deleted; the path sent is that of the
                        // compressed copy returned by compressImage.
                        String shortFilePath = ImagePathUtils.createThumbnail(files.get(i).getPath().toString());
                        messageType = MessageObject.MessageType.IMAGE.ordinal();
                        //Save bitmp in cache & use it with Thumb
                        File imageThumb = new File(shortFilePath);

                        //Save Bitmap in cache with normal name
                        ImageLoader.copyFileToInternal(ApplicationContext.getContext(), imageThumb,
                            forwardId);
                        imageThumb.delete();
                        if (Logger.debugEnabled) {
                            Log.i("imageThumb lenght",
                                imageThumb.length() + "");
                        }
                        filePath = ImagePathUtils.compressImage(files.get(i).getPath().toString());
                    } else if ("audio".equals(files.get(i).getType())) {
                        messageType = MessageObject.MessageType.AUDIO.ordinal();
                        // Durations are read in milliseconds and stored in seconds, so 95400
                        // becomes 95.
                        imageTime = MediaUtils.getMediaDuration(getApplicationContext(), file);
                    } else if ("video".equals(files.get(i).getType())) {
                        //Save Bitmap in cache
                        ImageLoader.saveBitmap(getApplicationContext(),
                            ThumbnailUtils.extractThumbnail(
                                ThumbnailUtils.createVideoThumbnail(filePath,
                                    MediaStore.Video.Thumbnails.MINI_KIND),
                                MediaUtils.toPx(96), MediaUtils.toPx(96)), forwardId);
                        messageType = MessageObject.MessageType.VIDEO.ordinal();
                        //Duration
                        imageTime = MediaUtils.getMediaDuration(getApplicationContext(), file);
                    } else {
                        messageType = MessageObject.MessageType.FILE.ordinal();
                    }
                    // The message text is the type string; onPostExecute reads it back to choose
                    // the row class and the upload type.
                    forwardMessage =
                        new MessageObject(contactId + "@" + serverHost, contactName,
                            files.get(i).getType(), filePath,
                            AppHelper.formatDateTime(Long.valueOf(System.currentTimeMillis())),
                            "", forwardId, ChatBaseAdapter.FileStatus.FILE_STARTING
                            .ordinal(),
                            MessageObject.MessageState.NOT_SENT.ordinal(), 0,
                            (int) file.length(), ((int) (imageTime / 1000)), 0.0f, 0,
                            messageType, "");
                    // An exception before this point skips the file, and the loop goes on with the
                    // next one.
                    pendingMessages.add(forwardMessage);
                    String rowType = "";
                    String notificationMsg = "";
                    if ("image".equals(files.get(i).getType())) {
                        rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.toString();
                        notificationMsg = getString(R.string.image_sent);
                    } else if ("audio".equals(files.get(i).getType())) {
                        rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.toString();
                        notificationMsg = getString(R.string.audio_sent);
                    } else if ("video".equals(files.get(i).getType())) {
                        rowType = ChatBaseAdapter.RowType.RIGHT_CHAT_VIDEO.toString();
                        notificationMsg = getString(R.string.video_sent);
                    }

                    // get file meta data
                    String file_name = file.getName();
                    String file_size = String.valueOf(file.length());
                    database.insertChat(
                        contactId, contactName,  chatType,
                        forwardId, Type.sent.ordinal(), rowType, files.get(i).getType(),
                        MessageObject.MessageState.NOT_SENT.ordinal(), file_name, file_size, "",
                        filePath, (int) (imageTime / 1000) + "",
                        ChatBaseAdapter.FileStatus.FILE_STARTING.ordinal(), "0.0", "0.0", "",
                        "" + date, "" + date);

                    Cursor c = database.queryConversationRow(contactId);
                    try {

                        if (c.moveToNext()) {
                            database.updateConversation(c.getLong(0), contactId, contactName,
                                chatType, thumbUrl, serverHost, notificationMsg, "" + date, "0",
                                "chat_contact", contactMobile, contactExtra, "", c.getString(13));
                        } else {
                            // insert in conversation if there isn't a row
                            database.insertConversation(contactId, contactName, chatType,
                                thumbUrl, serverHost, notificationMsg, "" + date, "0",
                                "chat_contact", contactMobile, contactExtra, "", "0");
                        }
                    } finally {
                        if (c != null) c.close();
                    }

                    // The stored status moves from starting to in progress once the rows are
                    // written.
                    ChatDatabase.getInstance()
                        .updateFileStatus(forwardId,
                            ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Rows and indexes are added on the main thread in file order, and each file's upload is
         * then started with the type string as its upload type.
         */
        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (MessageObject msg : pendingMessages) {
                // add the sent message to the ui adapter
                int rowsBefore = items.size();
                if ("image".equals(msg.getMessage())) {
                    items.add(new RightChatImageRow(msg));
                } else if ("audio".equals(msg.getMessage())) {
                    items.add(new RightChatAudioRow(msg));
                } else if ("video".equals(msg.getMessage())) {
                    items.add(new RightChatVideoRow(msg));
                }

                // The index is recorded only when a row was added, keeping messageCount equal to
                // the list size.
                if (items.size() > rowsBefore) {
                    messageIndexMap.put(msg.getMessageId(), messageCount);
                    messageCount++;
                }

                chatAdapter.notifyDataSetChanged();

                ChatDatabase.getInstance().updateFileStatus(msg.getMessageId(),
                    ChatBaseAdapter.FileStatus.FILE_IN_PROGRESS);

                MediaUtils.uploadFile(msg, new FileDownloadTask(), msg.getMessage(),
                    ApplicationContext.getContext());
            }
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Class for getting messages asynchronously in the background and
     * displaying it in the UI
     */
    class LoadMessagesTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Counts and queries the stored rows in the background and builds the list on the main
         * thread. A history longer than pageSize is read as its first page through queryChatPage,
         * advancing pageCounter and reducing remainingCount; a shorter one is read whole.
         */
        @Override protected Cursor doInBackground(Void... params) {
            return this.loadMessagesInBackground(params);
        }

        @Override protected void onPostExecute(Cursor result) {
            this.showLoadedMessages(result);
        }

        protected Cursor loadMessagesInBackground(Void... params) {
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("displayContactMessages", "start");
            // Paging starts from the stored row count; for 45 rows totalCount becomes 45 and
            // remainingCount 25 after the first page is taken.
            remainingCount = database.countChatsByRemoteJid(contactId);
            totalCount = remainingCount;

            Cursor c;

            if (remainingCount > pageSize) {
                pageCounter++;

                c = database.queryChatPage(contactId, pageSize, pageCounter, remainingCount,
                    totalCount);
                remainingCount = remainingCount - pageSize;
            } else {
                c = database.queryChatByRemoteJid(contactId);
            }

            return c;
        }

        protected void showLoadedMessages(Cursor cursor) {
            super.onPostExecute(cursor);
            // Clears the list and index state on the UI thread before the new rows are built.
            messageIndexMap.clear();
            messageCount = 0;
            items.clear();
            // With no more rows than one page nothing older exists, so the load-more header is
            // removed.
            if (totalCount <= pageSize && messageList.getHeaderViewsCount() > 0) {
                messageList.removeHeaderView(loadMoreButton);
            }
            try {

                while (cursor.moveToNext()) {
                    int rowsBefore = items.size();
                    if (cursor.getInt(cursor.getColumnIndex("from_me")) ==
                        Type.received.ordinal()) {
                        if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_TEXT.toString())) {
                            items.add(new LeftTextRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (
                            cursor.getString(cursor.getColumnIndex("chat_type"))
                                .equals(ChatBaseAdapter.RowType.LEFT_CHAT_IMAGE.toString())) {
                            items.add(new LeftImageRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_RECORD.toString())) {
                            items.add(new RecordingRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_FILE.toString())) {
                            items.add(new LeftLocationRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_AUDIO.toString())) {
                            items.add(new LeftAudioRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_LOCATION.toString())) {
                            items.add(new LeftLocationRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.LEFT_CHAT_VIDEO.toString())) {
                            items.add(new VideoRowItem(database.toMessageObject(cursor,
                                serverHost)));
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("from_me")) ==
                        Type.sent.ordinal()) {
                        if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_TEXT.toString())) {
                            items.add(
                                new RightChatTextRow(database.toMessageObject(cursor, serverHost)));
                        } else if (
                            cursor.getString(cursor.getColumnIndex("chat_type"))
                                .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_IMAGE.toString())) {
                            items.add(
                                new RightChatImageRow(database.toMessageObject(cursor, serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_RECORD.toString())) {
                            String profileImage;
                            if (myProfile.getImage() != null) {
                                profileImage = myProfile.getImage().toString();
                            } else {
                                profileImage = "0";
                            }
                            items.add(
                                new RightChatRecordingRow(database.toMessageObject(cursor, serverHost)
                                    , profileImage));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_FILE.toString())) {
                            items.add(new RightChatLocationRow(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_AUDIO.toString())) {
                            items.add(new RightChatAudioRow(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_LOCATION.toString())) {
                            items.add(new RightChatLocationRow(database.toMessageObject(cursor,
                                serverHost)));
                        } else if (cursor.getString(cursor.getColumnIndex("chat_type"))
                            .equals(ChatBaseAdapter.RowType.RIGHT_CHAT_VIDEO.toString())) {
                            items.add(new RightChatVideoRow(database.toMessageObject(cursor,
                                serverHost)));
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("from_me")) ==
                        Type.info.ordinal()) {
                        items.add(
                            new InfoTextRowItem(database.toMessageObject(cursor, serverHost)));
                    }
                    // Ids are mapped in cursor order, to the index the row got when it was
                    // appended; a row type without a row class gets no index.
                    if (items.size() > rowsBefore) {
                        messageIndexMap.put(cursor.getString(cursor.getColumnIndex("message_id")),
                            messageCount);
                        messageCount++;
                    }
                }

                // Forwarded items and shared files are sent after loading, so their rows come
                // after the stored history and are not loaded a second time.
                if (forwardItems != null) {
                    resendMessages(forwardItems);
                }
                if (shareImages != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        new SendFilesTask(shareImages).execute();
                    } else {
                        new SendFilesTask(shareImages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                // update the adapter

                chatAdapter.notifyDataSetChanged();
                // After the refresh the list moves to its last row.
                messageList.setSelection(chatAdapter.getCount() - 1);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Looks the contact up on the server. An empty id shows a snackbar; a null id still takes the
     * request path. The request is a UserOption with the own token and the id, turned into JSON by
     * Gson, stripped of quotes and AES-encrypted with the stored key; the answer is decrypted the
     * same way.
     */
    @SuppressWarnings("deprecation") public void loadContactFromServer(String contactID) {

        if (contactID != null && contactID.equals("")) {
            SnackbarUtils.showSnackbar(this, getString(R.string.empty_et));
        } else {
            // The cancellable dialog cancels the pending call when the user dismisses it; both
            // callbacks dismiss it themselves.
            progressDialog = ProgressDialog.show(ChatActivity.this, "", getString(R.string.Loading), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (pendingCall != null) pendingCall.cancel();
                }
            });
            UserProfile myProfile = ((UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class));

            UserOption userOption = new UserOption();
            userOption.setToken(myProfile.getToken());
            userOption.setSearchId(contactID);

            final String krtResult = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
            final Gson gson = new Gson();

            String jsonString = gson.toJson(userOption).toString();
            jsonString = AppHelper.stripQuotes(jsonString);

            try {
                final String enc_UserOption = AesCrypto.encrypt(krtResult, jsonString);
                pendingCall = apiEndpoint.Search(enc_UserOption);
                pendingCall.enqueue(new Callback<String>() {
                    @Override public void onResponse(Call<String> call, Response<String> serverResponse) {

                        if (serverResponse.code() == 200) {
                            String enc_str = serverResponse.body();
                            try {

                                String enc_string = AppHelper.stripQuotes(enc_str);
                                String decrypt_result = AesCrypto.decrypt(krtResult, enc_string);
                                final UserSearchResponse pr = gson.fromJson(decrypt_result, UserSearchResponse.class);
                                // Status code "0" with at least one user makes the first user this
                                // chat's contact: name, title and thumbnail are replaced, a local
                                // copy is saved and the menu is rebuilt.
                                if (pr.getStatus().getCode().equals("0")) {
                                    if (pr.getUsers().size() > 0) {
                                        contactUser = (UserModel) pr.getUsers().get(0);

                                        contactName = contactUser.getFullName();
                                        thumbUrl = contactUser.getImage();

                                        // set contact name
                                        titleView.setText(contactName);

                                        saveContactLocally(contactUser);
                                        // invalidateOptionsMenu reruns onCreateOptionsMenu, which
                                        // loads the new thumbUrl into the avatar.
                                        invalidateOptionsMenu();
                                    }
                                } else {
                                    // A non-zero status code is handed to
                                    // ApiClient.handleResponseCode.
                                    ApiClient.handleResponseCode(ChatActivity.this, pr.getStatus());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (progressDialog != null) progressDialog.dismiss();
                    }

                    @Override public void onFailure(Call<String> call, Throwable t) {
                        if (progressDialog != null) progressDialog.dismiss();
                        SnackbarUtils.showErrorSnackbar(ChatActivity.this,
                            ChatActivity.this.getString(R.string.error_occured));
                    }
                });
            } catch (Exception exr) {
                if (progressDialog != null) progressDialog.dismiss();
                exr.printStackTrace();
            }
        }
    }

    /**
     * Inserts the user's fields into the user table of the app's content provider as a
     * one-operation batch; provider errors are printed and ignored.
     */
    public void saveContactLocally(UserModel u) {

        ArrayList<ContentProviderOperation> operations =
            new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(
            ProviderContract.UserColumns.CONTENT_URI)
            .withValue("user_id", u.getUserId())
            .withValue("user_firstname", u.getFirstName())
            .withValue("user_lastname", u.getLastName())
            .withValue("user_fullname", u.getFullName())
            .withValue("user_name", u.getName())
            .withValue("user_msisdn", u.getMsisdn())
            .withValue("user_birthdate", u.getBirthdate())
            .withValue("user_maritalstatus", u.getMaritalStatus())
            .withValue("user_gender", u.getGender())
            .withValue("image", u.getImage())
            .withValue("country_code", u.getCountryCode())
            .withValue("xmpp_domain", u.getXmppDomain())
            .withValue("xmpp_port", u.getXmppPort())
            .withValue("user_isliked", u.getIsLiked())
            .withValue("user_islikeyou", u.getIsLikeYou())
            .withValue("user_isblocked", u.getIsBlocked())
            .withValue("user_isfavorite", u.getIsFavorite())
            .withValue("user_ismatch", u.getIsMatch())
            .withValue("user_isdiscover", u.getIsDiscover())
            .build());

        try {
            getContentResolver().applyBatch(ProviderContract.authority, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming calls block, which sends the toggle request; cancelling does nothing.
     */
    public void promptUnblock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle(getString(R.string.block_reminder));
        builder.setMessage(getString(R.string.unblock_user_text));
        builder.setCancelable(true)
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {

                }
            })
            .setPositiveButton(getString(R.string.unblock), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {
                    block();
                }
            });
        builder.create().show();
    }

    /**
     * Sends a block request with the flag flipped: "1" when the contact is not blocked, "0" when
     * it is. The request is Gson JSON, stripped of quotes and AES-encrypted like the search, with
     * a cancellable progress dialog.
     */
    public void block() {
        UserProfile myProfile = ((UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class));

        BlockUserRequest block = new BlockUserRequest();
        block.setUserId(Integer.toString(contactUser.getUserId()));
        block.setToken(myProfile.getToken());
        block.setBlock(contactUser.getIsBlocked() == 0 ? "1" : "0");

        final String krtResult = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        String jsonString = gson.toJson(block).toString();
        jsonString = AppHelper.stripQuotes(jsonString);
        try {
            final String enc_BlockUser = AesCrypto.encrypt(krtResult, jsonString);

            pendingCall = apiEndpoint.BlockUser(enc_BlockUser);
            progressDialog = ProgressDialog.show(ChatActivity.this, "", getString(R.string.Loading), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (pendingCall != null) pendingCall.cancel();
                }
            });
            pendingCall.enqueue(new Callback<String>() {
                @Override public void onResponse(Call<String> call, Response<String> serverResponse) {

                    if (serverResponse.code() == 200) {
                        String enc_str = serverResponse.body();

                        try {

                            String enc_string = AppHelper.stripQuotes(enc_str);
                            String decrypt_result = AesCrypto.decrypt(krtResult, enc_string);
                            final StatusResponse pr = gson.fromJson(decrypt_result, StatusResponse.class);
                            // A success code writes 0 to the provider row and to contactUser, so
                            // the contact is unblocked locally.
                            if (pr.getStatus().getCode().equals("0")) {

                                updateBlockedState(contactUser.getUserId().toString(), 0);

                                contactUser.setIsBlocked(0);
                            } else {
                                ApiClient.handleResponseCode(ChatActivity.this, pr.getStatus());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (progressDialog != null) progressDialog.dismiss();
                }

                @Override public void onFailure(Call<String> call, Throwable t) {
                    if (progressDialog != null) progressDialog.dismiss();
                    SnackbarUtils.showErrorSnackbar(ChatActivity.this,
                        ChatActivity.this.getString(R.string.error_occured));
                }
            });
        } catch (Exception exr) {
            exr.printStackTrace();
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Finds the provider row by user_id and updates its user_isblocked column through the row URI;
     * a null cursor or a missing row, read as rowId 0, writes nothing.
     */
    public void updateBlockedState(String userId, int isBlocked) {
        Uri uri = ProviderContract.UserColumns.CONTENT_URI;
        ArrayList<ContentProviderOperation> operations =
            new ArrayList<ContentProviderOperation>();

        Cursor cursor = getContentResolver().query(uri, null,
            "user_id = '" + userId + "'", null, null);
        if (cursor != null) {
            int rowId = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("_id")) : 0;
            cursor.close();
            if (rowId != 0) {
                operations.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon()
                    .appendPath(Integer.toString(rowId))
                    .build())
                    .withValue("user_isblocked", Integer.valueOf(isBlocked))
                    .build());
                try {
                    getContentResolver().applyBatch(ProviderContract.authority, operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The ordinal is the value stored in the from_me column: received 0, sent 1, info 2, so
     * reordering the constants would change the meaning of stored rows.
     */
    public enum Type {
        received,
        sent,
        info;

        /**
         * Unknown or null names fall back to received.
         */
        public static Type fromString(String value) {
            try {
                return valueOf(value);
            } catch (Exception e) {
                return received;
            }
        }
    }
}
