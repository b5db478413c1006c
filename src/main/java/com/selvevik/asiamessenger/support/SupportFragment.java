/*
 * Shows the conversation list in a RecyclerView, fed by a SQL query that joins conversations with
 * users, and keeps one fixed support conversation row present. onCreateView gets the database and
 * builds the list view, and onActivityCreated then creates the adapter, so queries must not run
 * before onCreateView. A broadcast receiver, registered in onResume and unregistered in onPause,
 * swaps in a fresh cursor when the list changes and re-checks the support row after user sync. A
 * gesture detector turns taps into opening a chat and long presses into a menu, whose deletions
 * run in ClearConversationTask and then requery the list.
 */
package com.selvevik.asiamessenger.support;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.connectivity.UserSyncTask;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

public class SupportFragment extends Fragment implements RecyclerView.OnItemTouchListener {
    /**
     * This layout is shown when the adapter has no rows, or only a header item; updateEmptyView
     * decides which.
     */
    RelativeLayout emptyViewLayout;
    RecyclerView mRecyclerView;
    /**
     * The adapter is null until onActivityCreated, so each posted refresh checks it before
     * swapping cursors.
     */
    SupportConversationAdapter conversationAdapter;

    private BroadcastReceiver conversationReceiver;
    /**
     * Created in onCreateView and fed every touch from onInterceptTouchEvent.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Kept as a field so the menu's click listener can dismiss the dialog it belongs to.
     */
    private Dialog optionsDialog;

    /**
     * Set in onCreateView; queryConversations and ensureSupportContact both read it, so neither
     * may run earlier.
     */
    ChatDatabase chatDatabase;
    FragmentManager childFragmentManager;
    /**
     * Conversation id of the support row: ensureSupportContact writes it into the row's id fields,
     * and taps and long presses on a row with this id are ignored.
     */
    String supportContactId = "-123456789";

