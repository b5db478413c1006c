/*
 * Reports a user (extra "user_id"): the user ticks the image and/or the nickname and may write a
 * reason; Send posts a UserReport through ReportUser, encrypted with the stored key. The image
 * box starts ticked when the caller passes "is_image" = "1". Nothing ticked and no reason written
 * shows an error; code "0" thanks the user and closes the screen.
 */
package com.selvevik.asiamessenger.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserReport;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The form is built in code rather than inflated. The fields hold the views created in onCreate,
 * the user being reported, and the single report call in flight with its dialog.
 */
public class ReportActivity extends BaseActivity {

    MyApiEndpointInterface apiInterface;
    Call<String> currentCall;
    ProgressDialog progressDialog;
    /**
     * Comes from the "user_id" extra; it is null when the extra is missing and is sent as it
     * stands.
     */
    String reportedId;
    AppCompatCheckBox imageBox;
    AppCompatCheckBox nicknameBox;
    AppCompatEditText reasonInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ids set below come from R.id, so the views carry ids the same way inflated views
        // would.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitle(R.string.report_title);
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        imageBox = new AppCompatCheckBox(this);
        imageBox.setId(R.id.report_image);
        imageBox.setText(R.string.report_image);
        form.addView(imageBox);
        nicknameBox = new AppCompatCheckBox(this);
        nicknameBox.setId(R.id.report_nickname);
        nicknameBox.setText(R.string.report_nickname);
        form.addView(nicknameBox);
        reasonInput = new AppCompatEditText(this);
        reasonInput.setId(R.id.report_reason);
        reasonInput.setHint(R.string.report_reason);
        reasonInput.setMinLines(3);
        form.addView(reasonInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AppCompatButton sendButton = new AppCompatButton(this);
        sendButton.setId(R.id.report_send);
        sendButton.setText(R.string.report_send);
        form.addView(sendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(form);
        setContentView(root);

        // With the toolbar set as the support action bar, a tap on its navigation icon reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);

        apiInterface = ApiClient.createApi();
        reportedId = getIntent().getStringExtra("user_id");
        // Only the exact string "1" ticks the box; any other value, or a missing extra, leaves it
        // clear.
        imageBox.setChecked("1".equals(getIntent().getStringExtra("is_image")));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After cancel, onFailure returns early for the cancelled call, so no snackbar appears on
        // the closing screen.
        if (currentCall != null)
            currentCall.cancel();
        if (progressDialog != null)
            progressDialog.dismiss();
        // Nulled so that any callback still running finds no dialog to dismiss.
        progressDialog = null;
    }

    public void sendReport() {
        String reason = reasonInput.getText().toString().trim();
        // The report is refused only when all three are empty. Nickname ticked with no reason
        // passes, and so does a reason with both boxes clear.
        if (!imageBox.isChecked() && !nicknameBox.isChecked() && reason.length() < 1) {
            SnackbarUtils.showErrorSnackbar(this, getString(R.string.report_nothing));
            return;
        }

        UserReport report = new UserReport();
        report.setReporterId(AppHelper.getEncryptedPref(this, "user_id"));
        report.setReportedId(reportedId);
        // Each box is sent as the string "1" when ticked and "0" when not.
        report.setImageReason(imageBox.isChecked() ? "1" : "0");
        report.setNickNameReason(nicknameBox.isChecked() ? "1" : "0");
        report.setReason(reason);

        // The user key stored at registration encrypts the request and decrypts the reply.
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();
        try {
            String encrypted = AesCrypto.encrypt(encKey, AppHelper.stripQuotes(gson.toJson(report)));
            // Shown only after encryption succeeds. This four-argument form of show makes a dialog
            // that Back cannot cancel.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.Loading), true);
            currentCall = apiInterface.ReportUser(encrypted);
            currentCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // A non-200 status keeps the form open with its input, so the user can send
                    // again.
                    if (response.code() != 200) {
                        SnackbarUtils.showErrorSnackbar(ReportActivity.this, getString(R.string.error_occured));
                        return;
                    }
                    try {
                        String result = AesCrypto.decrypt(encKey, AppHelper.stripQuotes(response.body()));
                        StatusResponse reply = gson.fromJson(result, StatusResponse.class);
                        // Only "0" closes the screen. Other codes go to handleResponseCode while
                        // the form stays open.
                        if (reply.getStatusCode().getCode().equals("0")) {
                            Toast.makeText(ReportActivity.this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            ApiClient.handleResponseCode(ReportActivity.this, reply.getStatusCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarUtils.showErrorSnackbar(ReportActivity.this, getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A call cancelled by onDestroy returns here before the dialog or snackbar is
                    // touched.
                    if (call.isCanceled())
                        return;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    SnackbarUtils.showErrorSnackbar(ReportActivity.this, getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The null check covers an exception thrown before any dialog was created.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
