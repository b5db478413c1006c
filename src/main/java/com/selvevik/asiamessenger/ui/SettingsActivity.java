/*
 * Shows and edits the user's privacy, notification and language settings, and lets the user
 * deactivate the account. onCreate binds the views and calls init. init fills the switches and
 * language radio buttons from the NotificationSettings object cached under the "settings"
 * preference, wires the about links from the "about" preference, and hides the subscription and
 * deactivation controls according to the "myProfile" preference. The toolbar save action calls
 * save, which turns the switch states into JSON, encrypts it with the stored key and posts it; on
 * status "0" it writes the new values back to "settings" and either finishes or, if the language
 * changed, restarts the process. deactivate follows the same encrypt, post and decrypt path and,
 * on success, wipes local data and relaunches the Launcher in a fresh task. Both network methods
 * share pendingCall and progressDialog, so cancelling the dialog cancels whichever request was
 * started last.
 */
package com.selvevik.asiamessenger.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.callwebrtc.CallService;
import com.selvevik.asiamessenger.chat.SettingsChatActivity;
import com.selvevik.asiamessenger.chat.service.Messages_service;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.AppSettings;
import com.selvevik.asiamessenger.model.NotificationSettingsRequest;
import com.selvevik.asiamessenger.model.NotificationSettings;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.IdUserRequest;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.provider.GovernorateProviderContract;
import com.selvevik.asiamessenger.provider.PymkProviderContract;
import com.selvevik.asiamessenger.provider.ChannelProviderContract;
import com.selvevik.asiamessenger.provider.CountryProviderContract;
import com.selvevik.asiamessenger.registration.ChoosePackageActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends BaseActivity {

    SwitchCompat switchId, switchLocation,switchBirthday,switchChannels;
    SwitchCompat switchNearby,switchBirthdayReminder,switchShowNotifications;
    RelativeLayout privacyPolicyLayout,termsLayout,faqLayout,chatSettingsLayout;
    RelativeLayout subscriptionLayout ;
    AppCompatTextView copyrightLabel, versionLabel, expiryDateLabel;
    AppCompatTextView subscriptionLabel,subscriptionHLabel;
    AppCompatButton deactivateButton;

    /**
     * Copy of the "settings" preference, loaded in init. It stays null if nothing was stored; save
     * then creates it, but only after a successful reply.
     */
    NotificationSettings settingsModel;

    /**
     * Language codes kept as strings: "1" English, "2" Arabic, "4" Kurdish, as mapped in init and
     * getSelectedLanguage. init sets originalLanguage, and after a successful save it is compared
     * with selectedLanguage to choose between finish and a full restart.
     */
    String originalLanguage, selectedLanguage;

    MyApiEndpointInterface apiService;
    /**
     * Holds only the most recent request from save or deactivate. Starting a second request
     * replaces this reference, so the dialog's cancel listener can abort only the latest one.
     */
    Call<String> pendingCall;
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);
        getSupportActionBar().setTitle(getString(R.string.menu_settings));

        switchId = (SwitchCompat) findViewById(R.id.switch_id);
        switchLocation = (SwitchCompat) findViewById(R.id.switch_location);
        switchBirthday = (SwitchCompat) findViewById(R.id.switch_birthday);
        switchChannels = (SwitchCompat) findViewById(R.id.switch_channels);

        switchNearby = (SwitchCompat) findViewById(R.id.switch_nearby);
        switchBirthdayReminder = (SwitchCompat) findViewById(R.id.switch_birthday_reminder);
        switchShowNotifications = (SwitchCompat) findViewById(R.id.switch_show_notifications);

        subscriptionLabel = (AppCompatTextView) findViewById(R.id.subscription_label);
        subscriptionLayout = (RelativeLayout) findViewById(R.id.subscription_layout);
        subscriptionHLabel = (AppCompatTextView) findViewById(R.id.subscription_h_label);

        // The "update" extra is stored as the String "true", not as a boolean extra.
        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(SettingsActivity.this, ChoosePackageActivity.class);
                i.putExtra("update","true");
                startActivity(i);
            }
        });

        privacyPolicyLayout = (RelativeLayout) findViewById(R.id.privacy_policy_layout);
        termsLayout = (RelativeLayout) findViewById(R.id.terms_layout);
        faqLayout = (RelativeLayout) findViewById(R.id.faq_layout);
        versionLabel = (AppCompatTextView) findViewById(R.id.version_label);
        copyrightLabel = (AppCompatTextView) findViewById(R.id.copyright_label);
        expiryDateLabel = (AppCompatTextView) findViewById(R.id.expiry_date_label);
        chatSettingsLayout = (RelativeLayout) findViewById(R.id.chat_settings_layout);

        chatSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SettingsChatActivity.class));
            }
        });

        deactivateButton = (AppCompatButton) findViewById(R.id.deactivate_account);

        // The API client must exist before save or deactivate is called, because both send their
        // requests through apiService.
        apiService = ApiClient.createApi();
        init();
    }
    /**
     * Fills the screen from three cached preference objects and sets the initial language choice.
     * It must run after the views are bound in onCreate, because every step writes to those
     * fields.
     */
    public void init(){
        settingsModel = (NotificationSettings)AppHelper.getObjectPref("settings", SettingsActivity.this, NotificationSettings.class);
        if(settingsModel!=null){
            // Each flag is stored as the string "1" for on; any other value leaves the switch off,
            // for example "0" or "2".
            switchId.setChecked(settingsModel.getEnableIdUser().equals("1"));
            switchLocation.setChecked(settingsModel.getEnableLocation().equals("1"));
            switchBirthday.setChecked(settingsModel.getEnableBirthDay().equals("1"));
            switchChannels.setChecked(settingsModel.getChannelsNotification().equals("1"));

            switchNearby.setChecked(settingsModel.getNearbyNotification().equals("1"));
            switchBirthdayReminder.setChecked(settingsModel.getBirthdayNotification().equals("1"));
            switchShowNotifications.setChecked(settingsModel.getChatNotification().equals("1"));
        }


        final AppSettings appSettings = (AppSettings) AppHelper.getObjectPref("about", SettingsActivity.this, AppSettings.class);
        if(appSettings!=null){

            privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(SettingsActivity.this, WebviewActivity.class);
                    i.putExtra(WebviewActivity.EXTRA_URL,appSettings.getPrivacy());
                    startActivity(i);
                }
            });
            termsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(SettingsActivity.this,WebviewActivity.class);
                    i.putExtra(WebviewActivity.EXTRA_URL,appSettings.getTerms());
                    startActivity(i);
                }
            });
            faqLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i=new Intent(SettingsActivity.this, WebviewActivity.class);
                    i.putExtra(WebviewActivity.EXTRA_URL, appSettings.getFaq());
                    startActivity(i);
                }
            });

            copyrightLabel.setText(appSettings.getRights());
        }

        // The version text comes from the installed package's versionName. If the lookup fails,
        // the exception is only printed and the label keeps its layout text.
        PackageManager pm = SettingsActivity.this.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(SettingsActivity.this.getPackageName(), 0);
            versionLabel.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UserProfile myModel = (UserProfile) AppHelper.getObjectPref("myProfile", SettingsActivity.this, UserProfile.class);

        if(myModel!=null){
            // A null or empty expiry date hides the label instead of showing the prefix string
            // with nothing after it.
            if(myModel.getExpiryDate()!=null && !myModel.getExpiryDate() .equals("")) {
                expiryDateLabel.setText(getString(R.string.expiry_date) + " " + myModel.getExpiryDate());
            }
            else
                expiryDateLabel.setVisibility(View.GONE);

            // When getIsShowSub is false, the subscription header, row and label are hidden
            // together.
            if(!myModel.getIsShowSub()){
                subscriptionLabel.setVisibility(View.GONE);
                subscriptionLayout.setVisibility(View.GONE);
                subscriptionHLabel.setVisibility(View.GONE);
            }
        }

        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deactivate();
            }
        });

        // The button's visibility is set explicitly both ways on every init, so it follows the
        // profile's hide flag.
        if(myModel==null || myModel.getHideDeactivation()){
            deactivateButton.setVisibility(View.GONE);
        }else{
            deactivateButton.setVisibility(View.VISIBLE);

        }

        getLanguageGroup().getCheckedRadioButtonId();

        // Extra "2" checks Arabic and "4" checks Kurdish. A missing settings object, a null extra
        // or "1" falls to the else branch and checks English. Any other value, such as "3", checks
        // no button here and leaves originalLanguage null, so any later successful save counts as
        // a language change and restarts the app.
        if(settingsModel != null && settingsModel.getExtra() != null && !settingsModel.getExtra().equals("1")) {
            if(settingsModel.getExtra().equals("2")) {
                getArabicButton().setChecked(true);
                originalLanguage = "2";
            } else if(settingsModel.getExtra().equals("4")) {
                getKurdishButton().setChecked(true);
                originalLanguage = "4";
            }
        }
        else {
            getEnglishButton().setChecked(true);
            originalLanguage = "1";
        }

    }

    /**
     * The language views are looked up again on every call rather than kept in fields.
     */
    public RadioGroup getLanguageGroup() {
        return (RadioGroup) findViewById(R.id.languageRG);
    }

    public RadioButton getEnglishButton() {
        return (RadioButton) findViewById(R.id.englishLang);
    }

    public RadioButton getArabicButton() {
        return (RadioButton) findViewById(R.id.arabicLang);
    }

    public RadioButton getKurdishButton() {
        return (RadioButton) findViewById(R.id.kurdishLang);
    }

    /**
     * Checks English, Arabic and Kurdish in that order and returns the code of the first checked
     * one; if none is checked it returns "1". Example: only Kurdish checked gives "4".
     */
    public String getSelectedLanguage() {
        String selectedLocal = "1";
        if(getEnglishButton().isChecked())
            selectedLocal = "1";
        else if(getArabicButton().isChecked())
            selectedLocal = "2";
        else if(getKurdishButton().isChecked())
            selectedLocal = "4";
        return selectedLocal;
    }


    /**
     * Builds the request from the current switch states, encrypts it and sends it asynchronously.
     * The cached settings change only after the server answers status "0", so a rejected or failed
     * save leaves the "settings" preference as it was.
     */
    public void save(){

        progressDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.Loading), true);
        // Cancelable so the user can back out. The listener cancels pendingCall, and Retrofit then
        // reports the cancelled call through onFailure, which dismisses the dialog.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (pendingCall != null) pendingCall.cancel();
            }
        });


        // The profile is read again here rather than kept from init, so the user id sent is the
        // one stored at save time.
        UserProfile myModel = (UserProfile)AppHelper.getObjectPref("myProfile", SettingsActivity.this, UserProfile.class);

        final NotificationSettingsRequest request = new NotificationSettingsRequest();
        request.setEnableIdUser(switchId.isChecked()?"1":"0");
        request.setUserId(myModel.getIdUser());
        request.setEnableLocation(switchLocation.isChecked()?"1":"0");
        request.setEnableBirthDay(switchBirthday.isChecked()?"1":"0");
        request.setChannelsNotification(switchChannels.isChecked()?"1":"0");

        request.setNearbyNotification(switchNearby.isChecked()?"1":"0");
        request.setBirthdayNotification(switchBirthdayReminder.isChecked()?"1":"0");
        request.setChatNotification(switchShowNotifications.isChecked()?"1":"0");
        // EnableNumber takes its value from the same switch as EnableIdUser; no separate control
        // feeds it.
        request.setEnableNumber(switchId.isChecked()?"1":"0");

        // Captured before the request is sent, so the check in onResponse uses the choice made
        // when save was pressed, even if the user changes the buttons while waiting.
        selectedLanguage = getSelectedLanguage();
        // Encryption
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        // The request goes through AppHelper.stripQuotes before encryption, and the reply goes
        // through it again before decryption.
        String str = gson.toJson(request).toString();
        str = AppHelper.stripQuotes(str);
        try {
            // If AesCrypto.encrypt throws, the outer catch dismisses the dialog and no request is
            // sent.
            String data = AesCrypto.encrypt(encKey, str);
            Logger.debug("SetSettingsModel:: " + str);
            pendingCall = apiService.setSettings(data);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is handled. Its body is an encrypted string, decrypted with
                    // the same encKey that encrypted the request.
                    if (response.code() == 200) {
                        String res = response.body();
                        try {
                            res = AppHelper.stripQuotes(res);

                            String dec = AesCrypto.decrypt(encKey, res);
                            Logger.debug("SetSettingsModel:: return :: " + dec);

                            StatusResponse statusResp = gson.fromJson(dec, StatusResponse.class);
                            // Status code "0" means the save was accepted; any other code goes to
                            // ApiClient.handleResponseCode.
                            if (statusResp.getStatusCode().getCode().equals("0")) {

                                // Copies every switch field from the request, so the cached object
                                // matches what the server accepted. The extra keeps its old value
                                // unless the language changed.
                                if(settingsModel==null) settingsModel = new NotificationSettings();
                                settingsModel.setEnableIdUser(request.getEnableIdUser());
                                settingsModel.setEnableBirthDay(request.getEnableBirthDay());
                                settingsModel.setEnableLocation(request.getEnableLocation());
                                settingsModel.setChannelsNotification(request.getChannelsNotification());
                                settingsModel.setNearbyNotification(request.getNearbyNotification());
                                settingsModel.setBirthdayNotification(request.getBirthdayNotification());
                                settingsModel.setChatNotification(request.getChatNotification());
                                settingsModel.setEnableNumber(request.getEnableNumber());

                                // A changed language is written as the extra before restartApp,
                                // because the process exits there. On the next launch, init reads
                                // the code back from this preference.
                                if(!selectedLanguage.equals(originalLanguage)){
                                    settingsModel.setExtra(selectedLanguage);
                                    AppHelper.putObjectPref(settingsModel, "settings", SettingsActivity.this);
                                    ((ApplicationContext)getApplicationContext()).setLanguage(((ApplicationContext)getApplicationContext()).getLang());
                                    restartApp();
                                }
                                else {
                                    AppHelper.putObjectPref(settingsModel, "settings", SettingsActivity.this);
                                    finish();
                                }
                            } else {
                                ApiClient.handleResponseCode(SettingsActivity.this, statusResp.getStatusCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Inflates menu_edit_profile, which provides the action_save item handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home acts like back, and save starts the network save. Any other item returns false so
        // the framework can handle it.
        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                save();
                return true;
        }

        return false;
    }

    /**
     * Pops the first non-empty back stack it finds: first fm itself, then the child managers of
     * visible fragments, searched depth first. It returns true as soon as one pop is scheduled, so
     * one back press pops only one level. popBackStack is asynchronous, so the fragment is removed
     * after this method returns.
     */
    private boolean popFragmentBackStack(FragmentManager fm) {
        if (fm == null) return false;
        // first try to pop this container
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        // then pop nested fragments recursively
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                // Null entries and hidden fragments are skipped, so an invisible fragment's stack
                // cannot take the back press.
                if (fragment==null || !fragment.isVisible()) continue;
                if (popFragmentBackStack(fragment.getChildFragmentManager()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The activity handles back itself, and closes, only when no fragment stack could be
        // popped.
        if(popFragmentBackStack(getSupportFragmentManager())) return;
        super.onBackPressed();
    }


    /**
     * Sends the user id, encrypted the same way as in save, to the deactivation endpoint. On
     * status "0" it clears every local store this code touches and relaunches the Launcher. Any
     * other status goes to handleResponseCode and the screen stays open.
     */
    public void deactivate(){

        progressDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.Loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                if (pendingCall != null) pendingCall.cancel();
            }
        });


        UserProfile myModel = (UserProfile)AppHelper.getObjectPref("myProfile", SettingsActivity.this, UserProfile.class);

        final IdUserRequest request = new IdUserRequest();
        request.setIdUser(myModel.getIdUser());

        // Encryption
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        String str = gson.toJson(request).toString();
        str = AppHelper.stripQuotes(str);
        try {
            String data = AesCrypto.encrypt(encKey, str);
            Logger.debug("SetSettingsModel:: " + str);
            pendingCall = apiService.DeactivateAccount(data);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200) {
                        String res = response.body();
                        try {
                            res = AppHelper.stripQuotes(res);

                            String dec = AesCrypto.decrypt(encKey, res);

                            StatusResponse statusResp = gson.fromJson(dec, StatusResponse.class);
                            if (statusResp.getStatusCode().getCode().equals("0")) {

                                // Local data is removed layer by layer: preferences first, then
                                // every ChatDatabase table, then each provider's rows through
                                // delete calls with a null selection, which match all rows.
                                AppHelper.clearPrefs(SettingsActivity.this);
                                ChatDatabase.getInstance().clearAllTables();

                                SettingsActivity.this.getContentResolver().delete(ProviderContract.EntryContract.CONTENT_URI, null, null);
                                SettingsActivity.this.getContentResolver().delete(ChannelProviderContract.ChannelContract.CONTENT_URI, null, null);

                                SettingsActivity.this.getContentResolver().delete(PymkProviderContract.PymkContract.CONTENT_URI, null, null);

                                SettingsActivity.this.getContentResolver().delete(ProviderContract.UserColumns.CONTENT_URI, null, null);

                                SettingsActivity.this.getContentResolver().delete(CountryProviderContract.CountryContract.CONTENT_URI, null, null);

                                SettingsActivity.this.getContentResolver().delete(GovernorateProviderContract.GovernorateContract.CONTENT_URI, null, null);

                                // Both background services are stopped so neither keeps running
                                // after the account's data is wiped.
                                SettingsActivity.this.stopService(new Intent(SettingsActivity.this, CallService.class));
                                SettingsActivity.this.stopService(new Intent(SettingsActivity.this, Messages_service.class));

                                AppHelper.setAppLink(SettingsActivity.this,"installed","shortcut");

                                // Also logs out any Facebook session held by the SDK's
                                // LoginManager.
                                if(LoginManager.getInstance()!=null)
                                    LoginManager.getInstance().logOut();


                                // CLEAR_TASK together with NEW_TASK removes this activity and the
                                // rest of the back stack, so back cannot return to screens of the
                                // deactivated account.
                                Intent intent = new Intent(SettingsActivity.this, Launcher.class);
                                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));

                            } else {
                                ApiClient.handleResponseCode(SettingsActivity.this, statusResp.getStatusCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Starts the package's launch activity in a cleared task and then ends the process with
     * System.exit(0). The next start therefore builds ApplicationContext again and reads the newly
     * saved language, and no code after a call to restartApp runs.
     */
    public void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mStartActivity);
        System.exit(0);
    }


}