    /**
     * Builds the fragment with an empty argument bundle.
     */
    public static SupportFragment newInstance(String param1) {
        SupportFragment fragment = new SupportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SupportFragment() {
        // The receiver is built in the constructor so it exists before the first onResume
        // registers it.
        conversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("update_conv_list")) {
                    // Posting defers the requery to a later turn of this thread's message queue
                    // instead of running it inside onReceive.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (conversationAdapter != null) {
                                conversationAdapter.changeCursor(queryConversations());
                            }
                        }
                    });
                }
                // After user sync finishes, the support row is re-ensured whenever mismatched
                // users are reported.
                if (action.equals(UserSyncTask.INITIALIZATION_COMPLETE_ACTION)) {
                    if (ChatDatabase.hasMismatchedUsers()) {
                        ensureSupportContact();
                    }
                }

            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        if (conversationReceiver != null) {
            getActivity().unregisterReceiver(conversationReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Both actions handled in onReceive must be listed here, or their broadcasts never reach
        // the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_conv_list");
        intentFilter.addAction(UserSyncTask.INITIALIZATION_COMPLETE_ACTION);
        getActivity().registerReceiver(conversationReceiver, intentFilter);

        super.onResume();

        // The list is requeried on every resume, so changes made while paused show up even though
        // no broadcast was received then.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (conversationAdapter != null) {
                    conversationAdapter.changeCursor(queryConversations());
                }
                updateEmptyView();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, after onCreateView has set mRecyclerView and chatDatabase,
        // both of which this step needs.
        conversationAdapter =
                new SupportConversationAdapter(getActivity(), queryConversations());
        mRecyclerView.setAdapter(conversationAdapter);
        updateEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        chatDatabase = ChatDatabase.getInstance();

        // Ensuring the support row here means it exists before onActivityCreated runs the first
        // query.
        if (ChatDatabase.hasMismatchedUsers()) {
            ensureSupportContact();
        }

        View view = inflater.inflate(R.layout.fragment_support, container, false);
        childFragmentManager = getChildFragmentManager();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.support_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Taps go through one detector for the whole list instead of a click listener on each row.
        gestureDetector = new GestureDetectorCompat(getActivity(), new ConversationGestureListener());
        mRecyclerView.addOnItemTouchListener(this);

        emptyViewLayout = (RelativeLayout) view.findViewById(R.id.empty_view_layout);

        return view;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false means the RecyclerView never intercepts, so scrolling and child touches
        // go on as usual and the detector only observes.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    Cursor queryConversations() {
        // The LEFT JOIN keeps conversations that have no users row. CONTACT_NAME takes user_name
        // when it is non-empty, otherwise user_fullname, otherwise conversation_name. For example,
        // user_name '' with user_fullname 'Ann Lee' gives 'Ann Lee', and a NULL user_name also
        // falls through, since NULL <> '' is not true. CONTACT_THUMB is '0' when there is no
        // image, and rows are ordered by conversation_time, descending.
        String query = "SELECT C._id ," +
                "C.conversation_id ," +
                "C.conversation_name ," +
                "C.conversation_image_url ," +
                "C.conversation_status ," +
                "C.conversation_mo ," +
                "C.conversation_voice_server ," +
                "C.conversation_server ," +
                "C.conversation_chat ," +
                "C.conversation_time ," +
                "C.conversation_nrc ," +
                "C.conversation_type ," +
                "U.user_name ," +
                "U.user_fullname ," +
                "U.image ," +
                "CASE WHEN U.user_name  <> ''  THEN U.user_name ELSE CASE WHEN U.user_fullname NOT NULL  THEN U.user_fullname  ELSE C.conversation_name  END END AS CONTACT_NAME ," +
                "CASE WHEN U.image NOT NULL  THEN U.image ELSE '0' END AS CONTACT_THUMB " +
                "FROM tbl_conversations AS C " +
                " LEFT JOIN users AS U " +
                " ON C.conversation_id = U.user_id " +
                "ORDER BY conversation_time" +
                " DESC";

        // Returns an open cursor; callers hand it to the adapter through changeCursor.
        return chatDatabase.database.rawQuery(query, null);
    }

    // Creates the support conversation row if it is missing, otherwise rewrites it with the fixed values.
    void ensureSupportContact() {
        // The cursor is closed in finally, so it is released even if the insert or update throws.
        Cursor supportCursor = null;
        try {
            supportCursor =
                    chatDatabase.queryConversationRow(supportContactId);
            // On a fresh cursor, moveToNext moves to the first row; false means no support row
            // exists yet.
            if (!supportCursor.moveToNext()) {
                chatDatabase.insertConversation(
                        supportContactId, supportContactId, supportContactId,
                        supportContactId, supportContactId, supportContactId,
                        "4433943478287", "0", "chat_contact",
                        supportContactId, "voipserver", "",
                        "0"
                );
            } else {
                // The update rewrites the fixed values but carries over the existing row's values
                // at columns 4, 5, 11, 12 and 13, using the row id from column 0.
                chatDatabase.updateConversation(
                        supportCursor.getLong(0), supportContactId, supportContactId,
                        supportContactId, supportCursor.getString(4),
                        supportCursor.getString(5), supportContactId,
                        "4433943478287", "0", "chat_contact",
                        supportContactId, supportCursor.getString(11), supportCursor.getString(12),
                        supportCursor.getString(13));
            }
        } finally {
            if (supportCursor != null) {
                supportCursor.close();
            }
        }
    }

    /**
     * Shows the long-press menu for the row at adapter position pos, with three options: profile,
     * delete this conversation, delete all. Any exception in building it is swallowed, so no menu
     * appears.
     */
    void showConversationMenu(int pos) {

        try {
            // The row's conversation id is read now: an update may swap (and close) the adapter
            // cursor while the menu is open.
            final Cursor cursor = conversationAdapter.getCursor();
            // For a position outside the cursor, moveToPosition returns false and no menu is
            // shown.
            if (cursor.moveToPosition(pos)) {
                final int position = pos;
                final String conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
                String options[] = {getResources().getString(R.string.View_Profile), getResources().getString(R.string.Delete_Conversation), getResources().getString(R.string.Delete_All_Conversations)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(
                        options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before acting, so it is gone before a
                                // progress dialog or another activity appears.
                                optionsDialog.dismiss();
                                if (which == 0) {

                                    // The profile opens only with a connection; the user is looked
                                    // up by the conversation id captured when the menu was built.
                                    NetworkChecker nchk = new NetworkChecker(getContext());
                                    if (nchk.isConnected()) {

                                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                        intent.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                                        intent.putExtra(ProfileActivity.EXTRA_USER,
                                                ChatDatabase.getInstance().getUserById(conversationId));
                                        getActivity().startActivity(intent);


                                    } else {
                                        SnackbarUtils.showErrorSnackbar(getActivity(), getContext().getString(R.string.no_connection));

                                    }
                                } else if (which == 1) {

                                    try {
                                        // Below Honeycomb, execute() already runs on a pool; from
                                        // Honeycomb on, execute() is serial, so the thread pool
                                        // executor is named to run the task without waiting behind
                                        // other tasks.
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                            new ClearConversationTask(0, conversationId, position).execute();
                                        else
                                            new ClearConversationTask(0, conversationId, position).executeOnExecutor(ClearConversationTask.THREAD_POOL_EXECUTOR);


                                    } catch (Exception ex) {
                                        ex.getMessage();
                                    }

                                } else if (which == 2) {
                                    try {
                                        // In mode 1, doInBackground does not read the id, so the
                                        // "1" and 1 passed here do not change what is deleted.
                                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                            new ClearConversationTask(1, "1", 1).execute();
                                        else
                                            new ClearConversationTask(1, "1", 1).executeOnExecutor(ClearConversationTask.THREAD_POOL_EXECUTOR);

                                    } catch (Exception ex) {
                                    }

                                }
                            }
                        }
                );
                // Stored in optionsDialog before show(), so the listener can dismiss it on the
                // first click.
                optionsDialog = builder.create();
                optionsDialog.setCanceledOnTouchOutside(true);
                optionsDialog.show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes data on a background thread with a blocking progress dialog. Mode 0 removes one
     * contact's chats, pending items and conversation row; any other mode wipes all three tables
     * and re-creates the support row. done becomes true only if every step completes.
     */
    class ClearConversationTask extends AsyncTask<Void, Void, Void> implements Thread.UncaughtExceptionHandler {
        ProgressDialog progressDialog;
        int mode, position;
        boolean done = false;
        String contactId;

        ClearConversationTask(int mode, String contactId, int pos) {
            this.mode = mode;
            this.contactId = contactId;
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.Loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mode == 0) {
                    // Chats and pending items go first, and the conversation row is deleted last.
                    ChatDatabase.getInstance().deleteChatByRemoteJid(contactId);
                    ChatDatabase.getInstance().deletePendingByRemoteJid(contactId);
                    ChatDatabase.getInstance().deleteConversationById(contactId);
                } else {
                    ChatDatabase.getInstance().deleteAllConversations();
                    ChatDatabase.getInstance().deleteAllChats();
                    ChatDatabase.getInstance().deleteAllPending();
                    // After the wipe, the support row is inserted again so the list still contains
                    // it; this runs on the background thread through the chatDatabase field.
                    ensureSupportContact();
                }
                done = true;
            } catch (Exception ex) {
                ex.getMessage();
            } catch (Error e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen may have gone while the task ran; its dialog's window went with it.
            if (getActivity() == null) {
                return;
            }
            try {
                if (!done) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                }
                // The list is requeried even after a failure, since some deletions may already
                // have been applied.
                conversationAdapter.changeCursor(queryConversations());
                updateEmptyView();
            } catch (Exception ex) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }

            // Dismissed after the refresh attempt, including when it threw and the toast was
            // shown.
            progressDialog.dismiss();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
        }
    }

    /**
     * Decides whether the empty layout shows. More than one item hides it; exactly one item hides
     * it unless that item is the header; zero shows it. For example, a list holding only the
     * header still shows the empty layout. The adapter must be non-null.
     */
    void updateEmptyView() {
        Logger.debug("conv count :: " + conversationAdapter.getCursor().getCount());

        if (conversationAdapter.getItemCount() > 1) {
            emptyViewLayout.setVisibility(View.GONE);
        } else if (conversationAdapter.getItemCount() == 1) {
            if (conversationAdapter.getItemViewType(0) != SupportConversationAdapter.TYPE_HEADER) {
                emptyViewLayout.setVisibility(View.GONE);
            } else {
                emptyViewLayout.setVisibility(View.VISIBLE);
            }
        } else {
            emptyViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns confirmed single taps into opening a chat and long presses into the options menu,
     * mapping the touch point to a list position.
     */
    public class ConversationGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            View v = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            int supportedPosition = mRecyclerView.getChildLayoutPosition(v);

            // A negative position means the touch hit no row with a layout position, and the tap
            // is ignored.
            if (supportedPosition < 0) {
                return false;
            }

            final Cursor cursor = conversationAdapter.getCursor();

            // The layout position is used directly as the cursor row index.
            if (cursor.moveToPosition(supportedPosition)) {


                final String contact_name = cursor.getString(cursor.getColumnIndex("CONTACT_NAME"));
                final String contact_thumb_url = cursor.getString(cursor.getColumnIndex("CONTACT_THUMB"));
                final String contact_id = AppHelper.unescapeSpecialCharsSafe(cursor.getString(cursor.getColumnIndex("conversation_id")));
                final String contact_mo = cursor.getString(cursor.getColumnIndex("conversation_mo"));
                final String xmpp_server = cursor.getString(cursor.getColumnIndex("conversation_server"));

                // The support row never opens a chat.
                if (contact_id.equals(supportContactId)) {
                    return false;
                }

                final Intent intent = new Intent(getActivity(), ChatActivity.class);

                // With CLEAR_TOP, an existing ChatActivity in the task is brought forward and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_CONTACT_ID", contact_id);
                bundle.putString("BUNDLE_CONTACT_NAME", contact_name);
                bundle.putString("BUNDLE_CONTACT_THUMB_URL", contact_thumb_url);
                bundle.putString("contact-mo", contact_mo);
                bundle.putString("xmpp-server", xmpp_server);
                // No voice servers are passed, so this value is always empty.
                bundle.putString("voip-servers", "");

                intent.putExtras(bundle);

                startActivity(intent);

            }
            return super.onSingleTapConfirmed(motionEvent);
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

            View v = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            final int supportedPosition = mRecyclerView.getChildLayoutPosition(v);

            Cursor cursor = conversationAdapter.getCursor();
            // moveToPosition returns false for -1 and other invalid positions, so a long press
            // outside any row shows no menu.
            if (cursor.moveToPosition(supportedPosition)) {
                // The support row gets no menu, so it cannot be deleted on its own; it is only
                // removed and re-created by the delete-all path.
                if (!AppHelper.unescapeSpecialCharsSafe(cursor.getString(cursor.getColumnIndex("conversation_id"))).equals(supportContactId)) {
                    showConversationMenu(supportedPosition);
                }
            }
            super.onLongPress(motionEvent);
        }
    }
}
