/*
 * Lets the user pick a subscription package from the list RegistrationActivity saved in
 * preferences, preselecting the one in the stored profile, and submits the choice to the server.
 * onCreate fills the shared packages list before the adapter is notified. The subscribe button
 * then sends the adapter's selectedId through submitPackage. The request is turned into JSON and
 * encrypted with the stored "key_enc_dec" key, and the reply is decrypted with the same key. On
 * success, a first registration marks payment as done and opens SplashActivity, while an "update"
 * launch only shows the server's message; both paths close the screen.
 */
package com.selvevik.asiamessenger.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.PackageListAdapter;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.Package;
import com.selvevik.asiamessenger.model.StatusMessageResponse;
import com.selvevik.asiamessenger.model.UserPackageRequest;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.ui.SplashActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ChoosePackageActivity extends AppCompatActivity {

    /**
     * The adapter is built on the same packages list instance, so items added in loadPackages
     * appear once notifyDataSetChanged runs.
     */
    public PackageListAdapter packageAdapter;
    MyApiEndpointInterface apiEndpoint;
    public List<Package> packages = new ArrayList<>();
    ProgressDialog progressDialog;
    /**
     * True when the launching intent carries any non-null "update" extra. It switches
     * submitPackage from the registration path to the message-only path.
     */
    boolean isUpdate = false;
    UserProfile profile;
    /**
     * The saved profile's current package id as a string. It stays null when no profile is stored,
     * so no package is preselected.
     */
    String packageId=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package);

        profile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);

        if (profile!=null){
            packageId=profile.getIdPackage();
        }

        getPackagesList().setHasFixedSize(true);

        getPackagesList().setLayoutManager(new LinearLayoutManager(this));

        packageAdapter = new PackageListAdapter(ChoosePackageActivity.this, packages);

        getPackagesList().setAdapter(packageAdapter);
        // The skip button is hidden here, but initListeners still gives it a handler that opens
        // SplashActivity and closes this screen.
        getSkipButton().setVisibility(View.GONE);

        // apiEndpoint is created a few lines later, but it is only used once the subscribe button
        // is clicked, so it exists by then.
        loadPackages();
        packageAdapter.notifyDataSetChanged();

        initListeners();

        apiEndpoint = ApiClient.createApi();

        if (getIntent().getStringExtra("update") != null) {
            isUpdate = true;
        }

    }




    public void initListeners() {

        getSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChoosePackageActivity.this,SplashActivity.class));
                finish();
            }
        });



        getSubscribeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               submitPackage(packageAdapter.selectedId);
            }
        });
    }


    /**
     * Copies the packages stored under "packages_object" into the shared list; if nothing is
     * stored, the list stays empty. The id check turns the package id into a string before
     * comparing, so a profile id "3" marks the package with id 3 as checked.
     */
    public void loadPackages() {
        List<Package> packageList = Package.loadFromPreferences("packages_object", this);
        if (packageList != null) {
            for (int i = 0; i < packageList.size(); i++) {
                Package usrPack = packageList.get(i);
                if (packageId!=null&&packageId.equals(usrPack.getPackageId()+"")){
                    usrPack.setChecked(true);
                }
                packages.add(usrPack);
            }
        }
    }

    public AppCompatTextView getSubscribeButton() {
        return (AppCompatTextView) findViewById(R.id.subscribe);
    }

    public AppCompatTextView getSkipButton() {
        return (AppCompatTextView) findViewById(R.id.skip_text);
    }

    public RecyclerView getPackagesList() {
        return (RecyclerView) findViewById(R.id.packagesRV);
    }

    /**
     * The request in flight, kept so that cancelling the progress dialog can cancel it.
     */
    Call<String> pendingCall;

    /**
     * Sends packID as a decimal string together with the user id from encrypted preferences. A
     * cancelable progress dialog is shown for the whole request.
     */
    public void submitPackage(final int packID) {
        progressDialog = ProgressDialog.show(ChoosePackageActivity.this, "", getString(R.string.Loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(pendingCall!=null)pendingCall.cancel();
            }
        });
        final UserPackageRequest pack = new UserPackageRequest();
        pack.setIdPackage(Integer.toString(packID));
        pack.setIdUser(AppHelper.getEncryptedPref(this, "user_id"));

        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");

        Gson gson = new Gson();

        // The JSON goes through AppHelper.stripQuotes before encryption, and the reply body goes
        // through the same step before decryption. Both directions use encKey.
        String json = AppHelper.stripQuotes(gson.toJson(pack).toString());

        try {
            String encstring = AesCrypto.encrypt(encKey, json);
            pendingCall = apiEndpoint.UpdatePackage(encstring);
            pendingCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only an HTTP 200 reply is decoded; any other code shows a generic error
                    // snackbar. The dialog is dismissed after either branch, even when decryption
                    // or parsing throws, because that exception is caught inside.
                    if (response.code() == 200) {
                        String body = response.body();
                        try {

                            body = AppHelper.stripQuotes(body);
                            String result = AesCrypto.decrypt(encKey, body);
                            StatusMessageResponse statusResponse = gson.fromJson(result, StatusMessageResponse.class);

                            // Status code "0" means success. Any other code is passed to
                            // ApiClient.handleResponseCode.
                            if (statusResponse.getStatusCode().getCode().equals("0")) {

                                if (!isUpdate){
                                    // During first registration, reg_status becomes
                                    // "PAYMENT_SUCCESSFULL" before SplashActivity opens.
                                    AppHelper.putEncryptedPref(ChoosePackageActivity.this, "PAYMENT_SUCCESSFULL", "reg_status");
                                    startActivity(new Intent(ChoosePackageActivity.this, SplashActivity.class));

                                }else{
                                    // In update mode, an empty messageToDisplay falls back to the
                                    // status code's own message.
                                    if (statusResponse.getMessageToDisplay().equals("")){
                                        Toast.makeText(getApplicationContext(), statusResponse.getStatusCode().getMessageToDisplay(), Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getApplicationContext(), statusResponse.getMessageToDisplay(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The screen finishes after any successful reply, in both modes.
                                ChoosePackageActivity.this.finish();
                            } else {
                                ApiClient.handleResponseCode(ChoosePackageActivity.this, statusResponse.getStatusCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(ChoosePackageActivity.this, getResources().getString(R.string.error_occured));
                        }

                    } else {
                        SnackbarUtils.showErrorSnackbar(ChoosePackageActivity.this, getResources().getString(R.string.error_occured));
                    }
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    SnackbarUtils.showErrorSnackbar(ChoosePackageActivity.this, getResources().getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e1) {
            // This is reached when encryption or building the call throws. The dialog is dismissed
            // and no request is sent.
            if (progressDialog != null)
                progressDialog.dismiss();
            e1.printStackTrace();
        }
    }

}
