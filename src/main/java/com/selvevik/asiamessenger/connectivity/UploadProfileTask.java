/*
 * Uploads the user's new profile photo, or clears it, in the background. The photo (JPEG) goes as
 * the multipart part "raw" to ApiClient.apiUrl + "Init/UploadFile", as the chat's uploads do, with
 * the headers "iduser", "imagesize", "imageextension", "IdApplication", plus "isprofile" = "1" and
 * "clearimage" = the clear flag ("0" upload, "1" remove the photo; a clear sends no part). The
 * reply is the quoted, encrypted FileLinkResponse; on code "0" the stored "myProfile" gets the new
 * image link ("" once cleared) and the screen's photo is updated. The progress dialog, when given,
 * is dismissed at the end; failures show the error snackbar.
 */
package com.selvevik.asiamessenger.connectivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.FileLinkResponse;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.ui.EditProfileActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Returns the decoded FileLinkResponse, or null for every failure: no bitmap to upload, a non-200
 * reply, or any exception. onPostExecute treats null as a generic error.
 */
public class UploadProfileTask extends AsyncTask<Void, Void, FileLinkResponse> {

    /**
     * Must match both the Content-Type header and the delimiter lines written into the body, and
     * must not appear inside the JPEG bytes.
     */
    static final String BOUNDARY = "----AsiaMessengerProfileBoundary";

    private Activity activity;
    private Bitmap bitmap;
    private String userId;
    /**
     * "1" means remove the photo; any other value uploads the bitmap.
     */
    private String clearFlag;
    private ProgressDialog progressDialog;

    public UploadProfileTask(Activity activity, Bitmap bitmap, String userId, String clearFlag, ProgressDialog progressDialog) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.userId = userId;
        this.clearFlag = clearFlag;
        this.progressDialog = progressDialog;
    }

    @Override
    protected FileLinkResponse doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            byte[] image = null;
            // Clearing skips compression. An upload without a bitmap stops here with null, before
            // any connection is opened.
            if (!"1".equals(clearFlag)) {
                if (bitmap == null) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                image = bytes.toByteArray();
            }

            connection = (HttpURLConnection) new URL(ApiClient.apiUrl + "Init/UploadFile").openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setRequestProperty("iduser", userId);
            // The byte count of the JPEG, or 0 when clearing, since no part is sent.
            connection.setRequestProperty("imagesize", String.valueOf(image != null ? image.length : 0));
            connection.setRequestProperty("imageextension", ".jpg");
            connection.setRequestProperty("IdApplication", "2");
            connection.setRequestProperty("isprofile", "1");
            connection.setRequestProperty("clearimage", clearFlag);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // When clearing, the body holds only the closing delimiter line.
            if (image != null) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"raw\"; filename=\"profile.jpg\"\r\n");
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                out.write(image);
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.flush();
            out.close();

            // Any status other than 200 yields null without reading the error stream.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // The "\A" delimiter makes the whole stream one token, and an empty reply gives "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String body = scanner.hasNext() ? scanner.next() : "";
            in.close();

            // The reply is unquoted, decrypted with the key stored in the encrypted preference
            // "key_enc_dec", then parsed from JSON.
            String key = AppHelper.getEncryptedPref(activity, "key_enc_dec");
            String result = AesCrypto.decrypt(key, AppHelper.stripQuotes(body));
            return new Gson().fromJson(result, FileLinkResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path once the connection has been opened, including the early null
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(FileLinkResponse response) {
        super.onPostExecute(response);
        // Dismisses before the result is examined, so the dialog also closes on failure.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (response == null || response.getStatusCode() == null) {
            SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.error_occured));
            return;
        }
        // A non-zero code is passed to handleResponseCode, which shows the server's message or a
        // generic error.
        if (!response.getStatusCode().getCode().equals("0")) {
            ApiClient.handleResponseCode(activity, response.getStatusCode());
            return;
        }

        // An empty string marks no photo, both after a clear and when the server returned no link.
        String image = "1".equals(clearFlag) || response.getFileLink() == null ? "" : response.getFileLink();
        // The stored profile is rewritten only if one exists; the screen update below does not
        // depend on it.
        UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", activity, UserProfile.class);
        if (myProfile != null) {
            myProfile.setImage(image);
            AppHelper.putObjectPref(myProfile, "myProfile", activity);
        }

        // The task can finish after the activity has gone, so the photo view is only touched on a
        // live EditProfileActivity.
        if (activity instanceof EditProfileActivity && !activity.isFinishing()) {
            if (image.equals("")) {
                ((EditProfileActivity) activity).getProfileCover().setImageResource(R.drawable.bg_no_photo);
            } else {
                ((EditProfileActivity) activity).getProfileCover().setImageURI(Uri.parse(image));
            }
        }
    }
}
