/*
 * An IntentService that handles one search intent at a time on its worker thread. startSearch
 * packs the target user id and the receiver into the intent. onHandleIntent reports running,
 * builds a UserOption from the stored own profile, encrypts its JSON with the stored key, posts it
 * synchronously and decrypts the reply. Only HTTP 200 with a decoded status code of "0" counts as
 * success; every other outcome, exceptions included, is reported as STATUS_ERROR after the running
 * result.
 */
package com.selvevik.asiamessenger.connectivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.model.UserOption;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.model.UserSearchResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;

import retrofit2.Response;

/**
 * Background API jobs that report through a ResultReceiver: 0 when the job starts, 1 with the reply
 * JSON in Intent.EXTRA_TEXT when it succeeds, 2 when it fails.
 * startSearch looks up one user by id with the backend's Search method.
 */
public class APIService extends IntentService {
    private static final String TAG = "APIService";
    private static final String ACTION_SEARCH = "com.selvevik.asiamessenger.connectivity.action.SEARCH";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_RECEIVER = "receiver";

    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    public APIService() {
        super("APIService");
    }

    public static void startSearch(Context context, String userId, ApiResultReceiver receiver) {
        Intent intent = new Intent(context, APIService.class);
        intent.setAction(ACTION_SEARCH);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action are dropped without sending any result.
        if (intent == null || !ACTION_SEARCH.equals(intent.getAction())) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        send(receiver, STATUS_RUNNING, Bundle.EMPTY);
        try {
            // Any failure from here on, in preferences, encryption, the network call or parsing,
            // is caught below and reported as STATUS_ERROR.
            UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
            UserOption userOption = new UserOption();
            userOption.setUserId(myProfile.getIdUser());
            userOption.setOption(userId);
            String encKey = AppHelper.getEncryptedPref(getApplicationContext(), "key_enc_dec");
            Gson gson = new Gson();
            // The JSON goes through stripQuotes before encryption, as the reply body does before
            // decryption below, matching the quoted-string form the endpoint uses.
            String encrypted = AesCrypto.encrypt(encKey, AppHelper.stripQuotes(gson.toJson(userOption)));
            // execute() blocks until the reply arrives, which is acceptable here because
            // onHandleIntent runs off the main thread.
            Response<String> response = ApiClient.createApi().Search(encrypted).execute();
            if (response.code() == 200) {
                String result = AesCrypto.decrypt(encKey, AppHelper.stripQuotes(response.body()));
                UserSearchResponse searchResponse = gson.fromJson(result, UserSearchResponse.class);
                if (searchResponse.getStatusCode() != null && "0".equals(searchResponse.getStatusCode().getCode())) {
                    Bundle bundle = new Bundle();
                    // The decrypted JSON text, not the parsed object, goes to the receiver, so the
                    // caller parses it again as UserSearchResponse.
                    bundle.putString(Intent.EXTRA_TEXT, result);
                    send(receiver, STATUS_FINISHED, bundle);
                    return;
                }
            }
            send(receiver, STATUS_ERROR, Bundle.EMPTY);
        } catch (Exception e) {
            Log.e(TAG, "Search failed: " + e);
            send(receiver, STATUS_ERROR, Bundle.EMPTY);
        }
    }

    private static void send(ResultReceiver receiver, int code, Bundle data) {
        if (receiver != null) {
            receiver.send(code, data);
        }
    }
}
