/*
 * Lets the user edit a profile stored in preferences and send it to the server. init fills the
 * form from that profile and from the country and governorate tables. It also wires the birthday
 * picker, the photo chooser and three social sign-in buttons. Each sign-in path ends in
 * showProfile, which copies the names into the form, shows the picture and uploads it. Gallery
 * picks and camera shots pass through onActivityResult into a square crop and then an upload. save
 * checks the names, encrypts the JSON request, and on status "0" writes the changes back to
 * preferences before leaving.
 */
package com.selvevik.asiamessenger.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.linkedin.platform.a_2;
import com.linkedin.platform.errors.LIApiError;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.InternalStorageContentProvider;
import com.selvevik.asiamessenger.MainActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.SpinnerAdapter;
import com.selvevik.asiamessenger.callback.ItemActionListener;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.connectivity.UploadProfileTask;
import com.selvevik.asiamessenger.fragment.DateDialogFragment;
import com.selvevik.asiamessenger.model.IdNamePair;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.model.UserProfileRequest;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.CountryProviderContract;
import com.selvevik.asiamessenger.provider.GovernorateProviderContract;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own Google API client callback. It is also the ItemActionListener whose onAction
 * turns three values into the birthday text.
 */
public class EditProfileActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemActionListener {


    /**
     * Folder name for the temp photo: the app_name string plus a trailing slash. Being static, it
     * is built once, when the class loads, through ApplicationContext.getContext().
     */
    public static final String APP_DIR = ApplicationContext.getContext().getString(R.string.app_name) + "/";
    String dateOfBirth;
    /**
     * Permission request codes, which come back in onRequestPermissionsResult. They travel apart
     * from the activity result codes 0 to 3 used with startActivityForResult, so the shared
     * numbers do not clash.
     */
    int accountsPermissionRequest = 1;
    int cameraPermissionRequest = 2;
    int storagePermissionRequest = 3;
    int spareRequestCode = 4;
    /**
     * Set by ensurePhotoDirectory to the photo folder. Being static, it is shared by every
     * instance of this activity.
     */
    public static File mFile;
    Dialog dialog;
    ProgressDialog progressDialog;
    MyApiEndpointInterface apiService;
    /**
     * Kept so that cancelling the save progress dialog can cancel the request that is still in
     * flight.
     */
    Call<String> profileCall;
    UserProfile myProfile;
    /**
     * Working copy of the photo being picked or shot. Gallery data is copied here, the crop screen
     * is pointed at it, and the upload after cropping decodes it.
     */
    private File tempPhotoFile;
    /**
     * True while a Google resolution screen, started with request code 0, is open. It keeps
     * onConnectionFailed from starting a second one.
     */
    private boolean intentInProgress = false;
    /**
     * Marks that the user pressed the Google button. Connection failures are ignored while it is
     * false.
     */
    private boolean signInClicked = false;
    private GoogleApiClient googleApiClient;
    public PendingAction pendingAction = PendingAction.NONE;
    public CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Social account ids. Each stays an empty string unless its sign-in succeeds, and save sends
     * all three as they are.
     */
    String linkedInId = "";
    String facebookId = "";
    String googleId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before init, because every view getter looks its view up with findViewById.
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);
        toolbar.setTitle("");
        // Created before init so that save, reachable only after init, always has a service.
        apiService = ApiClient.createApi();
        init();

    }


    /**
     * Passed as the second argument of the sign-in call in the LinkedIn click handler.
     */
    private static com.linkedin.platform.b.a buildLinkedInScope() {
        return com.linkedin.platform.b.a.a(
                com.linkedin.platform.b.a.hS,
                com.linkedin.platform.b.a.hU
        );
    }

    /**
     * Runs once googleApiClient connects. It clears signInClicked, so later failures do not start
     * a resolution. The display name is split at the first space only: "Ana Maria Lopez" gives
     * first name "Ana" and last name "Maria Lopez", while a single word leaves the last name
     * empty.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        signInClicked = false;
        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            final Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            String name = currentUser.getDisplayName();
            String accountId = currentUser.getId();
            String personPhotoUrl = currentUser.getImage().getUrl();
            String coverPhotoUrl = currentUser.getUrl();
            String email = Plus.AccountApi.getAccountName(googleApiClient);
            String[] nameParts = name.split(" ", 2);
            String firstName = nameParts[0];
            String lastName = nameParts.length > 1 ? nameParts[1] : "";
            // Only the id is kept for save, which sends it as the Google id. The photo url goes to
            // showProfile for display and upload.
            googleId = accountId;
            showProfile(accountId, firstName, lastName, personPhotoUrl);

        }
    }

    /**
     * Acts only after the user pressed the Google button and while no resolution is already
     * showing. The resolution screen reports back under request code 0, which the top of
     * onActivityResult handles by reconnecting.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!intentInProgress && signInClicked) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this, 0);
                    intentInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the flag is reset and a fresh
                    // connect is tried. A further failure lands here again.
                    intentInProgress = false;
                    googleApiClient.connect();
                }
            }
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {

    }


    /**
     * Joins the three values with slashes in the order received. For example, "14", "07" and 1995
     * give "14/07/1995", which becomes the birthday text that save sends.
     */
    @Override
    public void onAction(String action, String nextClass, int position) {
        setBirthday(action + "/" + nextClass + "/" + position);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnects on every stop. A connection is made again only through connectGoogleClient
        // or the resolution path in onActivityResult.
        googleApiClient.disconnect();

    }

    private void connectGoogleClient() {
        // Set before connect so that a failed connection lets onConnectionFailed start a
        // resolution.
        signInClicked = true;
        googleApiClient.connect();
    }


    /**
     * Read by onCancel in the login callback, which shows the failure dialog only when an action
     * is pending.
     */
    public enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }


    /**
     * Builds all form state and expects setContentView to have run. The ids in the spinner lists
     * are both the values save sends and the values matched against the stored profile.
     */
    public void init() {


        // Null when no profile is stored. The form then keeps its layout defaults and gets only
        // the click listeners, not the spinner listeners.
        myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
        ArrayList<IdNamePair> martialStatuses = new ArrayList<>();
        ArrayList<IdNamePair> genders = new ArrayList<>();
        ArrayList<IdNamePair> governorates = new ArrayList<>();

        // These ids are what save sends as the marital status, so "none" sends "1" rather than
        // "0".
        martialStatuses.add(new IdNamePair("1", getString(R.string.none)));
        martialStatuses.add(new IdNamePair("2", getString(R.string.single)));
        martialStatuses.add(new IdNamePair("3", getString(R.string.married)));
        martialStatuses.add(new IdNamePair("4", getString(R.string.engaged)));
        martialStatuses.add(new IdNamePair("5", getString(R.string.divorced)));

        // Gender ids start at "0" for none, so male sends "1" and female "2".
        genders.add(new IdNamePair("0", getString(R.string.none)));
        genders.add(new IdNamePair("1", getString(R.string.male)));
        genders.add(new IdNamePair("2", getString(R.string.female)));

        final SpinnerAdapter maritalAdapter = new SpinnerAdapter();
        final SpinnerAdapter genderAdapter = new SpinnerAdapter();
        final SpinnerAdapter governorateAdapter = new SpinnerAdapter();

        // The country code from encrypted preferences drives both the country name shown and the
        // governorate lookup below.
        String userCountyCode = AppHelper.getEncryptedPref(getApplicationContext(), "country_key_code");
        String key_name = ChatDatabase.getCountryName(getApplicationContext(), userCountyCode);
        if (key_name != null) {
            getCountryView().setText(key_name);
        }
        // The "none" entry always comes first. The list therefore has at least one item, and any
        // further items mean the country has governorates.
        governorates.add(new IdNamePair("0", getString(R.string.none)));

        // Single quotes inside the code are doubled so the value stays one SQL string literal. For
        // example, O'X becomes 'O''X'.
        String selection = "country_code = '" + String.valueOf(userCountyCode).replace("'", "''") + "'";
        Cursor c = getContentResolver().query(CountryProviderContract.CountryContract.CONTENT_URI, null, selection, null, null);

        //if country found then add its governorates
        if (c.moveToNext()) {
            // Only the first matching country row is used; its country_id selects the governorate
            // rows.
            String selectionGovernorate = "country_id = '" + c.getString(c.getColumnIndex("country_id")) + "'";
            Cursor cGoveror = getContentResolver().query(GovernorateProviderContract.GovernorateContract.CONTENT_URI, null, selectionGovernorate, null, null);
            while (cGoveror.moveToNext()) {
                governorates.add(new IdNamePair(cGoveror.getString(cGoveror.getColumnIndex("governorate_id")),
                        cGoveror.getString(cGoveror.getColumnIndex("governorate_name"))));
            }
            cGoveror.close();
        }
        c.close();


        maritalAdapter.addItems(martialStatuses);
        genderAdapter.addItems(genders);
        getMaritalStatusSpinner().setAdapter(maritalAdapter);
        getGenderSpinner().setAdapter(genderAdapter);


        // With only the "none" entry, the label and spinner are hidden and no adapter is set. This
        // happens when the country has no governorate rows. save then finds a null adapter and
        // sends province "0".
        if (governorates.size() > 1) {
            governorateAdapter.addItems(governorates);
            getGovernorateSpinner().setAdapter(governorateAdapter);
        } else {
            getGovernorateLabel().setVisibility(View.GONE);
            getGovernorateSpinner().setVisibility(View.GONE);
        }


        if (myProfile != null) {
            getFirstNameInput().setText(myProfile.getFirstName());
            getLastNameInput().setText(myProfile.getLastName());

            // Always true once "none" is added, so a stored profile always gets the governorate
            // listener, even when the spinner is hidden.
            if (governorates.size() > 0) {
                for (int i = 0; i < governorates.size(); i++) {
                    // Matches the stored province id against each list id. With no match, the
                    // spinner stays at its first item.
                    if (myProfile.getIdProvince().equals(governorates.get(i).id)) {
                        getGovernorateSpinner().setSelection(i);
                        // setSelectedPosition keeps the adapter's own selection marker in step
                        // with the spinner. The listener below keeps them in step on later
                        // changes.
                        governorateAdapter.setSelectedPosition(i);
                        break;
                    }
                }
                getGovernorateSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        governorateAdapter.setSelectedPosition(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Same matching for gender: a stored "2" selects position 2, female.
            for (int i = 0; i < genders.size(); i++) {
                if (myProfile.getGender().equals(genders.get(i).id)) {
                    getGenderSpinner().setSelection(i);
                    genderAdapter.setSelectedPosition(i);
                    break;
                }
            }

            getGenderSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    genderAdapter.setSelectedPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Same matching for marital status. A stored "3" selects position 2, married, because
            // these ids start at "1".
            for (int i = 0; i < martialStatuses.size(); i++) {
                if (myProfile.getIdMartialStatus().equals(martialStatuses.get(i).id)) {
                    getMaritalStatusSpinner().setSelection(i);
                    maritalAdapter.setSelectedPosition(i);
                    break;
                }
            }
            getMaritalStatusSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    maritalAdapter.setSelectedPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // An image of null, "0" or "" means no picture; the chooser uses the same test to
            // decide whether to offer clear.
            if (myProfile.getImage() != null && !myProfile.getImage().equals("0") && !myProfile.getImage().equals("")) {
                Uri uri = Uri.parse(myProfile.getImage());
                getProfileCover().setImageURI(uri);
            }
            getIdNumberView().setText(myProfile.getIdUser());
            dateOfBirth = myProfile.getDateOfBirth();
            // An empty stored birthday shows the date_of_birth placeholder, which save turns back
            // into an empty string.
            getBirthdayView().setText(dateOfBirth.equals("") ? getString(R.string.date_of_birth) : myProfile.getDateOfBirth());
        }


        getBirthdayView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });

        // On Android M and later, the chooser opens only once storage permission is granted.
        // Otherwise the request result reaches onRequestPermissionsResult, which opens the chooser
        // on grant. Earlier versions open it at once.
        getProfileCover().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        showProfilePicChooser();
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            SnackbarUtils.showLongSnackbar(EditProfileActivity.this, getResources().getString(R.string.permission_storage));
                        }

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                    }
                } else {
                    showProfilePicChooser();
                }
            }
        });


        // Registers the login callback each time init runs. Login results reach it only when
        // onActivityResult passes them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Shows the SDK's cached profile at once when there is one. It then asks the
                    // Graph me endpoint for names, email and a large picture and shows those too,
                    // so one login can call showProfile, and so start an upload, twice.
                    private void handleLoginResult(LoginResult loginResult) {
                        String name = "";
                        Profile profile = Profile.getCurrentProfile();
                        if (profile != null) {
                            String accountId = profile.getId();
                            String firstName = profile.getFirstName();
                            String middleName = profile.getMiddleName();
                            String lastName = profile.getLastName();
                            name = profile.getName();
                            // Asks for a 400 by 400 picture uri.
                            String personPhotoUrl = profile.getProfilePictureUri(400, 400).toString();
                            showProfile(accountId, firstName, lastName, personPhotoUrl);
                        }
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        String email = object.optString("email");
                                        String accountId = object.optString("id");
                                        // The picture link sits under picture.data.url in the
                                        // Graph reply.
                                        JSONObject picture = object.optJSONObject("picture").optJSONObject("data");
                                        String thumbnailUrl = picture.optString("url");
                                        String firstName = object.optString("first_name");
                                        String lastName = object.optString("last_name");
                                        // Only the Graph reply sets facebookId; the cached-profile
                                        // path above does not.
                                        facebookId = accountId;
                                        showProfile(facebookId, firstName, lastName, thumbnailUrl);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "picture.type(large),id,first_name,last_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }


                    @Override
                    public void onCancel() {
                        // A cancel with nothing pending is silent.
                        if (pendingAction != PendingAction.NONE) {
                            showActionFailedDialog();
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Any login error shows the dialog and clears the pending action.
                        showActionFailedDialog();
                        pendingAction = PendingAction.NONE;
                    }


                    private void showActionFailedDialog() {
                        new AlertDialog.Builder(EditProfileActivity.this)
                                .setTitle(R.string.cancel)
                                .setMessage("Unable to perform selected action")
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });


        // With a current access token, the profile is fetched directly from /{user id}. Without
        // one, an online device starts a read-permission login, whose result comes through the
        // registered callback.
        getFacebookButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    GraphRequest request = null;
                    HttpMethod httpMethod = HttpMethod.GET;
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "picture.type(large),id,email,first_name,gender,last_name,link,name");
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + accessToken.getUserId(), parameters, httpMethod, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // A Graph error only shows a snackbar, and the form stays as it was.
                            if (response.getError() != null) {
                                MediaUtils.postToMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.error_occured));
                                    }
                                });

                            } else {
                                JSONObject json = response.getJSONObject();
                                String email = json.optString("email");
                                String accountId = json.optString("id");
                                JSONObject picture = json.optJSONObject("picture").optJSONObject("data");
                                String thumbnailUrl = picture.optString("url");
                                String firstName = json.optString("first_name");
                                String lastName = json.optString("last_name");
                                facebookId = accountId;
                                showProfile(facebookId, firstName, lastName, thumbnailUrl);

                            }

                        }
                    });
                    request.executeAsync();
                } else {
                    if (new NetworkChecker(EditProfileActivity.this).isConnected()) {
                        LoginManager.getInstance().logInWithReadPermissions(EditProfileActivity.this, Arrays.asList("public_profile", "email", "user_birthday"));
                    } else {
                        SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.no_connection));
                    }
                }
            }
        });


        // Built here but not connected. Connecting happens only through connectGoogleClient, and
        // onStop disconnects. Person data comes from the Plus API under the profile, email and
        // login scopes.
        googleApiClient = new GoogleApiClient
                .Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.PROFILE))
                .addScope(new Scope(Scopes.EMAIL))
                .addScope(new Scope(Scopes.PLUS_LOGIN))
                .build();

        getGooglePlusButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check comes first. On Android M and later, GET_ACCOUNTS must be
                // granted before connecting; otherwise the permission result in
                // onRequestPermissionsResult connects on grant.
                if (new NetworkChecker(EditProfileActivity.this).isConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                            connectGoogleClient();
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                                SnackbarUtils.showLongSnackbar(EditProfileActivity.this, getResources().getString(R.string.permission_accounts));
                            }

                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, accountsPermissionRequest);
                        }
                    } else {
                        connectGoogleClient();
                    }

                } else {
                    SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.no_connection));
                }
            }
        });


        getLinkedInButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only when online. The call takes this activity, buildLinkedInScope() and a
                // callback. When aN() is called, the callback sends the url below through
                // a_2.f(...).a with a second callback, whose a(result) reads a JSONObject from
                // result.aM().
                if (new NetworkChecker(EditProfileActivity.this).isConnected()) {
                    com.linkedin.platform.c.g(getApplicationContext())
                            .a(EditProfileActivity.this, buildLinkedInScope(), new com.linkedin.platform.a.c() {
                                @Override
                                public void aN() {
                                    // The url names id, names, public profile url, email and
                                    // picture url. Only id, firstName, lastName and pictureUrl are
                                    // read back.
                                    String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,public-profile-url,email-address,picture-url)";
                                    a_2.f(getApplicationContext())
                                            .a(EditProfileActivity.this, url, new com.linkedin.platform.a.a() {
                                                @Override
                                                public void a(com.linkedin.platform.a.b result) {

                                                    JSONObject response = result.aM();
                                                    String accountId = "";
                                                    String firstName = "";
                                                    String lastName = "";
                                                    String personPhotoUrl = "";
                                                    // Each key is read only if present, so absent fields
                                                    // stay empty strings. linkedInId is assigned even
                                                    // when id is missing, and then becomes empty.
                                                    if (response.has("id")) {
                                                        accountId = response.optString("id");
                                                    }
                                                    linkedInId = accountId;
                                                    if (response.has("firstName"))
                                                        firstName = response.optString("firstName");
                                                    if (response.has("lastName"))
                                                        lastName = response.optString("lastName");
                                                    if (response.has("pictureUrl"))
                                                        personPhotoUrl = response.optString("pictureUrl");
                                                    showProfile(accountId, firstName, lastName, personPhotoUrl);
                                                }

                                                // Errors from either callback leave the form
                                                // unchanged and show nothing.
                                                @Override
                                                public void a(LIApiError liApiError) {

                                                }
                                            });
                                }


                                @Override
                                public void a(com.linkedin.platform.errors.b error) {
                                }
                            }, true);
                } else {
                    SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.no_connection));
                }

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    /**
     * action_save starts save, and the toolbar's home arrow acts as back. Other items return false
     * so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                save();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }


        return false;
    }

    /**
     * Each getter repeats the findViewById lookup on every call rather than caching, so all of
     * them are valid only after setContentView.
     */
    public AppCompatEditText getFirstNameInput() {
        return (AppCompatEditText) findViewById(R.id.firstname_value);
    }

    public AppCompatEditText getLastNameInput() {
        return (AppCompatEditText) findViewById(R.id.lastname_value);
    }

    public AppCompatTextView getIdNumberView() {
        return (AppCompatTextView) findViewById(R.id.id_number_value);
    }

    public AppCompatTextView getBirthdayView() {
        return (AppCompatTextView) findViewById(R.id.birthday_value);
    }


    public Spinner getMaritalStatusSpinner() {
        return (Spinner) findViewById(R.id.marital_status_spinner);
    }

    public AppCompatTextView getCountryView() {
        return (AppCompatTextView) findViewById(R.id.country_value);
    }

    public AppCompatTextView getGovernorateLabel() {
        return (AppCompatTextView) findViewById(R.id.governorate_label);
    }

    public Spinner getGovernorateSpinner() {
        return (Spinner) findViewById(R.id.governorate_spinner);
    }

    public Spinner getGenderSpinner() {
        return (Spinner) findViewById(R.id.gender_spinner);
    }

    public ImageView getFacebookButton() {
        return (ImageView) findViewById(R.id.facebook);
    }

    public ImageView getLinkedInButton() {
        return (ImageView) findViewById(R.id.linkedin);
    }

    public ImageView getGooglePlusButton() {
        return (ImageView) findViewById(R.id.google_plus);
    }

    public SimpleDraweeView getProfileCover() {
        return (SimpleDraweeView) findViewById(R.id.profile_cover);
    }


    /**
     * Shows DateDialogFragment under the tag "datePicker".
     */
    public void showDatePickerDialog(View v) {
        DateDialogFragment newFragment = new DateDialogFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Changes only the view text. save reads the birthday from this view, not from the dateOfBirth
     * field.
     */
    public void setBirthday(String date) {
        getBirthdayView().setText(date);
    }


    /**
     * Each option dismisses the dialog after starting its action. The clear option shows only when
     * the stored profile has an image other than null, "" or "0".
     */
    public void showProfilePicChooser() {
        dialog = new Dialog(EditProfileActivity.this, R.style.ThemeDialogCustom);

        View view = getLayoutInflater().inflate(R.layout.dialog_profile_pic_chooser, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        TextView gallery = (TextView) view.findViewById(R.id.Gallery);
        TextView camera = (TextView) view.findViewById(R.id.Camera);
        final TextView clearImage = (TextView) view.findViewById(R.id.clearImage);

        // Reads the profile fresh from preferences, so a picture cleared or uploaded since init is
        // taken into account.
        UserProfile up = (UserProfile) AppHelper.getObjectPref("myProfile", EditProfileActivity.this, UserProfile.class);
        if (up.getImage() != null && !up.getImage().equals("") && !up.getImage().equals("0"))
            clearImage.setVisibility(View.VISIBLE);
        else
            clearImage.setVisibility(View.GONE);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
                dialog.dismiss();
            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
                dialog.dismiss();
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // Clearing needs the network. Offline, it shows a snackbar and leaves the dialog
                // open.
                if (!new NetworkChecker(EditProfileActivity.this).isConnected()) {
                    SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.no_connection));
                    return;
                }
                progressDialog = ProgressDialog.show(EditProfileActivity.this, "", getString(R.string.Loading), true);
                // Clearing gives UploadProfileTask a null bitmap and "1", where uploads give a
                // bitmap and "0". THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks
                // instead of queuing on the serial default.
                new UploadProfileTask(EditProfileActivity.this, null, AppHelper.getEncryptedPref(getApplicationContext(), "user_id"), "1", progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The result arrives in onActivityResult under request code 1, where the picked content is
     * copied into tempPhotoFile.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Uses request code 2. With external storage mounted, the camera writes to <storage
     * root>/<app_name>/temp_photo.jpg; otherwise it gets
     * InternalStorageContentProvider.CONTENT_URI. If no camera app takes the intent, the failure
     * is only logged.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Launch camera to take photo
            Uri outputFileUri;
            // The folder must exist before the camera can write into it.
            ensurePhotoDirectory();
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                tempPhotoFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + APP_DIR + "temp_photo.jpg");
                outputFileUri = Uri.fromFile(tempPhotoFile);

            } else {
                outputFileUri = InternalStorageContentProvider.CONTENT_URI;
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);

        } catch (ActivityNotFoundException e) {
            Log.d("crop", "cannot take picture", e);
        }


    }


    /**
     * Shared end point of the three sign-in paths. The names always overwrite the form, and an
     * empty url leaves the picture alone. Otherwise Fresco loads the url into the profile view,
     * and the postprocessor passes the decoded bitmap to UploadProfileTask, so an upload happens
     * only if the image loads.
     */
    public void showProfile(String accountId, String firstName, String lastName, String thumbnailUrl) {


        Uri uri = Uri.parse(thumbnailUrl);

        getFirstNameInput().setText(firstName);
        getLastNameInput().setText(lastName);
        if (!thumbnailUrl.equals("")) {

            BasePostprocessor uploadPostprocessor = new BasePostprocessor() {
                @Override
                public void process(Bitmap bitmap) {

                    // Same upload call as after cropping, with "0" and the bitmap Fresco decoded.
                    new UploadProfileTask(EditProfileActivity.this, bitmap, AppHelper.getEncryptedPref(getApplicationContext(), "user_id"), "0", progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public String getName() {
                    // Name Fresco uses to identify this postprocessor.
                    return "redMeshPostprocessor";
                }

            };
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(uploadPostprocessor)
                    .build();
            // setOldController lets Fresco reuse the view's current controller instead of starting
            // from scratch.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(getProfileCover().getController())
                    .build();
            getProfileCover().setController(controller);
        }

    }

    /**
     * Shows progress, checks the names, then builds, encrypts and sends the request before
     * decrypting and checking the reply. The dialog is shown before the checks, so every early
     * exit must dismiss it.
     */
    public void save() {
        // Read here and updated on success. Its user id is the one the request sends.
        final UserProfile up = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
        progressDialog = ProgressDialog.show(EditProfileActivity.this, "", getString(R.string.Loading), true);
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels profileCall. Retrofit then reports the cancel through
        // onFailure, which shows the error snackbar.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (profileCall != null) profileCall.cancel();


            }
        });
        // Each name needs at least two characters: "Al" passes and "A" fails. The text is not
        // trimmed, so spaces count.
        if (getFirstNameInput().getText().toString().length() < 2) {
            progressDialog.dismiss();
            SnackbarUtils.showSnackbar(EditProfileActivity.this, getString(R.string.more_characters_firstname));
            return;
        }
        if (getLastNameInput().getText().toString().length() < 2) {
            progressDialog.dismiss();
            SnackbarUtils.showSnackbar(EditProfileActivity.this, getString(R.string.more_characters_lastname));
            return;
        }

        final UserProfileRequest request = new UserProfileRequest();
        request.setFirstName(getFirstNameInput().getText().toString());
        request.setLastName(getLastNameInput().getText().toString());
        // The placeholder text means no date was chosen, so an empty string is sent.
        String birthday = getBirthdayView().getText().toString().equals(getString(R.string.date_of_birth)) ? "" : getBirthdayView().getText().toString();
        request.setDateOfBirth(birthday);
        // getSelectedItem returns the IdNamePair at the spinner position, so the list id is sent.
        // For example, female sends "2".
        request.setGender(((IdNamePair) getGenderSpinner().getSelectedItem()).id);
        request.setMaritalStatusId(((IdNamePair) getMaritalStatusSpinner().getSelectedItem()).id);
        request.setUserId(up.getIdUser());
        request.setLinkedInId(linkedInId);
        request.setFacebookId(facebookId);
        request.setGoogleId(googleId);
        // A null or empty adapter means init hid the governorate spinner, and "0" is sent.
        if (getGovernorateSpinner().getAdapter() != null && !getGovernorateSpinner().getAdapter().isEmpty())
            request.setProvinceId(((IdNamePair) getGovernorateSpinner().getSelectedItem()).id);
        else request.setProvinceId("0");


        // The same key from encrypted preferences encrypts the request and decrypts the reply.
        final String encryptionKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();
        // Gson output goes through AppHelper.stripQuotes before encryption, and the reply is
        // stripped the same way before decryption.
        String jsonString = AppHelper.stripQuotes(gson.toJson(request).toString());

        try {

            String jsonReq = AesCrypto.encrypt(encryptionKey, jsonString);

            profileCall = apiService.setProfile(jsonReq);
            profileCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // Only HTTP 200 is parsed. Any other code just dismisses the dialog, with no
                    // message.
                    if (response.code() == 200) {
                        String jsonResp = response.body();

                        try {
                            String unQuotedString = AppHelper.stripQuotes(jsonResp);
                            String decryptedString = AesCrypto.decrypt(encryptionKey, unQuotedString);
                            StatusResponse sresp = gson.fromJson(decryptedString, StatusResponse.class);
                            // Status "0" means success. The stored profile takes the values sent,
                            // so the next init shows them; other codes go to
                            // ApiClient.handleResponseCode.
                            if (sresp.getStatusCode().getCode().equals("0")) {
                                up.setFirstName(request.getFirstName());
                                up.setLastName(request.getLastName());
                                up.setDateOfBirth(request.getDateOfBirth());
                                up.setGender(request.getGender());
                                up.setIdMartialStatus(request.getMaritalStatusId());
                                up.setIdProvince(request.getProvinceId());
                                AppHelper.putObjectPref(up, "myProfile", EditProfileActivity.this);
                                // If reg_status is already "completed", the caller gets RESULT_OK.
                                // Otherwise putEncryptedPref is called with "completed" and
                                // "reg_status", and MainActivity opens in place of this screen.
                                if (AppHelper.getEncryptedPref(EditProfileActivity.this, "reg_status").equals("completed")) {
                                    Intent i = new Intent();
                                    setResult(RESULT_OK, i);
                                    finish();
                                } else {
                                    AppHelper.putEncryptedPref(EditProfileActivity.this, "completed", "reg_status");
                                    Intent main = new Intent(EditProfileActivity.this, MainActivity.class);
                                    startActivity(main);
                                    finish();
                                }

                            } else {
                                ApiClient.handleResponseCode(EditProfileActivity.this, sresp.getStatusCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (progressDialog != null) progressDialog.dismiss();

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (progressDialog != null) progressDialog.dismiss();
                    SnackbarUtils.showErrorSnackbar(EditProfileActivity.this, getString(R.string.error_occured));

                }
            });

        } catch (Exception e) {
            // A failure before sending, such as during encryption, dismisses the dialog with no
            // message.
            if (progressDialog != null) progressDialog.dismiss();
            e.printStackTrace();
        }


    }

    /**
     * Whatever the request code, every result goes first to the LinkedIn SDK call and later to
     * callbackManager. Code 0 belongs to the Google resolution. Codes 1 (gallery), 2 (camera) and
     * 3 (crop) are handled after the RESULT_OK check.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        com.linkedin.platform.c.g(getApplicationContext()).a(this, requestCode, resultCode, data);
        // Any result other than RESULT_OK ends the sign-in attempt, and the client reconnects in
        // both cases.
        if (requestCode == 0) {
            // Any result other than RESULT_OK ends the sign-in attempt. The client reconnects in
            // both cases.
            if (resultCode != RESULT_OK)
                signInClicked = false;
            intentInProgress = false;
            googleApiClient.connect();

        }
        // Rebuilt on every result, so the crop and upload steps have a path even when this
        // instance did not start the camera. With storage unmounted it points under getFilesDir.
        ensurePhotoDirectory();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + APP_DIR + "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(this.getFilesDir().toString() + "/" + APP_DIR + "temp_photo.jpg");
        }

        // Passes Facebook login results on to the callback registered in init.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, shots and crops stop here, after both SDKs have seen the result.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {

            case 1:


                try {
                    // The picked content is copied byte for byte into tempPhotoFile, so the crop
                    // screen works on a file path. Any exception is logged and the crop is not
                    // started.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());

                    FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile);

                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    startCropImage();

                } catch (Exception e) {

                    Log.e("crop", "Error while creating temp file", e);
                }
                break;
            case 2:
                // The camera already wrote to tempPhotoFile through EXTRA_OUTPUT, so the crop
                // starts directly.
                startCropImage();
                break;
            case 3:
                // A missing image-path ends handling. The view shows the returned path, but the
                // uploaded bitmap is decoded from tempPhotoFile.
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
                Uri uri = Uri.fromFile(new File(path));
                getProfileCover().setImageURI(uri);
                Bitmap bm = BitmapFactory.decodeFile(tempPhotoFile.getPath()); // This is path where image is stored.
                new UploadProfileTask(EditProfileActivity.this, bm, AppHelper.getEncryptedPref(getApplicationContext(), "user_id"), "0", progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }


    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte stream, for example, writes
     * 1024, 1024 and 452 bytes. Neither stream is closed here; the caller closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Hands tempPhotoFile to CropImage with scaling and a 1:1 aspect. The result comes back under
     * request code 3, read through its image-path extra.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 3);
    }

    /**
     * On grant, resumes the action that asked: a Google connect for accounts, the chooser for
     * storage. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check if the only required permission has been granted
        if (requestCode == accountsPermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectGoogleClient();
            }
        } else if (requestCode == storagePermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showProfilePicChooser();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Runs before the camera writes and on every activity result. mkdirs also creates any missing
     * parent folders.
     */
    public void ensurePhotoDirectory() {
        // Use external storage if mounted, else internal files; create the folder if missing
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + APP_DIR);
        } else {
            mFile = new File(this.getFilesDir().toString() + "/" + APP_DIR);
        }
        if (!mFile.isDirectory()) {
            mFile.mkdirs();
        }
    }


}
