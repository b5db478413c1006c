/*
 * Shows a user's profile in one of two modes chosen by the launching intent: the signed-in user's
 * own profile, read from the object stored under the "myProfile" preference, or another user's
 * profile. In the other-user mode the user arrives as a parcelable or, if absent, is fetched by id
 * through an encrypted search request. Before the view is bound, that user is merged with the
 * local user table and written back. Block, chat, call and report actions hang off that bound
 * user. A block toggle sends an encrypted request, then updates the local row and hands the new
 * state back to the caller. Both requests share one progress dialog and one cancellable call
 * field.
 */
package com.selvevik.asiamessenger.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserSearchResponse;
import com.selvevik.asiamessenger.model.UserOption;
import com.selvevik.asiamessenger.model.BlockUserRequest;
import com.selvevik.asiamessenger.model.IdNamePair;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.provider.PymkProviderContract;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.ImageAnimator;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity {

    /**
     * Intent keys and type values read in onCreate and onCreateOptionsMenu; callers put the user,
     * an id or a list position under these keys.
     */
    public static String EXTRA_USER = "EXTRA_USER";
    public static String EXTRA_USER_ID = "EXTRA_USER_ID";
    /**
     * Only TYPE_OTHER_USER is tested anywhere, so any other type value, including a missing extra
     * (read as 0), opens the own-profile mode.
     */
    public static int TYPE_MY_PROFILE = 1;
    public static int TYPE_OTHER_USER = 2;
    public static String EXTRA_TYPE_USER = "EXTRA_TYPE_USER";
    public static String EXTRA_USER_POSITION = "EXTRA_USER_POSITION";

    SimpleDraweeView profileImage;
    SimpleDraweeView coverImage;
    AppCompatTextView idNumberValue;
    AppCompatTextView nicknameValue;
    AppCompatTextView maritalStatusValue;
    AppCompatTextView birthdayValue;
    AppCompatTextView genderValue;
    AppCompatTextView likeYouText;
    AppCompatTextView countryValue;
    AppCompatTextView governorateValue;
    CollapsingToolbarLayout collapsingToolbar;
    LinearLayout tabsLayout;
    ImageView chatIcon;
    ImageView callIcon;
    ImageView blockIcon;
    ImageView reportIcon;
    /**
     * List position passed by the caller; when it is non-null, a successful block toggle returns
     * it so the caller can update that row.
     */
    String position;

    /**
     * Lookup tables from stored id strings to display labels, filled in onCreate before either
     * binding path runs.
     */
    List<IdNamePair> maritalStatusOptions;
    List<IdNamePair> genderOptions;

    UserModel user;
    MyApiEndpointInterface apiInterface;

    /**
     * Shared by toggleBlock and searchUser; each request replaces the previous dialog, and every
     * completion path dismisses whichever one is current.
     */
    ProgressDialog progressDialog;

    UserProfile myProfile;
    RelativeLayout idNumberLayout;
    RelativeLayout maritalStatusLayout;
    RelativeLayout birthdayLayout;
    RelativeLayout genderLayout;
    RelativeLayout nicknameLayout;

    RelativeLayout countryLayout;
    RelativeLayout governorateLayout;


    /**
     * The last enqueued request; the dialog's cancel listener cancels whatever this points to, so
     * only the most recent call can be cancelled.
     */
    retrofit2.Call<String> currentCall;

    /**
     * Dismisses the dialog and clears the field so a late network callback finds null and skips
     * its own dismiss.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        apiInterface = ApiClient.createApi();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        getIntent();
        profileImage = (SimpleDraweeView) findViewById(R.id.profile_image);
        coverImage = (SimpleDraweeView) findViewById(R.id.profile_cover);
        idNumberValue = (AppCompatTextView) findViewById(R.id.id_number_value);
        nicknameValue = (AppCompatTextView) findViewById(R.id.nickname_value);
        maritalStatusValue = (AppCompatTextView) findViewById(R.id.marital_status_value);
        genderValue = (AppCompatTextView) findViewById(R.id.gender_value);
        birthdayValue = (AppCompatTextView) findViewById(R.id.birthday_value);
        likeYouText = (AppCompatTextView) findViewById(R.id.like_you_tv);
        countryValue = (AppCompatTextView) findViewById(R.id.country_value);
        governorateValue = (AppCompatTextView) findViewById(R.id.governorate_value);
        tabsLayout = (LinearLayout) findViewById(R.id.tabs_layout);
        chatIcon = (ImageView) findViewById(R.id.chat_icon);
        callIcon = (ImageView) findViewById(R.id.call_icon);
        blockIcon = (ImageView) findViewById(R.id.block_icon);
        reportIcon = (ImageView) findViewById(R.id.report_icon);
        idNumberLayout=(RelativeLayout)findViewById(R.id.id_number_layout);
        maritalStatusLayout=(RelativeLayout)findViewById(R.id.marital_status_layout);
        birthdayLayout=(RelativeLayout)findViewById(R.id.birthday_layout);
        genderLayout=(RelativeLayout)findViewById(R.id.gender_layout);
        nicknameLayout=(RelativeLayout)findViewById(R.id.nickname_layout);

        countryLayout=(RelativeLayout)findViewById(R.id.country_layout);
        governorateLayout=(RelativeLayout)findViewById(R.id.governorate_layout);


        // The option tables must be filled before init or bindUserView runs, because both resolve
        // marital status and gender labels by matching ids against them.
        maritalStatusOptions = new ArrayList<>();
        genderOptions = new ArrayList<>();
        // Marital status ids run from "1" to "5", and gender ids from "0" to "2"; a stored value
        // outside these ranges leaves the label text unchanged.
        maritalStatusOptions.add(new IdNamePair("1", getString(R.string.none)));
        maritalStatusOptions.add(new IdNamePair("2", getString(R.string.single)));
        maritalStatusOptions.add(new IdNamePair("3", getString(R.string.married)));
        maritalStatusOptions.add(new IdNamePair("4", getString(R.string.engaged)));
        maritalStatusOptions.add(new IdNamePair("5", getString(R.string.divorced)));


        genderOptions.add(new IdNamePair("0", getString(R.string.none)));
        genderOptions.add(new IdNamePair("1", getString(R.string.male)));
        genderOptions.add(new IdNamePair("2", getString(R.string.female)));

        // Other-user mode: the parcelable user may be absent, in which case bindUserView falls
        // back to a search by EXTRA_USER_ID.
        if (getIntent().getIntExtra(EXTRA_TYPE_USER, 0) == TYPE_OTHER_USER) {
            user = (UserModel) getIntent().getParcelableExtra(EXTRA_USER);
            position = getIntent().getStringExtra(EXTRA_USER_POSITION);
            bindUserView();
        } else {
            tabsLayout.setVisibility(View.GONE);
            init();
        }



        // Zooms the profile picture, preferring the other user's image and falling back to the own
        // profile's image; an empty value or "0" counts as no image, so the click does nothing
        // then.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && user.getImage() != null && !user.getImage().equals("") && !user.getImage().equals("0")) {

                    ImageAnimator.zoomImageFromView(profileImage, Uri.parse(user.getImage()), R.id.expanded_image, R.id.expanded_image_background, R.id.user_profile_container, ProfileActivity.this);
                } else if (myProfile != null && myProfile.getImage() != null && !myProfile.getImage().equals("") && !myProfile.getImage().equals("0")) {

                    ImageAnimator.zoomImageFromView(profileImage, Uri.parse(myProfile.getImage()), R.id.expanded_image, R.id.expanded_image_background, R.id.user_profile_container, ProfileActivity.this);
                }
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                return true;

            // Request code 1 is the value onActivityResult checks in order to reload the own
            // profile after editing.
            case R.id.action_edit:
                Intent output = new Intent(this, EditProfileActivity.class);
                startActivityForResult(output, 1);
                return true;
            default:
                return false;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_profile, menu);
        // Editing is offered only for the own profile, using the same type test as onCreate.
        if (getIntent().getIntExtra(EXTRA_TYPE_USER, 0) == TYPE_OTHER_USER) {
            menu.findItem(R.id.action_edit).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit launched with request code 1 rebinds the view from the freshly
        // stored profile.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            init();
        }
    }


    /**
     * Binds the own profile entirely from locally stored data, with no network call; if no profile
     * is stored, the view stays as laid out.
     */
    public void init() {

        myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
        if (myProfile != null) {
            collapsingToolbar.setTitle(myProfile.getFirstName() + " " + myProfile.getLastName());


            // Finds the label whose id equals the stored marital status string and stops at the
            // first match; for example, a stored "3" shows the married label.
            if (maritalStatusOptions != null) {
                for (int index = 0; index < maritalStatusOptions.size(); index++) {
                    IdNamePair option = maritalStatusOptions.get(index);

                    if (myProfile.getMaritalStatus().equals(option.id)) {
                        maritalStatusValue.setText(option.name);
                        break;
                    }
                }
            }



            if(genderOptions != null){
                for (int index = 0; index < genderOptions.size(); index++) {
                    IdNamePair option = genderOptions.get(index);

                    if (myProfile.getGender().equals(option.id)) {
                        genderValue.setText(option.name);
                        break;
                    }
                }
            }


            // An empty image value shows the placeholder on the round avatar only; the cover still
            // receives the parsed value.
            if (!myProfile.getImage().equals("")) {
                profileImage.setImageURI(Uri.parse(myProfile.getImage()));
                coverImage.setImageURI(Uri.parse(myProfile.getImage()));
            } else {
                profileImage.setImageResource(R.drawable.bg_no_photo);
                coverImage.setImageURI(Uri.parse(myProfile.getImage()));
            }


            // An empty or "0" birthdate is treated as unknown and shows the "not available" text.
            if (myProfile.getBirthdate() != null && !myProfile.getBirthdate().equals("") && !myProfile.getBirthdate().equals("0")) {
                birthdayValue.setText(myProfile.getBirthdate());
            } else {
                birthdayValue.setText(getString(R.string.na));
            }
            // The country comes from an encrypted preference code looked up in the local database,
            // not from the profile object; a null name leaves the field unchanged.
            String countryKeyCode = AppHelper.getEncryptedPref(getApplicationContext(), "country_key_code");
            String countryName = ChatDatabase.getCountryName(getApplicationContext(), countryKeyCode);
            if (countryName != null)
                countryValue.setText(countryName);

            // An empty governorate name hides the whole row instead of showing a blank value.
            String governoName= ChatDatabase.getGovernorateName(getApplicationContext(), myProfile.getGovernorateId());

            if(!governoName.equals("")){
                governorateValue.setText(governoName);
            } else {
                governorateLayout.setVisibility(View.GONE);
            }
            idNumberValue.setText(myProfile.getUserId());
        }
    }

    /**
     * Binds another user's profile and wires the action icons; when no user was passed it only
     * starts a search, and the search callback calls this method again once user is set.
     */
    public void bindUserView() {
        if (user == null) {
            // A null id extra still reaches searchUser, which shows the empty-input message only
            // for an empty string.
            searchUser(getIntent().getStringExtra(EXTRA_USER_ID));
        } else {
            // Looks up the locally stored row by user id so that its flags take precedence over
            // whatever the caller passed.
            UserModel _userDb = ChatDatabase.getUserById(Integer.toString(user.getUserId()));
            if (_userDb != null) {

                // A stored favourite keeps its saved contact name. The favourite, discover, match
                // and PYMK flags always take the stored values, so the local database overrides
                // what the caller passed and the insert below keeps them.
                if (_userDb.getIsFavorite() == 1)
                    user.setName(_userDb.getName());
                user.setIsFavorite(_userDb.getIsFavorite());
                user.setIsDiscover(_userDb.getIsDiscover());
                user.setIsMatch(_userDb.getIsMatch());
                user.setReserved4(_userDb.getReserved4());
            }
            // A favourite with a saved name is titled by that name and shows the full name as a
            // nickname row; everyone else is titled by full name, or by first and last name.
            if (user.getIsFavorite() == 1 && user.getName() != null && !user.getName().equals("")) {

                UserProfile userProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
                if (userProfile != null) {
                    // The call action needs the user to be a favourite and the own profile to have
                    // calls enabled; with no stored own profile, the icon keeps its layout
                    // visibility.
                    if (userProfile.isCallEnabled()) {
                        callIcon.setVisibility(View.VISIBLE);
                    } else {
                        callIcon.setVisibility(View.GONE);
                    }
                }
                collapsingToolbar.setTitle(user.getName());
                nicknameLayout.setVisibility(View.VISIBLE);
                nicknameValue.setText(user.getFullName());
            } else {
                callIcon.setVisibility(View.GONE);
                nicknameLayout.setVisibility(View.GONE);

                // When the full name and either first or last name are null, the toolbar keeps
                // whatever title it already had.
                if (user.getFullName() != null) {
                    collapsingToolbar.setTitle(user.getFullName());
                } else if (user.getFirstName() != null && user.getLastName() != null) {
                    collapsingToolbar.setTitle(user.getFirstName() + " " + user.getLastName());
                }
            }


            // Unlike init, these loops do not break, but option ids are distinct, so at most one
            // label is set. The marital status is an int here and is compared as its decimal
            // string, so 2 matches "2".
            for (int index = 0; index < maritalStatusOptions.size(); index++) {
                IdNamePair option = maritalStatusOptions.get(index);

                if (Integer.toString(user.getMaritalStatus()).equals(option.id)) {
                    maritalStatusValue.setText(option.name);
                }
            }


            if(genderOptions != null){
                for (int index = 0; index < genderOptions.size(); index++) {
                    IdNamePair option = genderOptions.get(index);

                    if (user.getGender().equals(option.id)) {
                        genderValue.setText(option.name);
                    }
                }
            }



            // With no image value, both image views keep their layout defaults.
            if (user.getImage() != null && !user.getImage().equals("")) {
                profileImage.setImageURI(Uri.parse(user.getImage()));
                coverImage.setImageURI(Uri.parse(user.getImage()));
            }

            if (user.getBirthdate() != null && !user.getBirthdate().equals("") && !user.getBirthdate().equals("0")) {
                birthdayValue.setText(user.getBirthdate());
            } else {
                birthdayValue.setText(getString(R.string.na));
            }

            // The "likes you" badge shows for any non-null, non-zero value.
            if (user.getIsLikeYou() != null && user.getIsLikeYou() != 0) {
                likeYouText.setVisibility(View.VISIBLE);
            } else {
                likeYouText.setVisibility(View.GONE);
            }



            // A missing or zero user id hides the id row.
            if (user.getUserId() != null && user.getUserId() != 0) {
                idNumberValue.setText(Integer.toString(user.getUserId()));
            } else {
                idNumberLayout.setVisibility(View.GONE);
            }



            if (user.getCountry() != null && !user.getCountry().equals("")) {
                countryValue.setText(user.getCountry());
            } else {
                countryLayout.setVisibility(View.GONE);
            }

            String governoName = user.getGovernorate();

            if(governoName != null && !governoName.equals("")){
                governorateValue.setText(governoName);
            } else {
                governorateLayout.setVisibility(View.GONE);
            }



            // The block icon mirrors the current flag: 0 shows the plain icon, and any other value
            // shows the active one.
            blockIcon.setImageResource(user.getIsBlocked() == 0 ? R.drawable.block : R.drawable.block_on);
            // Calling is delegated through a "make_call" broadcast carrying the user id under the
            // phone-number key; this activity does not place the call itself.
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        Intent intent = new Intent("make_call");
                        Bundle bundle = new Bundle();
                        bundle.putString("callphoneNumber", user.getUserId().toString());
                        intent.putExtras(bundle);
                        sendBroadcast(intent);

                    }
                }
            });

            // Opens the chat with this contact; CLEAR_TOP reuses an existing chat activity on the
            // back stack instead of stacking a new one.
            chatIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("BUNDLE_CONTACT_ID", user.getUserId().toString());

                    // Matches the title rule above: favourites use their saved name, other users
                    // their full name.
                    if (user.getIsFavorite() == 1) {
                        mBundle.putString("BUNDLE_CONTACT_NAME", user.getName());
                    } else {
                        mBundle.putString("BUNDLE_CONTACT_NAME", user.getFullName());
                    }

                    mBundle.putString("BUNDLE_CONTACT_THUMB_URL", user.getImage());

                    mBundle.putString("contact-mo", user.getMsisdn());
                    mBundle.putString("xmpp-server", user.getXmppDomain());
                    mBundle.putString("voip-servers", "");
                    intent.putExtras(mBundle);

                    startActivity(intent);
                }
            });

            // Passes the field user; toggleBlock reads its current flag to decide the direction of
            // the request.
            blockIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    toggleBlock(user);
                }
            });


            // Tells the report screen whether the user has a usable image, using the same "1"/"0"
            // test as the zoom handler.
            reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String isImage;

                    if (user.getImage() != null && !user.getImage().equals("") && !user.getImage().equals("0")) {
                        isImage = "1";
                    } else {
                        isImage = "0";
                    }
                    openReport(Integer.toString(user.getUserId()), isImage);
                }
            });

            // Writes the merged user, including the flags copied from the local row, back through
            // the content provider.
            saveUserToDb(user);
        }
    }

    /**
     * Flips the block state on the server first and changes local state only after a success
     * status. For example, isBlocked 0 sends "1", and on success sets the local flag and database
     * column to 1 and shows the active icon.
     */
    public void toggleBlock(final UserModel user) {

        // Cancelling the dialog cancels the in-flight call; a cancelled call reports through
        // onFailure, which shows the error snackbar.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.Loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (currentCall != null) {
                    currentCall.cancel();
                }
            }
        });


        // Needs a stored own profile for the requester id; it is read fresh here rather than from
        // the field, which the other-user mode never sets.
        final UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
        BlockUserRequest req = new BlockUserRequest();
        req.setBlockedUserId(Integer.toString(user.getUserId()));
        req.setUserId(myProfile.getUserId());
        req.setIsBlock(user.getIsBlocked() == 0 ? "1" : "0");
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        // The request is serialized to JSON, quote-stripped, and encrypted with a key held in
        // encrypted preferences; the response is decrypted with the same key.
        String json = AppHelper.stripQuotes(gson.toJson(req).toString());

        try {
            String encrypted = AesCrypto.encrypt(encKey, json);
            currentCall = apiInterface.BlockUser(encrypted);
            currentCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
                    // Non-200 responses skip processing silently and only dismiss the dialog.
                    if (response.code() == 200) {
                        String resBody = response.body();
                        try {
                            String resBodyStr = AppHelper.stripQuotes(resBody);
                            String result = AesCrypto.decrypt(encKey, resBodyStr);

                            StatusResponse reponseObj = gson.fromJson(result, StatusResponse.class);
                            // Status code "0" is success; any other status is handed to the shared
                            // API response handler.
                            if (reponseObj.getStatus().getCode().equals("0")) {
                                int blocked = user.getIsBlocked();


                                // Reads the old flag once and derives all three updates from it,
                                // so the database, the icon and the model all flip together.
                                updateBlockedState(user.getUserId().toString(), blocked == 0 ? 1 : 0);
                                blockIcon.setImageResource(blocked == 0 ? R.drawable.block_on : R.drawable.block);
                                user.setIsBlocked(blocked == 0 ? 1 : 0);
                                // A result is set only when the caller supplied a list position;
                                // it carries the new flag and that position.
                                if (position != null) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("INTENT_KEY_IS_BLOCKED", user.getIsBlocked());
                                    returnIntent.putExtra("INTENT_KEY_POSITION", position);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                }
                            } else {
                                ApiClient.handleResponseCode(ProfileActivity.this, reponseObj.getStatus());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Runs after both success and failure statuses, and after a decryption or
                    // parse exception.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable t) {
                    // Network failure or cancellation leaves the block state untouched.
                    SnackbarUtils.showErrorSnackbar(ProfileActivity.this, getString(R.string.error_occured));
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Passes the id and image flag as string extras.
     */
    public void openReport(String userId, String isImage) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("is_image", isImage);
        startActivity(intent);
    }

    /**
     * Sets the blocked column on the local row whose user_id matches, addressing it by its row _id
     * appended to the content URI.
     */
    public void updateBlockedState(String userId, int blocked) {

        Uri bulkUri = ProviderContract.UserColumns.CONTENT_URI;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Only the first row returned is used.
        Cursor cursor = getContentResolver().query(bulkUri, null, "user_id = ?", new String[]{userId}, null);

        if (cursor != null) {
            // The cursor is read at whatever position this move leaves it on.
            cursor.moveToNext();
            int columnIndex;

            columnIndex = cursor.getColumnIndex("_id");
            int id = cursor.getInt(columnIndex);
            // An _id of 0 is treated as no row, and no update is sent.
            if (id != 0) {
                ops.add(ContentProviderOperation.newUpdate(ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build())
                        .withValue("user_isblocked", blocked)
                        .build());


                try {
                    // The change is applied as a one-operation batch on the provider authority.
                    this.getContentResolver().applyBatch(ProviderContract.authority, ops);

                    // People-you-may-know entries show this user too, so their observers need a refresh
                    columnIndex = cursor.getColumnIndex("user_ispymk");
                    int _isPymk = cursor.getInt(columnIndex);
                    if (_isPymk == 1) {
                        this.getContentResolver().notifyChange(PymkProviderContract.PymkContract.CONTENT_URI, null, false);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

            }
            // The cursor is closed on every path once it is non-null, including after a batch
            // exception.
            cursor.close();
        }

    }


    /**
     * Inserts a full row built from every cached field of the user, with one-operation batch
     * semantics.
     */
    public void saveUserToDb(UserModel user) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI)
                .withValue("user_id", user.getUserId())
                .withValue("user_firstname", user.getFirstName())
                .withValue("user_lastname", user.getLastName())
                .withValue("user_fullname", user.getFullName())
                .withValue("user_name", user.getName())
                .withValue("user_msisdn", user.getMsisdn())
                .withValue("user_birthdate", user.getBirthdate())
                .withValue("user_maritalstatus", user.getMaritalStatus())
                .withValue("user_gender", user.getGender())
                .withValue("image", user.getImage())
                .withValue("country_code", user.getCountryCode())
                .withValue("xmpp_domain", user.getXmppDomain())
                .withValue("xmpp_port", user.getXmppPort())
                .withValue("user_isliked", user.getIsLiked())
                .withValue("user_islikeyou", user.getIsLikeYou())
                .withValue("user_isblocked", user.getIsBlocked())
                .withValue("user_isfavorite", user.getIsFavorite())
                .withValue("user_ismatch", user.getIsMatch())
                .withValue("user_isdiscover", user.getIsDiscover())
                .withValue("user_ispymk", user.getIsPymk())
                .build());


        // Provider failures are only logged, so binding continues even if the row is not stored.
        try {
            this.getContentResolver().applyBatch(ProviderContract.authority, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a user by the given option (the id extra) with the same encrypted request and
     * response scheme as toggleBlock, then binds the first user returned.
     */
    public void searchUser(String option) {

        // Only an empty string is rejected; null passes this check and is sent as the option.
        if (option != null && option.equals("")) {
            SnackbarUtils.showSnackbar(this, getString(R.string.empty_et));
        } else {

            // Replaces any earlier dialog, and currentCall is reassigned below, so cancelling
            // affects only this search.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.Loading), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (currentCall != null) {
                        currentCall.cancel();
                    }
                }
            });

            // The requester id comes from the stored own profile, read fresh for this call.
            final UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", this, UserProfile.class);
            UserOption userOption = new UserOption();
            userOption.setUserId(myProfile.getUserId());
            userOption.setOption(option);
            final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
            final Gson gson = new Gson();

            // Serializes the option object, strips quotes and encrypts the result with the
            // preference key before calling Search.
            String json = AppHelper.stripQuotes(gson.toJson(userOption).toString());

            try {
                // An exception while encrypting or enqueuing dismisses the dialog; no request is
                // sent.
                String encrypted = AesCrypto.encrypt(encKey, json);
                currentCall = apiInterface.Search(encrypted);
                currentCall.enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
                        if (response.code() == 200) {
                            String resBody = response.body();
                            try {
                                String resBodyStr = AppHelper.stripQuotes(resBody);
                                String result = AesCrypto.decrypt(encKey, resBodyStr);

                                UserSearchResponse reponseObj = gson.fromJson(result, UserSearchResponse.class);
                                if (reponseObj.getStatus().getCode().equals("0")) {

                                    // Takes only the first result; bindUserView then runs with
                                    // user set and takes the non-search branch.
                                    user = (UserModel) reponseObj.getUsers().get(0);
                                    bindUserView();
                                } else {
                                    ApiClient.handleResponseCode(ProfileActivity.this, reponseObj.getStatus());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SnackbarUtils.showErrorSnackbar(ProfileActivity.this, getString(R.string.error_occured));
                            }

                        }


                        // Dismissal also covers non-200 responses, which show no message.
                        if (progressDialog != null)
                            progressDialog.dismiss();

                    }

                    @Override
                    public void onFailure(retrofit2.Call<String> call, Throwable t) {

                        if (progressDialog != null)
                            progressDialog.dismiss();
                        SnackbarUtils.showErrorSnackbar(ProfileActivity.this, getString(R.string.error_occured));
                    }
                });
            } catch (Exception e) {
                // Covers failures before the request is enqueued, so the dialog does not stay
                // open.
                if (progressDialog != null)
                    progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }
}
