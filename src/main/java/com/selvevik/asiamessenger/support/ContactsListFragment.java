/*
 * Shows the user's favorite contacts from the local users provider and keeps them in step with the
 * phone book and the server. A sync starts on pull-to-refresh or on an UPDATE_ACTION broadcast:
 * syncContacts checks the contacts permission, ContactsSyncTask diffs phone contacts into the
 * database and fills the new, updated and deleted lists, uploadContacts sends them encrypted, and
 * mergeContacts writes the returned favorites back. Each reload clears favoriteContacts, refills
 * it sorted by name and sets a fresh adapter. Posted work goes through the handler created in
 * onCreateView, and taps on rows open ChatActivity.
 */
package com.selvevik.asiamessenger.support;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.ContactsAdapter;
import com.selvevik.asiamessenger.callwebrtc.CallService;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.UserSyncTask;
import com.selvevik.asiamessenger.model.Contact;
import com.selvevik.asiamessenger.model.ContactSyncRequest2;
import com.selvevik.asiamessenger.model.FavoritesResponse;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.provider.ProviderContract.UserColumns;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsListFragment extends Fragment implements RecyclerView.OnItemTouchListener {

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    ContactsAdapter contactsAdapter;
    private GestureDetectorCompat gestureDetector;
    RelativeLayout emptyViewLayout;
    ProgressBar progressBar;
    MyApiEndpointInterface apiService;
    /**
     * Latest upload request, kept so onDestroy can cancel it.
     */
    Call<String> refreshCall;
    /**
     * Created in onCreateView; every list reload and every sync started from the receiver or the
     * refresh gesture is posted through it.
     */
    private Handler handler;
    /**
     * Broadcast action that triggers a full contact sync; the receiver is registered in onCreate.
     */
    public static String UPDATE_ACTION = "update-contact-list";
    /**
     * Shared list behind each adapter; loadFavorites only appends to it, so every caller clears it
     * first.
     */
    List<UserModel> favoriteContacts = new ArrayList<>();

    public static ContactsListFragment newInstance() {
        return new ContactsListFragment();
    }

    @Override
    public void onDestroy() {

        // A sync still waiting for the server is dropped; its callback then returns at once.
        if (refreshCall != null) {
            refreshCall.cancel();
        }
        // The receiver is registered in onCreate; an exception on unregistering is swallowed.
        try {
            getActivity().unregisterReceiver(contactsReceiver);

        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Handles two actions: UPDATE_ACTION runs the full phone-and-server sync, while the
     * initialization action only rereads favorites from the local database.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UPDATE_ACTION.equals(action)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncContacts();
                    }
                });
            }

            // Checked separately rather than with else; an intent carries one action, so at most
            // one branch runs.
            if (action.equals(UserSyncTask.INITIALIZATION_COMPLETE_ACTION)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        favoriteContacts.clear();
                        loadFavorites();
                        // A new adapter is set instead of notifying the old one, so the view is
                        // rebuilt from the refilled list.
                        contactsAdapter = new ContactsAdapter(getActivity(), favoriteContacts);
                        recyclerView.setAdapter(contactsAdapter);
                        updateEmptyView();
                    }
                });
            }

        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both actions go on one filter, so the single receiver serves both.
        IntentFilter contactsSyncIntent = new IntentFilter();
        contactsSyncIntent.addAction(UPDATE_ACTION);
        contactsSyncIntent.addAction(UserSyncTask.INITIALIZATION_COMPLETE_ACTION);

        getActivity().registerReceiver(contactsReceiver, contactsSyncIntent);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posted so the reload runs after this callback returns; recyclerView and emptyViewLayout
        // already exist because onCreateView ran before.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first: a view made again on this fragment loads into the same list.
                favoriteContacts.clear();
                loadFavorites();
                contactsAdapter = new ContactsAdapter(getActivity(), favoriteContacts);
                recyclerView.setAdapter(contactsAdapter);
                updateEmptyView();
            }
        });

        // CallService is started each time the hosting activity is created with this fragment.
        getActivity().startService(new Intent(getActivity(), CallService.class));

        // apiService is first set here, and uploadContacts calls it, so a sync needs this method
        // to have run.
        apiService = ApiClient.createApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // The handler is made on the main thread here, before any of the posts in this class can
        // run.
        handler = new Handler();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id
                .contacts_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.contacts_recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts over the empty list; the posted reload in onActivityCreated swaps in a filled
        // adapter.
        contactsAdapter = new ContactsAdapter(getActivity(), favoriteContacts);

        recyclerView.setAdapter(contactsAdapter);

        emptyViewLayout = (RelativeLayout) rootView.findViewById(R.id.empty_view_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.contacts_progress_bar);


        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent, R.color.colorPrimaryDark);


        // The spinner started by this gesture is only stopped in the upload callbacks in
        // uploadContacts.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getActivity(),
                        getString(R.string.Refreshing_contacts),
                        Toast.LENGTH_LONG).show();
                // Refresh items
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncContacts();
                        Logger.info("mSwipeRefreshLayout onRefresh");

                    }
                });
            }
        });

        gestureDetector = new GestureDetectorCompat(getActivity(),
                new ContactGestureListener());
        recyclerView.addOnItemTouchListener(this);
        return rootView;
    }

    /**
     * The empty view shows only when favoriteContacts holds zero items.
     */
    void updateEmptyView() {

        if (favoriteContacts.size() > 0) {

            emptyViewLayout.setVisibility(View.GONE);
        } else {
            emptyViewLayout.setVisibility(View.VISIBLE);
        }
    }



    private void loadFavorites() {
        Cursor cursor = null;
        try {
            Uri uri = UserColumns.CONTENT_URI;
            // Only favorite rows; rows that mergeContacts keeps for their match, discover or
            // blocked flags, but unfavorites, are left out.
            String where = "user_isfavorite = 1";
            cursor = getActivity().getContentResolver().query(uri, null, where, null, null);
            // Each row is read into a UserModel and appended; nothing is cleared here.
            while (cursor.moveToNext()) {
                favoriteContacts.add(ChatDatabase.readUserFromCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Case-insensitive sort by name, for example "bob", "Alice", "carl" become "Alice", "bob",
        // "carl".
        Collections.sort(favoriteContacts, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((UserModel) lhs, (UserModel) rhs);
            }

            public int compareNames(UserModel a, UserModel b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }


    /**
     * Gesture detector
     */
    public class ContactGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Turns a confirmed single tap into a chat launch by finding the row under the touch point
         * and its adapter position.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            View selectedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            int position = recyclerView.getChildPosition(selectedView);
            // A position of -1 means the touch maps to no adapter row, so the tap is not handled.
            if (position == -1) {
                return false;
            } else {


                // The bounds are checked against the adapter's visible list, the same list the
                // rows are drawn from.
                if (contactsAdapter.getVisibleContacts() != null
                        && contactsAdapter.getVisibleContacts().size() > position) {

                    Intent intent = new Intent(getActivity(), ChatActivity.class);

                    // If a ChatActivity is already in the task, the activities above it are closed
                    // before it is shown.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = new Bundle();
                    // The numeric user id is turned into a string by concatenation with an empty
                    // string.
                    extras.putString("BUNDLE_CONTACT_ID", ((UserModel) contactsAdapter.getVisibleContacts().get
                            (position)).getIdUser() + "");
                    extras.putString("BUNDLE_CONTACT_NAME",
                            ((UserModel) contactsAdapter.getVisibleContacts().get(position)).getName());
                    extras.putString("BUNDLE_CONTACT_THUMB_URL", ((UserModel) contactsAdapter.getVisibleContacts()
                            .get(position)).getImage());
                    extras.putString("contact-mo", ((UserModel) contactsAdapter.getVisibleContacts()
                            .get(position)).getMsisdn());
                    extras.putString("xmpp-server", ((UserModel) contactsAdapter
                            .getVisibleContacts().get(position)).getXmppDomain());
                    extras.putString("voip-servers", ((UserModel) contactsAdapter
                            .getVisibleContacts().get(position)).getXmppDomain());
                    intent.putExtras(extras);
                    startActivity(intent);

                }

            }

            // Returns the superclass result even after a chat was started.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {

            View selectedView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            int position = recyclerView.getChildPosition(selectedView);

            super.onLongPress(e);
        }
    }

    /**
     * Rebuilds the local contacts from the phone book in the background, then hands the three
     * change lists to uploadContacts on the main thread.
     */
    public class ContactsSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                // All steps share one transaction: an exception skips setTransactionSuccessful, so
                // endTransaction rolls back every change made so far.
                ChatDatabase.getInstance().database.beginTransaction();
                Logger.debug("getMyContactsCount()::" + ChatDatabase.getInstance()
                        .countAllContacts());
                ChatDatabase.getInstance().loadPhoneContacts(ApplicationContext.getContext());
                ChatDatabase.getInstance().removeDuplicateTempContacts();
                // Queried before deleteRemovedContacts, while the removed rows and their names
                // still exist.
                deletedContacts = ChatDatabase.getInstance().queryRemovedContactsWithNames();
                ChatDatabase.getInstance().deleteRemovedContacts();

                updatedContacts = ChatDatabase.getInstance().updateMismatchedContactNames();

                newContacts = ChatDatabase.getInstance().importNewContacts();

                // The temporary rows are dropped last, after the delete, update and import steps
                // have compared against them.
                ChatDatabase.getInstance().deleteAllTempContacts();

                ChatDatabase.getInstance().database.setTransactionSuccessful();

            } catch (Exception e) {

                // After a failure, onPostExecute still uploads whatever the three fields hold,
                // which may include lists from an earlier run.
                Logger.logErrorIfDebug("ERROR:: UPDATING MY DB " + e.toString());
            } finally {
                ChatDatabase.getInstance().database.endTransaction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread, so uploadContacts can touch views and preferences.
            uploadContacts(newContacts, updatedContacts, deletedContacts);

        }
    }



    /**
     * Written by doInBackground and read in onPostExecute; each starts empty.
     */
    ArrayList<Contact> newContacts = new ArrayList<>();
    ArrayList<Contact> updatedContacts = new ArrayList<>();
    ArrayList<Contact> deletedContacts = new ArrayList<>();

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector sees every touch for taps, and returning false leaves scrolling and row
        // touches to the RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * On API 23 and above, reading contacts needs a runtime grant; without it, permission is
     * requested and the sync starts from onRequestPermissionsResult.
     */
    void syncContacts() {

        if ((android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M)) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_CONTACTS)) {
                    SnackbarUtils.showLongSnackbar(getActivity(),
                            getResources().getString(R.string.permission_contact));
                }
                // Request code 1 is the one matched in onRequestPermissionsResult.
                requestPermissions(
                        new String[]{Manifest.permission.READ_CONTACTS}, 1);
            } else {
                new ContactsSyncTask().execute();
            }
        } else {
            // Below API 23 the permission is granted at install, so the sync starts at once.
            new ContactsSyncTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ContactsSyncTask().execute();
                } else {
                    SnackbarUtils.showLongSnackbar(getActivity(),
                            getResources().getString(R.string.permission_contact));
                }
                break;
            }
        }
    }

    public void uploadContacts(ArrayList<Contact> newContacts,
                               ArrayList<Contact> updatedContacts,
                               ArrayList<Contact> deletedContacts) {

        ContactSyncRequest2 request = new ContactSyncRequest2();

        // The stored profile supplies the user id; without it, nothing is sent.
        UserProfile userProfile = (UserProfile) AppHelper.getObjectPref("myProfile", getActivity(), UserProfile.class);

        if (userProfile == null) {

            SnackbarUtils.showErrorSnackbar(getActivity(), "Profile Id not Available");
            return;
        }
        request.setIdUser(userProfile.getIdUser());

        String countryCode = AppHelper.getEncryptedPref(getActivity(), "country_key_code");
        request.setCountryCode(countryCode);

        request.setDeletedContacts(deletedContacts);
        request.setUpdatedContacts(updatedContacts);
        request.setNewContacts(newContacts);

        final String enckey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        // The request is serialized with Gson and passed through stripQuotes, then encrypted with
        // the stored key; the reply is handled in reverse order: strip, decrypt, parse.
        String toBeEnc = gson.toJson(request).toString();
        toBeEnc = AppHelper.stripQuotes(toBeEnc);
        try {

            String encrypted_string = AesCrypto.encrypt(enckey, toBeEnc);

            // Kept in refreshCall so onDestroy can cancel it while it waits.
            refreshCall = apiService.RefreshFavorite(encrypted_string);

            refreshCall.enqueue(new Callback<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is parsed; any other code shows a generic error.
                    if (response.code() == 200) {
                        String result = response.body();
                        try {
                            String matchResult = AppHelper.stripQuotes(result);
                            String decrypted_string = AesCrypto.decrypt(enckey, matchResult);
                            final FavoritesResponse favoritesResponse = gson.fromJson(decrypted_string,
                                    FavoritesResponse.class);
                            // A status code of "0" means success; any other status is handed to
                            // ApiClient.handleResponseCode.
                            if (favoritesResponse.getStatusCode().getCode().equals("0")) {

                                // The merge is applied first, and the reload is posted afterwards
                                // so it reads the merged rows.
                                mergeContacts(favoritesResponse.getFavorites());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoriteContacts.clear();
                                        loadFavorites();
                                        contactsAdapter = new ContactsAdapter(getActivity(), favoriteContacts);
                                        recyclerView.setAdapter(contactsAdapter);
                                        updateEmptyView();
                                    }
                                });
                            } else {
                                ApiClient.handleResponseCode(getActivity(), favoritesResponse.getStatusCode());

                            }

                        } catch (Exception e) {
                            // Decrypt or parse failures are only printed; the spinner is still
                            // stopped below.
                            e.printStackTrace();
                        }
                    } else {

                        SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString(R.string.error_occured));
                    }
                    // Reached for every HTTP response, so the refresh spinner stops whether or not
                    // parsing succeeded.
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A call cancelled in onDestroy returns here before touching the activity or
                    // views.
                    if (call.isCanceled()) {
                        return;
                    }
                    SnackbarUtils.showErrorSnackbar(getActivity(), getResources().getString
                            (R.string.internet_cnx_error));

                    swipeRefreshLayout.setRefreshing(false);
                }
            });

        } catch (Exception e) {
            // Encryption or enqueue failures are only printed, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Diffs the server's favorites against flagged local rows and writes the result as one batch.
     * For example, if the server returns ids 5 and 9 and the local rows are 5 (favorite) and 7
     * (favorite and match), row 5 is updated, row 7 is unfavorited with its name cleared, and id 9
     * is inserted.
     */
    public void mergeContacts(List<UserModel> contacts) {

        Uri uri = UserColumns.CONTENT_URI;

        /*Internal diff merging*/
        ArrayList<ContentProviderOperation> batch =
                new ArrayList<ContentProviderOperation>();

        // Only rows with at least one of these flags take part; other rows are never touched.
        String where = "user_isfavorite = 1 OR user_ismatch = 1 OR user_isdiscover = 1 OR user_isblocked = 1";
        Cursor cursor = getActivity().getContentResolver().query(uri, null, where, null, null);
        // The column index of user_id, which is matched against the server ids.
        int userIdIndex = cursor.getColumnIndex("user_id");
        // Keyed by the id as a string, so it matches the string read from the user_id column.
        Map<String, UserModel> contactsMap = new HashMap<>();

        for (UserModel contact : contacts) {
            contactsMap.put(Integer.toString(contact.getIdUser()), contact);
        }
        while (cursor.moveToNext()) {
            String existingUserId = cursor.getString(userIdIndex);
            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            UserModel existingContact = contactsMap.get(existingUserId);
            // A matched row is overwritten with the server values and stays a favorite.
            if (existingContact != null) {
                batch.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI.buildUpon()
                        .appendPath(Integer.toString(rowId))
                        .build())
                        .withValue("user_firstname", existingContact.getFirstName())
                        .withValue("user_lastname", existingContact.getLastName())
                        .withValue("user_fullname", existingContact.getFullName())
                        .withValue("user_name", (existingContact.getName() != null) ?
                                existingContact.getName() : "")
                        .withValue("user_msisdn", existingContact.getMsisdn())
                        .withValue("user_birthdate",
                                existingContact.getDateOfBirth())
                        .withValue("user_maritalstatus", existingContact.getMaritalStatusId())
                        .withValue("user_gender", existingContact.getGender())
                        .withValue("image", existingContact.getImage())
                        .withValue("country_code", existingContact.getCountryCode())
                        .withValue("xmpp_domain", existingContact.getXmppDomain())
                        .withValue("xmpp_port", existingContact.getXmppPort())
                        .withValue("user_isliked", existingContact.getIsLiked())
                        .withValue("user_islikeyou", existingContact.getIsLikeYou())
                        .withValue("user_isblocked", existingContact.getIsBlocked())
                        .withValue("user_isfavorite", 1)
                        .build());
                // Removal leaves the map holding only server favorites that have no local row, and
                // those are inserted below.
                contactsMap.remove(Integer.toString(existingContact.getIdUser()));
            } else {
                int is_blocked = cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                int is_discover = cursor.getInt(cursor.getColumnIndex("user_isdiscover"));
                int is_match = cursor.getInt(cursor.getColumnIndex("user_ismatch"));

                // A row missing from the server list is kept only while another flag is set, and
                // it loses its favorite mark and name; a row that was only a favorite is deleted.
                if (is_blocked != 0 || is_discover != 0 || is_match != 0) {
                    batch.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(rowId))
                            .build())
                            .withValue("user_isfavorite", 0)
                            .withValue("user_name", "")
                            .build());

                } else {

                    batch.add(ContentProviderOperation.newDelete(UserColumns.CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(rowId))
                            .build()).build());
                }
            }

        }
        cursor.close();
        // Each remaining server contact becomes a new favorite row.
        for (UserModel commit : contactsMap.values()) {
            batch.add(ContentProviderOperation.newInsert(UserColumns.CONTENT_URI)
                    .withValue("user_id", commit.getIdUser())
                    .withValue("user_firstname", commit.getFirstName())
                    .withValue("user_lastname", commit.getLastName())
                    .withValue("user_fullname", commit.getFullName())
                    .withValue("user_name", (commit.getName() != null) ? commit.getName() : "")
                    .withValue("user_msisdn", commit.getMsisdn())
                    .withValue("user_birthdate", commit.getDateOfBirth())
                    .withValue("user_maritalstatus", commit.getMaritalStatusId())
                    .withValue("user_gender", commit.getGender())
                    .withValue("image", commit.getImage())
                    .withValue("country_code", commit.getCountryCode())
                    .withValue("xmpp_domain", commit.getXmppDomain())
                    .withValue("xmpp_port", commit.getXmppPort())
                    .withValue("user_isliked", commit.getIsLiked())
                    .withValue("user_islikeyou", commit.getIsLikeYou())
                    .withValue("user_isblocked", commit.getIsBlocked())
                    .withValue("user_isfavorite", 1)
                    .build());
        }

        try {
            // The whole batch goes through the provider's authority, and observers of the users
            // URI are notified after it is applied.
            getActivity().getContentResolver().applyBatch(ProviderContract.authority, batch);
            getActivity().getContentResolver().notifyChange(UserColumns.CONTENT_URI, null, false);

        } catch (RemoteException e) {
            // Failures are only printed, and notifyChange is skipped.
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
}
