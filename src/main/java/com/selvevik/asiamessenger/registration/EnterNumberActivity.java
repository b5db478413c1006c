/*
 * First registration step: the user picks a country (CountriesActivity, for result) and types a
 * mobile number. The number is checked with libphonenumber for the chosen region; an empty or
 * invalid number shows an error snackbar. A valid number is sent as a RegistrationRequest to the
 * server's Registration method, encrypted with the app's own key (no user key exists yet). A reply
 * with code "0" gives the user id, the user's key and the verification message, which are stored
 * with the country's calling code and the first-time flag; reg_status becomes "already_have_pin"
 * and RegistrationActivity opens for the pin. Started with reg_status "already_have_pin", the
 * screen goes straight on to the pin entry.
 */
package com.selvevik.asiamessenger.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.NextStepResponse;
import com.selvevik.asiamessenger.model.RegistrationRequest;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static country arrays are shared with CountriesActivity. countryIso and countryName are set only
 * by selectCountry and read by the continue button. pendingCall and progressDialog tie the single
 * registration request to this screen's lifetime, so onDestroy can cancel the request and dismiss
 * the dialog.
 */
public class EnterNumberActivity extends AppCompatActivity {

    /**
     * Parallel arrays read by CountriesActivity: index i of each array describes one country. The
     * flag drawable of a country is named after countryNames[i], lower-cased with spaces replaced
     * by underscores.
     */
    public static String[] countryNames = {
            "Afghanistan", "Algeria", "Australia", "Austria", "Bahrain", "Belgium", "Brazil",
            "Canada", "China", "Denmark", "Egypt", "Finland", "France", "Germany", "Greece",
            "India", "Indonesia", "Iran", "Iraq", "Italy", "Japan", "Jordan", "Kuwait", "Lebanon",
            "Libya", "Malaysia", "Morocco", "Netherlands", "Norway", "Oman", "Pakistan",
            "Palestine", "Qatar", "Russia", "Saudi Arabia", "Spain", "Sudan", "Sweden",
            "Switzerland", "Syria", "Tunisia", "Turkey", "United Arab Emirates", "United Kingdom",
            "United States", "Yemen"};

    /**
     * ISO region codes in the same order as countryNames. indexOfIso searches this array, and the
     * index it finds picks the name and the calling code, so an entry added or moved here must be
     * added or moved at the same index in all three arrays.
     */
    public static String[] countryInitials = {
            "AF", "DZ", "AU", "AT", "BH", "BE", "BR",
            "CA", "CN", "DK", "EG", "FI", "FR", "DE", "GR",
            "IN", "ID", "IR", "IQ", "IT", "JP", "JO", "KW", "LB",
            "LY", "MY", "MA", "NL", "NO", "OM", "PK",
            "PS", "QA", "RU", "SA", "ES", "SD", "SE",
            "CH", "SY", "TN", "TR", "AE", "GB",
            "US", "YE"};

    /**
     * Calling codes without the plus sign, in the same order. "1" appears twice, at Canada and
     * United States, because lookups always go by ISO code and never by calling code.
     */
    public static String[] countryCallingCodes = {
            "93", "213", "61", "43", "973", "32", "55",
            "1", "86", "45", "20", "358", "33", "49", "30",
            "91", "62", "98", "964", "39", "81", "962", "965", "961",
            "218", "60", "212", "31", "47", "968", "92",
            "970", "974", "7", "966", "34", "249", "46",
            "41", "963", "216", "90", "971", "44",
            "1", "967"};

    /** Region shown when neither the SIM nor the locale names a listed country. */
    static final String DEFAULT_ISO = "IQ";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    static final int REQUEST_COUNTRY = 1;

    /**
     * Built once in onCreate; it stays null when the screen goes straight on to pin entry.
     */
    MyApiEndpointInterface apiEndpoint;
    /**
     * showProgress creates a new dialog on each call, and hideProgress only dismisses the last one
     * created.
     */
    Dialog progressDialog;
    /**
     * The registration call in flight, kept so onDestroy can cancel it.
     */
    Call<String> pendingCall;

    /**
     * Upper-case ISO code of the selected country and the region used to parse the typed number.
     * selectCountry sets it, and guessCountry always yields a listed code, so it is set before the
     * button can be pressed.
     */
    String countryIso;
    String countryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who already registered a number only has the pin left to enter.
        if ("already_have_pin".equals(getIntent().getStringExtra("reg_status"))) {
            // openPinEntry finishes this activity before any layout is set, and the return skips
            // setContentView and every listener below.
            openPinEntry();
            return;
        }

        setContentView(R.layout.activity_enter_number);

        apiEndpoint = ApiClient.createApi();

