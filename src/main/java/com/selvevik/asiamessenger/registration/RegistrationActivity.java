/*
 * Second registration step: the user types the pin code they received, and verifyPinCode sends it
 * to the server with the device IMSI, user id and push token, encrypted with the stored key. The
 * decoded reply decides what happens next. Several packages lead to ChoosePackageActivity with the
 * list saved under "packages_object", a single package marks payment as done and opens Launcher,
 * and a wrong pin shows an error. A five-second countdown runs on screen and then shows the
 * call-me text. PINCODE_ACTION names the in-app broadcast that SMSReceiver sends with a pin read
 * from an SMS; while the screen is in front, that pin fills the pin field.
 */
package com.selvevik.asiamessenger.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.Launcher;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.DeviceInfoRequest;
import com.selvevik.asiamessenger.model.PackagesResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends Activity {


    /**
     * Built when the class loads, so ApplicationContext must already hold a context by then. The
     * app_name resource is part of the action string.
     */
    public static final String PINCODE_ACTION = "messenger_pincode_" + ApplicationContext.getContext().getString(R.string.app_name);


    /**
     * Set by showProgress, which creates a new dialog on every call; hideProgress dismisses only
     * the latest one.
     */
    public Dialog progressDialog;
    MyApiEndpointInterface apiEndpoint;


    void showProgress() {
        progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progressbar_view);
        progressDialog.show();

    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Puts the pin that SMSReceiver read from an SMS into the pin field. */
    BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPhoneInput().setText(intent.getBundleExtra("DATA").getString("pincodeStr"));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(pinReceiver, new IntentFilter(PINCODE_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(pinReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        // Five seconds in total, updated once per second; see startCountdown.
        startCountdown(5000);

        apiEndpoint = ApiClient.createApi();

        getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin is read from the field with id enternumber_phone_number. Only an empty
                // or whitespace-only entry is rejected here.
                String pinCode = getPhoneInput().getText().toString().trim();

                if (pinCode.length()<1){
                    Toast.makeText(RegistrationActivity.this,getString(R.string.no_pincode), Toast.LENGTH_SHORT).show();
                }else{
                    verifyPinCode();
                }
            }
        });
    }

    Call<String> pendingCall;

    public void verifyPinCode() {

        DeviceInfoRequest pinCodeRequest = new DeviceInfoRequest();
        pinCodeRequest.setImsi(AppHelper.getImsi(this));
        pinCodeRequest.setIdUser(AppHelper.getEncryptedPref(this, "user_id"));
        pinCodeRequest.setPinCode(getPhoneInput().getText().toString().trim());
        pinCodeRequest.setPushId(AppHelper.getEncryptedPref(this, "gcm_token"));

        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");

        Gson gson = new Gson();

        String json = AppHelper.stripQuotes(gson.toJson(pinCodeRequest).toString());

        try {
            String encstring = AesCrypto.encrypt(encKey, json);
            // The dialog appears only after encryption succeeds. If encryption throws, nothing is
            // sent and no dialog is shown.
            showProgress();

            pendingCall = apiEndpoint.verifyPinCode(encstring);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200) {
                        String body = response.body();
                        try {
                            body = AppHelper.stripQuotes(body);
                            String result = AesCrypto.decrypt(encKey, body);
                            PackagesResponse pack = gson.fromJson(result, PackagesResponse.class);
                            // The reply is acted on only when handleResponseCode returns true for
                            // its status. isCorrect is parsed as an integer: 0 means a wrong pin
                            // and 1 a correct one, and any other number only hides the dialog. A
                            // non-numeric value throws and is caught below.
                            if (ApiClient.handleResponseCode(RegistrationActivity.this, pack.getStatusCode())) {
                                switch (Integer.parseInt(pack.getIsCorrect())) {
                                    case 0:
                                        SnackbarUtils.showErrorSnackbar(RegistrationActivity.this, getString(R.string.invalid_pin));
                                        break;
                                    case 1:
                                        // With more than one package the user must choose, so the
                                        // list is saved for ChoosePackageActivity.loadPackages and
                                        // reg_status becomes "AWAITING_PAYMENT". With one package
                                        // or none, the else branch marks "PAYMENT_SUCCESSFULL" and
                                        // opens Launcher.
                                        if (pack.getPackages().size() > 1) {//if had more than one pack
                                            AppHelper.putObjectPref(pack.getPackages(), "packages_object", RegistrationActivity.this);
                                            AppHelper.putEncryptedPref(RegistrationActivity.this, "AWAITING_PAYMENT", "reg_status");
                                            startActivity(new Intent(RegistrationActivity.this, ChoosePackageActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                            finish();

                                        } else {
                                            AppHelper.putEncryptedPref(RegistrationActivity.this, "PAYMENT_SUCCESSFULL", "reg_status");
                                            startActivity(new Intent(RegistrationActivity.this, Launcher.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                            finish();
                                        }
                                        break;
                                }
                            }
                            hideProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                            hideProgress();
                        }

                    } else {
                        // A non-200 reply only hides the dialog and shows no message.
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure or a cancelled call shows the connection error toast.
                    Toast.makeText(RegistrationActivity.this,getString(R.string.internet_cnx_error), Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private AppCompatEditText getPhoneInput() {
        return ((AppCompatEditText) findViewById(R.id.enternumber_phone_number));
    }

    private AppCompatButton getContinueButton() {
        return ((AppCompatButton) findViewById(R.id.enternumber_continue));
    }

    private AppCompatTextView getCounterText() {
        return ((AppCompatTextView) findViewById(R.id.counter_time));
    }

    private AppCompatTextView getCallMeText() {
        return ((AppCompatTextView) findViewById(R.id.call_me));
    }


    /**
     * onTick formats the remaining milliseconds as minutes and seconds through a Date, so 3000 ms
     * left shows "00:03". onFinish clears the counter and shows the call_me_now text.
     */
    private void startCountdown(int time) {
        CountDownTimer countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                Date date = new Date(millisUntilFinished);
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = sdf.format(date);
                getCounterText().setText(formattedDate);
            }

            public void onFinish() {
                getCounterText().setText("");
                getCallMeText().setText(getString(R.string.call_me_now));
            }
        }.start();
    }

}
