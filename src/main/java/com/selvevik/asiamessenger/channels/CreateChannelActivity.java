/*
 * Screen where the user submits a Facebook id to request a new channel and picks whether it is
 * public or private. The visibility dialog sets visibilityType, which createChannel later sends as
 * the isPublic field; the create menu action checks the id length and then calls createChannel.
 * createChannel turns the request into JSON, encrypts it with the key from encrypted preferences,
 * sends it through Retrofit, and decrypts the reply with the same key into a StatusResponse. Code
 * "0" confirms success, closes the screen and broadcasts "action_get_channels". Code "-5" shows
 * the server's message and closes the screen. Every other code goes to
 * ApiClient.handleResponseCode.
 */
package com.selvevik.asiamessenger.channels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.AppSettings;
import com.selvevik.asiamessenger.model.FacebookConnectRequest;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateChannelActivity extends AppCompatActivity
{
    MyApiEndpointInterface apiService;
    Call<String> call;
    AppCompatEditText facebookIdEditText;
    RelativeLayout visibleToLayout;
    Dialog dialog;
    private RadioButton selectedRadioButton;
    AppCompatTextView visibleValueText;
    AppCompatTextView noticeText;
    RadioGroup visibleToRadioGroup;
    ImageView facebookInfoIcon;
    /**
     * Label of the radio button picked last; it is used only to derive visibilityType.
     */
    String visibility = "";
    /**
     * 0 means private and 1 means public. The value stays 0 until the user picks Public in the
     * dialog.
     */
    public int visibilityType = 0; // private

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);

        // Settings stored under "about" may be absent; the notice then keeps the text from the
        // layout.
        AppSettings appSettings = (AppSettings) AppHelper.getObjectPref("about",CreateChannelActivity.this, AppSettings.class);

        noticeText = (AppCompatTextView) findViewById(R.id.notice_txt);
        facebookIdEditText = (AppCompatEditText) findViewById(R.id.add_facebookid_et);
        visibleToLayout = (RelativeLayout) findViewById(R.id.visible_to_layout);
        visibleValueText = (AppCompatTextView) findViewById(R.id.visible_value);
        facebookInfoIcon = (ImageView) findViewById(R.id.facebook_info);

        if (appSettings != null){
            noticeText.setText(appSettings.getCreateChannelMsg());
        }

        initListeners();
        apiService = ApiClient.createApi();
    }

    void initListeners(){

        visibleToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVisibleToDialog();
            }
        });

        facebookInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFacebookHelp();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_create_channel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.action_create:

                // Needs at least two characters after trimming: "a" is rejected and "ab" is
                // accepted. The format is not checked.
                if (facebookIdEditText.getText().toString().trim().length() > 1) {
                    createChannel(AppHelper.getEncryptedPref(CreateChannelActivity.this,"user_id"),
                            facebookIdEditText.getText().toString().trim());
                }else {
                    SnackbarUtils.showSnackbar(CreateChannelActivity.this, getString(R.string.facebook_required));
                }
                // Returns true on both branches, so the menu event is consumed even when
                // validation fails.
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        // Returning false for unhandled items lets other handlers process them.
        return false;
    }

    //*************************** Webservice Calls **********************//

    public void createChannel(String userId,String facebookId){

        final FacebookConnectRequest facebookConnectRequest = new FacebookConnectRequest();
        facebookConnectRequest.setUserId(userId);
        facebookConnectRequest.setFacebookId(facebookId);
        // Integer.toString turns 0 or 1 into "0" or "1".
        facebookConnectRequest.setIsPublic(Integer.toString(visibilityType));

        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson gson = new Gson();

        // The JSON goes through AppHelper.stripQuotes before encryption, just as the reply goes
        // through it before decryption.
        String channelRequest = AppHelper.stripQuotes(gson.toJson(facebookConnectRequest).toString());

        try {
            // If encryption throws, no request is sent and the outer catch shows the generic
            // error.
            String encrypted = AesCrypto.encrypt(encKey, channelRequest);
            call =  apiService.requestChannel(encrypted);

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String>call, Response<String> response) {

                    // Only HTTP 200 is decrypted; any other status shows the generic error without
                    // reading the body.
                    if(response.code() == 200) {

                        String strResponse = response.body();

                        try {

                            String encryptedData = AppHelper.stripQuotes(strResponse);
                            String decrypted = AesCrypto.decrypt(encKey, encryptedData);

                            Gson gson = new Gson();
                            StatusResponse statusResponse = gson.fromJson(decrypted, StatusResponse.class);

                            // If the reply has no status code, the exception lands in the catch
                            // below and shows the generic error.
                            if(statusResponse.getStatusCode().getCode().equals("0"))
                            {
                                Toast.makeText(CreateChannelActivity.this, "Channel Created Successfully", Toast.LENGTH_SHORT).show();
                                // finish only schedules the end of the activity, so the broadcast
                                // below still goes out. Receivers must register the exact
                                // lowercase action "action_get_channels".
                                finish();
                                Intent intent = new Intent("action_get_channels");
                                sendBroadcast(intent);

                            }else if (statusResponse.getStatusCode().getCode().equals("-5")){
                                Toast.makeText(CreateChannelActivity.this, statusResponse.getStatusCode().getMessageToDisplay(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else{
                                ApiClient.handleResponseCode(CreateChannelActivity.this,statusResponse.getStatusCode());
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(CreateChannelActivity.this, getResources().getString(R.string.error_occured));
                        }

                    }else{
                        SnackbarUtils.showErrorSnackbar(CreateChannelActivity.this, getResources().getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Called when no HTTP response arrives. The screen stays open, so the user can
                    // tap create again.
                    SnackbarUtils.showErrorSnackbar(CreateChannelActivity.this, getResources().getString(R.string.internet_cnx_error));
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
            SnackbarUtils.showErrorSnackbar(CreateChannelActivity.this, getResources().getString(R.string.error_occured));
        }


    }
    public void showVisibleToDialog(){

        // A new dialog is built on every tap. The field keeps the current one so the listener can
        // dismiss it.
        dialog=new Dialog(this,R.style.ThemeDialogCustom);
        View view = getLayoutInflater().inflate(R.layout.dialog_visible_to, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        visibleToRadioGroup = (RadioGroup) view.findViewById(R.id.radiogroup_visibleto);

        visibleToRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedRadioButton = (RadioButton) view.findViewById(checkedId);
                visibleValueText.setText(selectedRadioButton.getText());
                visibility = selectedRadioButton.getText().toString();
                // The choice comes from the button's visible label: "public" in any letter case
                // gives 1, and any other label gives 0.
                if(visibility.equalsIgnoreCase("public")){
                    visibilityType = 1;
                } else {
                    visibilityType = 0;
                }
                // The dialog closes on the first pick; the row then shows that label through
                // visibleValueText.
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    public void showFacebookHelp(){


        // The dialog cannot be cancelled, so only OK closes it. The OK handler adds nothing,
        // because AlertDialog buttons dismiss the dialog themselves.
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateChannelActivity.this);
        builder.setMessage(getString(R.string.fb_help_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok) ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
