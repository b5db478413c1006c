/*
 * Runs one full sync with the server off the main thread. It first reconciles the phone's address
 * book against the local contact tables inside one database transaction, then builds an encrypted
 * request from those contact diffs, SIM and device data, location and the queued discovery list,
 * and sends it through the Retrofit endpoint. On a reply with code "0" it stores profile,
 * settings, packages and about data in preferences, merges the discovery, match and favorite user
 * lists into the user content provider, saves countries and broadcasts completion. The status code
 * is kept in a field so onPostExecute can react to it on the main thread.
 */
package com.selvevik.asiamessenger.connectivity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.AppConfigResponse;
import com.selvevik.asiamessenger.model.Contact;
import com.selvevik.asiamessenger.model.ContactSyncRequest;
import com.selvevik.asiamessenger.model.LikeRequest;
import com.selvevik.asiamessenger.model.NotificationSettings;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.ui.EditProfileActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.LocationUtils;
import com.selvevik.asiamessenger.utils.Logger;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class UserSyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created in the constructor by ApiClient.createApi() and used for the single Initialization
     * call.
     */
    MyApiEndpointInterface apiEndpoint;
    SyncCallback callback;
    /**
     * Filled from the decrypted reply in doInBackground and read again in onPostExecute; it stays
     * null when the call or decryption fails before parsing.
     */
    AppConfigResponse apiResponse;
    /**
     * Loaded in doInBackground and replaced by an empty list when nothing is stored, so the
     * request never carries a null queue.
     */
    List<LikeRequest> discoveryList;
    /**
     * The three contact lists come from ChatDatabase inside the transaction; if a step there
     * throws before they are assigned they stay null and go into the request as null.
     */
    ArrayList<Contact> updatedContacts;
    ArrayList<Contact> deletedContacts;
    ArrayList<Contact> newContacts;
    private Activity activity;
    /**
     * Starts at "99", which onPostExecute reports as no connection; it changes only once a reply
     * is parsed, and the outer catch sets it back to "99".
     */
    String statusCode = "99";
    /**
     * Action string of the broadcast sent at the end of a sync answered with "0".
     */
    public static String INITIALIZATION_COMPLETE_ACTION = "ACTION_INITIALIZATION_COMPLETE";
    Call<String> initRequest;

    /**
     * A fresh instance has a null callback, so the empty SyncCallback is always installed here.
     */
    public UserSyncTask(Activity aActivity) {
        this.activity = aActivity;
        if (callback == null) {
            callback = new SyncCallback() {
            };
        }
        apiEndpoint = ApiClient.createApi();
    }

    /**
     * Stages run in a fixed order: local contact reconciliation, request building, network call,
     * reply handling. Each stage has its own catch, so a database failure still lets the request
     * go out with whatever contact lists were set.
     */
    @Override
    protected Void doInBackground(Void... params) {

        try {
            try {
                ChatDatabase.getInstance();
                // Under Android SQLite transaction rules, everything up to
                // setTransactionSuccessful is committed together by the endTransaction in finally,
                // or rolled back as a whole if any step throws.
                ChatDatabase.database.beginTransaction();
                Logger.debug("getMyContactsCount()::" + ChatDatabase.getInstance().countAllContacts());

                ChatDatabase.getInstance().loadPhoneContacts(ApplicationContext.getContext());

                ChatDatabase.getInstance().removeDuplicateTempContacts();
                // The result of queryRemovedContactsWithNames is sent to the server as the deleted
                // contacts, updateMismatchedContactNames as the updated ones and importNewContacts
                // as the new ones.
                deletedContacts = ChatDatabase.getInstance().queryRemovedContactsWithNames();
                // The removed contacts are read before they are deleted, since after the delete
                // there would be nothing left to report.
                ChatDatabase.getInstance().deleteRemovedContacts();
                updatedContacts = ChatDatabase.getInstance().updateMismatchedContactNames();
                newContacts = ChatDatabase.getInstance().importNewContacts();
                // The temp rows are cleared last, after all three diff steps have run.
                ChatDatabase.getInstance().deleteAllTempContacts();
                ChatDatabase.getInstance();
                // Skipped when any step above throws, so endTransaction then rolls every change
                // back.
                ChatDatabase.database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logErrorIfDebug("ERROR:: UPDATING MY DB " + e.toString());
            } finally {
                ChatDatabase.getInstance();
                ChatDatabase.database.endTransaction();
            }

            // The discovery queue kept in preferences is sent with every request and the sent
            // entries are removed only after the server answers with code "0", so a failed call
            // keeps them for the next attempt.
            discoveryList = LikeRequest.loadFromPreferences("discovery_list", activity);
            if (discoveryList == null)
                discoveryList = new ArrayList<>();

            // Index 0 is sent as latitude and index 1 as longitude.
            double latLong[] = LocationUtils.getLastKnownLocation(activity);

            //Initialization Service
            ContactSyncRequest syncRequest = new ContactSyncRequest();
            syncRequest.setUserId(AppHelper.getEncryptedPref(activity, "user_id"));
            syncRequest.setMcc(AppHelper.getSimMcc(activity));
            syncRequest.setMnc(AppHelper.getSimMnc(activity));
            syncRequest.setAppId("2");
            syncRequest.setImsi(AppHelper.getImsi(activity));
            syncRequest.setLatitude(Double.toString(latLong[0]));
            syncRequest.setLongitude(Double.toString(latLong[1]));
            syncRequest.setDeviceModel(AppHelper.getDeviceName());
            syncRequest.setPushId(AppHelper.getEncryptedPref(activity, "gcm_token"));
            // Sent as "1" on the first sync of a day and "0" afterwards; see getDateChangeFlag.
            syncRequest.setIsGetUsers(getDateChangeFlag());
            syncRequest.setCountryCode(AppHelper.getEncryptedPref(activity, "country_key_code"));
            syncRequest.setDeletedContacts(deletedContacts);
            syncRequest.setUpdatedContacts(updatedContacts);
            syncRequest.setNewContacts(newContacts);
            syncRequest.setDiscoveryQueue(discoveryList);

            // The same key encrypts the request and decrypts the reply.
            String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
            Gson gson = new Gson();
            // The Gson JSON of the whole request is what gets encrypted and sent as the single
            // call argument.
            String jsonInString = AppHelper.stripQuotes(gson.toJson(syncRequest).toString());

            try {
                String enc = AesCrypto.encrypt(key, jsonInString);
                initRequest = apiEndpoint.Initialization(enc);
                // execute() blocks this background thread until the reply arrives; Retrofit's
                // body() is null when the HTTP response is not successful.
                final String resp = initRequest.execute().body();

                try {
                    apiResponse = gson.fromJson(AesCrypto.decrypt(key, AppHelper.stripQuotes(resp)), AppConfigResponse.class);
                    // statusCode is set before the "0" check, so every server code, not only
                    // success, reaches onPostExecute.
                    statusCode = apiResponse.getStatusCode().getCode();
                    if (apiResponse.getStatusCode().getCode().equals("0")) {
                        LikeRequest.removeFromPreferences(discoveryList, "discovery_list", activity);
                        // The app link is stored only when it is non-null, non-empty, not "0" and
                        // contains "http:"; otherwise nothing is written here.
                        if (apiResponse.getAbout() != null && apiResponse.getAbout().getAppLink() != null && !apiResponse.getAbout().getAppLink().equals("") && !apiResponse.getAbout().getAppLink().equals("0") && apiResponse.getAbout().getAppLink().contains("http:")) {
                            AppHelper.setAppLink(activity, apiResponse.getAbout().getAppLink());
                        }
                        NotificationSettings mySettings = (NotificationSettings) AppHelper.getObjectPref("settings", activity, NotificationSettings.class);
                        // The locally stored extra setting is copied onto the server settings
                        // before they overwrite the "settings" preference, so that value survives
                        // every sync; a first sync has none stored yet.
                        if (mySettings != null) apiResponse.getSettings().setExtra(mySettings.getExtra());
                        // Each section of the reply overwrites its own preference key.
                        AppHelper.putObjectPref(apiResponse.getPackages(), "packages_object", activity);
                        AppHelper.putObjectPref(apiResponse.getProfile(), "myProfile", activity);
                        AppHelper.putObjectPref(apiResponse.getAbout(), "about", activity);
                        AppHelper.putObjectPref(apiResponse.getSettings(), "settings", activity);


                        // syncDiscover stores today's date as user_date after a successful batch,
                        // so the discovery list is merged at most once a day; a failed batch
                        // leaves the date alone and the next sync merges again.
                        if (getDateChangeFlag().equals("1")) {
                            syncDiscover(apiResponse.getDiscoveryQueue());
                        }
                        // Each merge queries the provider afresh after the previous batch was
                        // applied, so syncFavorites sees the match flags just written by
                        // syncMatches; the order decides which rows still have another flag and
                        // survive.
                        syncMatches(apiResponse.getMatches());
                        syncFavorites(apiResponse.getFavorites());
                        ChatDatabase.saveCountriesAndGovernorates(apiResponse.getCountries(), activity);

                        // When reg_status is not "completed" the profile editor is opened and this
                        // activity finished; the completion broadcast below is still sent.
                        if (!AppHelper.getEncryptedPref(activity, "reg_status").equals("completed")) {
                            Intent m = new Intent(activity, EditProfileActivity.class);
                            m.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(m);
                            activity.finish();
                        }

                        // Sent only on a "0" answer, after all preferences and provider merges
                        // above.
                        Intent i = new Intent(INITIALIZATION_COMPLETE_ACTION);
                        activity.sendBroadcast(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.error_occured));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            statusCode = "99";
        }

        return null;
    }

    /**
     * Runs on the main thread with the status code doInBackground left in the field.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (statusCode != null) {
            switch (statusCode) {
                // Success needs no further action here; all its work was done in doInBackground.
                case "0":
                    break;
                // A sticky broadcast, so a receiver registered after it was sent still gets the
                // update link and message.
                case "7":
                    String updateLink = apiResponse.getUpdateLink();
                    String updateText = apiResponse.getStatusCode().getMessageToDisplay();
                    Intent i = new Intent("ACTION_FORCEUPDATE");
                    i.putExtra("NOTIFICATION_FORCEUPDATE_URL", updateLink);
                    i.putExtra("NOTIFICATION_FORCEUPDATE_TEXT", updateText);
                    activity.sendStickyBroadcast(i);
                    break;
                // Also reached when no parsable reply came back, since statusCode keeps its
                // initial "99".
                case "99":
                    SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.no_connection));
                    break;
                default:
                    // Any other server code clears all local contacts and then passes the full
                    // status object to ApiClient.handleResponseCode.
                    ChatDatabase.getInstance().deleteAllContacts();
                    ApiClient.handleResponseCode(activity, apiResponse.getStatusCode());
                    break;
            }
        }
    }

    /**
     * Returns "0" when the stored user_date equals today's date from AppHelper.getCurrentDate and
     * "1" otherwise, including when nothing is stored yet. Example: with a stored date equal to
     * today the result is "0", so discovery users are neither requested nor merged.
     */
    public String getDateChangeFlag() {
        String userDate = AppHelper.getEncryptedPref(activity, "user_date");
        if (userDate != null && userDate.equals(AppHelper.getCurrentDate(activity))) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Merges the server favorites into the user provider: it loads every local row with any of the
     * favorite, match, discover or blocked flags, pairs them with the list by user id, and builds
     * one batch of updates, deletes and inserts.
     */
    public void syncFavorites(List<UserModel> list) {
        Uri uri = ProviderContract.UserColumns.CONTENT_URI;
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(uri, null, "user_isfavorite = 1 OR user_ismatch = 1 OR user_isdiscover = 1 OR user_isblocked = 1", null, null);

        // Keys are user ids as decimal strings so they compare equal to the user_id column read
        // with getString; if the list holds the same id twice, the later entry wins.
        HashMap<String, UserModel> inputMap = new HashMap<>();
        for (UserModel aObject : list) {
            inputMap.put(Integer.toString(aObject.getIdUser()), aObject);
        }

        while (cursor.moveToNext()) {
            UserModel match = inputMap.get(cursor.getString(cursor.getColumnIndex("user_id")));
            int aRowId = cursor.getInt(cursor.getColumnIndex("_id"));

            if (match != null) {
                // If the item exists in the server data update the local one
                batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                        .withValue("user_firstname", match.getFirstName())
                        .withValue("user_lastname", match.getLastName())
                        .withValue("user_fullname", match.getFullName())
                        .withValue("user_name", match.getName() == null ? "" : match.getName())
                        .withValue("user_msisdn", match.getMsisdn())
                        .withValue("user_birthdate", match.getDateOfBirth())
                        .withValue("user_maritalstatus", match.getMaritalStatusId())
                        .withValue("user_gender", match.getGender())
                        .withValue("image", match.getImage())
                        .withValue("country_code", match.getCountryCode())
                        .withValue("xmpp_domain", match.getXmppDomain())
                        .withValue("xmpp_port", match.getXmppPort())
                        .withValue("user_isliked", match.getIsLiked())
                        .withValue("user_islikeyou", match.getIsLikeYou())
                        .withValue("user_isblocked", match.getIsBlocked())
                        .withValue("user_isfavorite", 1)
                        .build());
                // Removing the matched id leaves in inputMap only users without a local row, which
                // the insert loop adds; a second local row with the same user_id finds no entry
                // and falls to the else branch.
                inputMap.remove(Integer.toString(match.getIdUser()));
            } else {
                // If the item is not present in the server data but is present locally, update it accordingly
                int isBlocked = cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                int isDiscovered = cursor.getInt(cursor.getColumnIndex("user_isdiscover"));
                int isMatched = cursor.getInt(cursor.getColumnIndex("user_ismatch"));
                // A row whose only flag was favorite is deleted. Example: blocked 0, discover 1,
                // match 0 keeps the row, with the favorite flag set to 0 and user_name blanked.
                if (isBlocked == 0 && isDiscovered == 0 && isMatched == 0) {
                    batchOperation.add(ContentProviderOperation.newDelete(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build()).build());
                } else {
                    batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                            .withValue("user_isfavorite", 0)
                            .withValue("user_name", "")
                            .build());
                }
            }
        }
        cursor.close();

        //Insert the rest
        for (UserModel upd : inputMap.values()) {
            // New favorite rows take user_isblocked from the server and user_isfavorite 1; the
            // match and discover flags are not written.
            batchOperation.add(ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI)
                    .withValue("user_id", upd.getIdUser())
                    .withValue("user_firstname", upd.getFirstName())
                    .withValue("user_lastname", upd.getLastName())
                    .withValue("user_fullname", upd.getFullName())
                    .withValue("user_name", upd.getName() == null ? "" : upd.getName())
                    .withValue("user_msisdn", upd.getMsisdn())
                    .withValue("user_birthdate", upd.getDateOfBirth())
                    .withValue("user_maritalstatus", upd.getMaritalStatusId())
                    .withValue("user_gender", upd.getGender())
                    .withValue("image", upd.getImage())
                    .withValue("country_code", upd.getCountryCode())
                    .withValue("xmpp_domain", upd.getXmppDomain())
                    .withValue("xmpp_port", upd.getXmppPort())
                    .withValue("user_isliked", upd.getIsLiked())
                    .withValue("user_islikeyou", upd.getIsLikeYou())
                    .withValue("user_isblocked", upd.getIsBlocked())
                    .withValue("user_isfavorite", 1)
                    .build());
        }
        try {
            // All operations go in a single applyBatch call; a failure is only logged.
            activity.getContentResolver().applyBatch(ProviderContract.authority, batchOperation);
            // notifyChange runs only when the batch did not throw, letting content observers of
            // the user URI reload.
            activity.getContentResolver().notifyChange(ProviderContract.UserColumns.CONTENT_URI, null, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same merge as syncFavorites but for the match flag; matched rows are refreshed with
     * user_ismatch 1, and user_name is neither written on update nor on insert.
     */
    public void syncMatches(List<UserModel> list) {
        Uri uri = ProviderContract.UserColumns.CONTENT_URI;
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>();

        Cursor cursor = activity.getContentResolver().query(uri, null, "user_isfavorite = 1 OR user_ismatch = 1 OR user_isdiscover = 1 OR user_isblocked = 1", null, null);

        HashMap<String, UserModel> inputMap = new HashMap<>();
        for (UserModel aObject : list) {
            inputMap.put(Integer.toString(aObject.getIdUser()), aObject);
        }

        while (cursor.moveToNext()) {
            UserModel match = inputMap.get(cursor.getString(cursor.getColumnIndex("user_id")));
            int aRowId = cursor.getInt(cursor.getColumnIndex("_id"));

            if (match != null) {
                // If the item exists in the server data update the local one
                batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                        .withValue("user_firstname", match.getFirstName())
                        .withValue("user_lastname", match.getLastName())
                        .withValue("user_fullname", match.getFullName())
                        .withValue("user_msisdn", match.getMsisdn())
                        .withValue("user_birthdate", match.getDateOfBirth())
                        .withValue("user_maritalstatus", match.getMaritalStatusId())
                        .withValue("user_gender", match.getGender())
                        .withValue("image", match.getImage())
                        .withValue("country_code", match.getCountryCode())
                        .withValue("xmpp_domain", match.getXmppDomain())
                        .withValue("xmpp_port", match.getXmppPort())
                        .withValue("user_isliked", match.getIsLiked())
                        .withValue("user_islikeyou", match.getIsLikeYou())
                        .withValue("user_isblocked", match.getIsBlocked())
                        .withValue("user_ismatch", 1)
                        .build());
                inputMap.remove(Integer.toString(match.getIdUser()));
            } else {
                // If the item is not present in the server data but is present locally, update it accordingly
                int isBlocked = cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                int isDiscovered = cursor.getInt(cursor.getColumnIndex("user_isdiscover"));
                int isFavorite = cursor.getInt(cursor.getColumnIndex("user_isfavorite"));
                // Example: a row with blocked 0, discover 0 and favorite 1 is kept, and only its
                // user_ismatch becomes 0; with all three at 0 it is deleted.
                if (isBlocked == 0 && isDiscovered == 0 && isFavorite == 0) {
                    batchOperation.add(ContentProviderOperation.newDelete(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build()).build());
                } else {
                    batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                            .withValue("user_ismatch", 0)
                            .build());
                }
            }
        }
        cursor.close();

        //Insert the rest
        for (UserModel upd : inputMap.values()) {
            batchOperation.add(ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI)
                    .withValue("user_id", upd.getIdUser())
                    .withValue("user_firstname", upd.getFirstName())
                    .withValue("user_lastname", upd.getLastName())
                    .withValue("user_fullname", upd.getFullName())
                    .withValue("user_msisdn", upd.getMsisdn())
                    .withValue("user_birthdate", upd.getDateOfBirth())
                    .withValue("user_maritalstatus", upd.getMaritalStatusId())
                    .withValue("user_gender", upd.getGender())
                    .withValue("image", upd.getImage())
                    .withValue("country_code", upd.getCountryCode())
                    .withValue("xmpp_domain", upd.getXmppDomain())
                    .withValue("xmpp_port", upd.getXmppPort())
                    .withValue("user_isliked", upd.getIsLiked())
                    .withValue("user_islikeyou", upd.getIsLikeYou())
                    .withValue("user_isblocked", upd.getIsBlocked())
                    .withValue("user_ismatch", 1)
                    .build());
        }
        try {
            // This batch sends no change notification itself; doInBackground calls syncFavorites
            // right after, which notifies on success.
            activity.getContentResolver().applyBatch(ProviderContract.authority, batchOperation);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merge for the discovery flag, called from doInBackground only when getDateChangeFlag returns
     * "1"; on success it stores today's date as user_date, which turns that flag to "0" for the
     * rest of the day.
     */
    public void syncDiscover(List<UserModel> list) {
        Uri uri = ProviderContract.UserColumns.CONTENT_URI;
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>();

        Cursor cursor = activity.getContentResolver().query(uri, null, "user_isfavorite = 1 OR user_ismatch = 1 OR user_isdiscover = 1 OR user_isblocked = 1", null, null);

        HashMap<String, UserModel> inputMap = new HashMap<>();
        for (UserModel aObject : list) {
            inputMap.put(Integer.toString(aObject.getIdUser()), aObject);
        }

        while (cursor.moveToNext()) {
            UserModel match = inputMap.get(cursor.getString(cursor.getColumnIndex("user_id")));
            int aRowId = cursor.getInt(cursor.getColumnIndex("_id"));

            if (match != null) {
                // If the item exists in the server data update the local one
                batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                        .withValue("user_firstname", match.getFirstName())
                        .withValue("user_lastname", match.getLastName())
                        .withValue("user_fullname", match.getFullName())
                        .withValue("user_name", match.getName())
                        .withValue("user_msisdn", match.getMsisdn())
                        .withValue("user_birthdate", match.getDateOfBirth())
                        .withValue("user_maritalstatus", match.getMaritalStatusId())
                        .withValue("user_gender", match.getGender())
                        .withValue("image", match.getImage())
                        .withValue("country_code", match.getCountryCode())
                        .withValue("xmpp_domain", match.getXmppDomain())
                        .withValue("xmpp_port", match.getXmppPort())
                        .withValue("user_isliked", match.getIsLiked())
                        .withValue("user_islikeyou", match.getIsLikeYou())
                        .withValue("user_isblocked", match.getIsBlocked())
                        .withValue("user_isdiscover", 1)
                        .build());
                inputMap.remove(Integer.toString(match.getIdUser()));
            } else {
                // If the item is not present in the server data but is present locally, update it accordingly
                int isBlocked = cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                int isFavorite = cursor.getInt(cursor.getColumnIndex("user_isfavorite"));
                int isMatched = cursor.getInt(cursor.getColumnIndex("user_ismatch"));
                // Example: a row with blocked 0, favorite 0 and match 1 is kept with
                // user_isdiscover 0; with all three at 0 it is deleted.
                if (isBlocked == 0 && isFavorite == 0 && isMatched == 0) {
                    batchOperation.add(ContentProviderOperation.newDelete(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build()).build());
                } else {
                    batchOperation.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(aRowId)).build())
                            .withValue("user_isdiscover", 0)
                            .build());
                }
            }
        }
        cursor.close();
        //Insert the rest
        for (UserModel upd : inputMap.values()) {
            batchOperation.add(ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI)
                    .withValue("user_id", upd.getIdUser())
                    .withValue("user_firstname", upd.getFirstName())
                    .withValue("user_lastname", upd.getLastName())
                    .withValue("user_fullname", upd.getFullName())
                    .withValue("user_name", upd.getName())
                    .withValue("user_msisdn", upd.getMsisdn())
                    .withValue("user_birthdate", upd.getDateOfBirth())
                    .withValue("user_maritalstatus", upd.getMaritalStatusId())
                    .withValue("user_gender", upd.getGender())
                    .withValue("image", upd.getImage())
                    .withValue("country_code", upd.getCountryCode())
                    .withValue("xmpp_domain", upd.getXmppDomain())
                    .withValue("xmpp_port", upd.getXmppPort())
                    .withValue("user_isliked", upd.getIsLiked())
                    .withValue("user_islikeyou", upd.getIsLikeYou())
                    .withValue("user_isblocked", upd.getIsBlocked())
                    .withValue("user_isfavorite", upd.getReserved2() != null ? upd.getReserved2().intValue() : 0)
                    .withValue("user_isdiscover", 1)
                    .build());
        }
        try {
            activity.getContentResolver().applyBatch(ProviderContract.authority, batchOperation);
            activity.getContentResolver().notifyChange(ProviderContract.UserColumns.CONTENT_URI, null, false);
            // Reached only when applyBatch did not throw, so a failed merge leaves the date
            // unchanged and the next sync sends isGetUsers "1" again.
            AppHelper.putEncryptedPref(activity, AppHelper.getCurrentDate(activity), "user_date");
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Declares no methods; the constructor installs an empty anonymous instance of it.
     */
    public interface SyncCallback {

    }

}