        // guessCountry always returns a code found in countryInitials, DEFAULT_ISO included, so
        // this first selection always succeeds. A flag of 0 makes selectCountry look up the flag
        // drawable by name.
        selectCountry(guessCountry(), 0);

        getCountryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnterNumberActivity.this, CountriesActivity.class);
                intent.putExtra("old_new", 0);
                startActivityForResult(intent, REQUEST_COUNTRY);
            }
        });

        getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so the empty-number snackbar
                // shows instead of the invalid-number one.
                String number = getNumberInput().getText().toString().trim();
                if (number.length() < 1) {
                    SnackbarUtils.showErrorSnackbar(EnterNumberActivity.this, getString(R.string.enter_number_empty));
                    return;
                }
                // A number typed without a leading plus is read as a national number of the chosen
                // region. A number typed with a plus keeps the calling code it carries, so the
                // country code sent by register can differ from the one shown on screen.
                Phonenumber.PhoneNumber phoneNumber = parseNumber(number, countryIso);
                if (phoneNumber == null) {
                    SnackbarUtils.showErrorSnackbar(EnterNumberActivity.this, getString(R.string.enter_number_invalid));
                    return;
                }
                register(phoneNumber);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, keeps the current country.
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
            String iso = data.getStringExtra("country_iso");
            if (iso != null) {
                // A missing flag extra gives 0, which selectCountry turns into a lookup by name.
                // selectCountry also ignores an ISO code that is not in the list.
                selectCountry(iso, data.getIntExtra("country_flag", 0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit end the call in onFailure with isCanceled() true, which skips
        // the network-error toast.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Dismisses a dialog that is still showing so it does not outlive the activity's window.
        hideProgress();
    }

    /**
     * The SIM's country when it is in the list, else the locale's, else DEFAULT_ISO.
     */
    String guessCountry() {
        // The SIM code usually comes in lower case, e.g. "iq". indexOfIso compares ignoring case,
        // so it matches "IQ" at index 18, and the code is upper-cased before it is returned.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String sim = tm != null ? tm.getSimCountryIso() : null;
        // A missing SIM (null) or a SIM country that is not listed falls through to the locale's
        // country.
        if (indexOfIso(sim) >= 0) {
            return sim.toUpperCase(Locale.US);
        }
        String locale = Locale.getDefault().getCountry();
        if (indexOfIso(locale) >= 0) {
            return locale.toUpperCase(Locale.US);
        }
        return DEFAULT_ISO;
    }

    /**
     * Linear, case-insensitive search. Returns the index into the three parallel arrays, or -1 for
     * null or an unlisted code.
     */
    static int indexOfIso(String iso) {
        if (iso == null) {
            return -1;
        }
        for (int i = 0; i < countryInitials.length; i++) {
            if (countryInitials[i].equalsIgnoreCase(iso)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the country's name, calling code and flag; a flag of 0 is looked up by name as
     * CountriesActivity does.
     */
    void selectCountry(String iso, int flag) {
        int index = indexOfIso(iso);
        // An unlisted code leaves the previous selection and the views unchanged.
        if (index < 0) {
            return;
        }
        countryIso = countryInitials[index].toUpperCase(Locale.US);
        countryName = countryNames[index];
        if (flag == 0) {
            // Builds the drawable name from the country name, e.g. "United Arab Emirates" becomes
            // "united_arab_emirates". getIdentifier returns 0 when no such drawable exists, and
            // the branch below then clears the flag image.
            flag = getResources().getIdentifier(countryName.toLowerCase(Locale.US).replace(" ", "_"), "drawable", getPackageName());
        }
        getCountryView().setText(countryName);
        // Index 18 (Iraq), for example, shows "+964".
        getCallingCodeView().setText("+" + countryCallingCodes[index]);
        if (flag != 0) {
            getFlagView().setImageResource(flag);
        } else {
            getFlagView().setImageDrawable(null);
        }
    }

    /**
     * Returns the parsed number when libphonenumber holds it valid for the region, else null.
     */
    static Phonenumber.PhoneNumber parseNumber(String number, String iso) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // parse throws NumberParseException for text it cannot read as a number. Both that
            // case and a parsed number that is not valid for the region return null.
            Phonenumber.PhoneNumber phoneNumber = util.parse(number, iso);
            if (util.isValidNumber(phoneNumber)) {
                return phoneNumber;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    void register(Phonenumber.PhoneNumber phoneNumber) {
        // Taken from the parsed number, not from the country shown, and stored later as
        // country_key_code.
        final String countryCode = String.valueOf(phoneNumber.getCountryCode());

        RegistrationRequest request = new RegistrationRequest();
        request.setMcc(AppHelper.getSimMcc(this));
        request.setMnc(AppHelper.getSimMnc(this));
        request.setImsi(AppHelper.getImsi(this));
        request.setCountryCode(countryCode);
        // Only the national part goes here, without the calling code, which is sent separately in
        // countryCode.
        request.setMobile(String.valueOf(phoneNumber.getNationalNumber()));
        request.setPushId(AppHelper.getEncryptedPref(this, "gcm_token"));
        request.setIdApplication("2");

        // No user key exists before registration, so both ways use the app's own key.
        final String encKey = AppHelper.getEncryptionKey();
        final Gson gson = new Gson();
        String json = AppHelper.stripQuotes(gson.toJson(request));

        try {
            // Encryption runs before showProgress, so a failure lands in the outer catch without
            // leaving a dialog on screen.
            String encrypted = AesCrypto.encrypt(encKey, json);
            showProgress();
            pendingCall = apiEndpoint.Registration(encrypted);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Hiding the dialog first means no exit path below leaves it on screen.
                    hideProgress();
                    // Any HTTP status other than 200 ends here without the body being read.
                    if (response.code() != 200) {
                        SnackbarUtils.showErrorSnackbar(EnterNumberActivity.this, getString(R.string.error_occured));
                        return;
                    }
                    try {
                        // The reply is decrypted with the same app key, since the user's own key
                        // only arrives inside this reply.
                        String result = AesCrypto.decrypt(encKey, AppHelper.stripQuotes(response.body()));
                        NextStepResponse reply = gson.fromJson(result, NextStepResponse.class);
                        // Only "0" counts as success; any other code goes to handleResponseCode. A
                        // reply without a status code throws inside this try and shows the generic
                        // error.
                        if (reply.getStatusCode().getCode().equals("0")) {
                            Context ctx = EnterNumberActivity.this;
                            // putEncryptedPref takes the value first and the pref name second.
                            // key_enc_dec is the key that ReportActivity and SearchActivity later
                            // read to encrypt their requests.
                            AppHelper.putEncryptedPref(ctx, reply.getUserId(), "user_id");
                            AppHelper.putEncryptedPref(ctx, reply.getKey(), "key_enc_dec");
                            AppHelper.putEncryptedPref(ctx, countryCode, "country_key_code");
                            AppHelper.putEncryptedPref(ctx, reply.getVerificationMessage(), "verification_message");
                            // SplashActivity checks this value to decide whether to run the first
                            // UserSyncTask.
                            AppHelper.putEncryptedPref(ctx, "IS_FIRSTTIME", "PREF_KEY_IS_FIRSTTIME");
                            // The next start of this screen reads reg_status from its intent and,
                            // when it is "already_have_pin", goes straight to pin entry.
                            AppHelper.putEncryptedPref(ctx, "already_have_pin", "reg_status");
                            openPinEntry();
                        } else {
                            ApiClient.handleResponseCode(EnterNumberActivity.this, reply.getStatusCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarUtils.showErrorSnackbar(EnterNumberActivity.this, getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    hideProgress();
                    // A call cancelled by onDestroy also ends here, and this check keeps the toast
                    // from showing for a screen that is going away.
                    if (!call.isCanceled()) {
                        Toast.makeText(EnterNumberActivity.this, getString(R.string.internet_cnx_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when encryption or enqueueing throws; for an encryption failure no dialog
            // has been shown yet.
            SnackbarUtils.showErrorSnackbar(this, getString(R.string.error_occured));
        }
    }

    void openPinEntry() {
        startActivity(new Intent(this, RegistrationActivity.class));
        // Finishing removes this screen from the back stack, so Back from pin entry does not
        // return here.
        finish();
    }

    void showProgress() {
        progressDialog = new Dialog(this, R.style.ThemeDialogCustom);
        // Not cancelable, so Back cannot close it while the call runs; only hideProgress dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progressbar_view);
        progressDialog.show();
    }

    void hideProgress() {
        // The isShowing check makes a repeat call harmless, e.g. onResponse followed by onDestroy.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * These getters look the views up on each call rather than caching them. The views exist only
     * after setContentView, so they must not be used on the pin-entry path of onCreate.
     */
    private AppCompatTextView getCountryView() {
        return (AppCompatTextView) findViewById(R.id.enter_number_country);
    }

    private AppCompatTextView getCallingCodeView() {
        return (AppCompatTextView) findViewById(R.id.enter_number_calling_code);
    }

    private ImageView getFlagView() {
        return (ImageView) findViewById(R.id.enter_number_flag);
    }

    private AppCompatEditText getNumberInput() {
        return (AppCompatEditText) findViewById(R.id.enter_number_input);
    }

    private AppCompatButton getContinueButton() {
        return (AppCompatButton) findViewById(R.id.enter_number_continue);
    }
}
