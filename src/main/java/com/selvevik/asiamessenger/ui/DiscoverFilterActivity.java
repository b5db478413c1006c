/*
 * Lets the user edit a discovery filter (gender, age range, country, governorate and location) and
 * send it to the server. onCreate fills the spinners from fixed gender options and the country
 * content provider, then restoreSavedFilter applies the filter last saved in preferences under
 * "filter_settings_save". The Done action compares the current values with that saved filter. If
 * anything differs, submitFilter sends an AES-encrypted JSON request. On a success status it saves
 * the filter, empties the stored discovery queue, syncs the returned users into the local user
 * table and finishes with RESULT_OK.
 */
package com.selvevik.asiamessenger.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.SpinnerAdapter;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.DiscoveryFilterRequest;
import com.selvevik.asiamessenger.model.IdNamePair;
import com.selvevik.asiamessenger.model.LikeRequest;
import com.selvevik.asiamessenger.model.SearchResponse;
import com.selvevik.asiamessenger.provider.CountryProviderContract;
import com.selvevik.asiamessenger.provider.GovernorateProviderContract;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.LocationUtils;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.views.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields hold view references, the lists behind the spinners and the filter values as strings;
 * minAge, maxAge, distance and location are what the Done action submits.
 */
public class DiscoverFilterActivity extends BaseActivity {

    Spinner genderSpinner, genderFilterSpinner, countrySpinner, governorateSpinner;
    RangeSeekBar ageSeekBar;
    AppCompatTextView ageRangeValue;
    /**
     * The ids "0", "1" and "2" are added in that order, so each id equals its list index, which
     * restoreSavedFilter relies on when it uses a saved gender id as a spinner position.
     */
    ArrayList<IdNamePair> genderOptions = new ArrayList<>();
    Toolbar mToolbar;
    RelativeLayout countryLayout, governorateLayout;

    SpinnerAdapter countryAdapter;
    SpinnerAdapter governorateAdapter;
    /**
     * Both lists start with an "all" entry whose id is "0", so a size above 1 means real rows were
     * loaded.
     */
    List<IdNamePair> governorates;
    List<IdNamePair> countries;

    /**
     * Set by the seek bar listener and by restoreSavedFilter, which falls back to "13" and "99"
     * when no value is saved.
     */
    String minAge;
    String maxAge;
    /**
     * This class never reassigns it, so every submitted and saved filter carries "500".
     */
    String distance = "500";
    /**
     * placeName is set only by a place picker result and is saved as the filter's extra.
     */
    String location, placeName;

    /**
     * Holds the filter read from preferences, and stays null when none was saved.
     */
    DiscoveryFilterRequest savedFilter;

    MyApiEndpointInterface apiService;
    /**
     * The settings request started by submitFilter.
     */
    Call<String> settingsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_filter);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.actionback);
        apiService = ApiClient.createApi();

        // Keep this order: the list index must match the id for the saved gender selection to
        // work.
        genderOptions.add(new IdNamePair("0",getString(R.string.both)));
        genderOptions.add(new IdNamePair("1",getString(R.string.male)));
        genderOptions.add(new IdNamePair("2",getString(R.string.female)));

        governorateLayout = (RelativeLayout)findViewById(R.id.governorate_layout);
        countryLayout = (RelativeLayout)findViewById(R.id.country_layout);

        genderSpinner = (Spinner) findViewById(R.id.spinner_gender);
        ageSeekBar = (RangeSeekBar) findViewById(R.id.age_seekBar);
        ageRangeValue = (AppCompatTextView) findViewById(R.id.age_range_value);
        genderFilterSpinner = (Spinner) findViewById(R.id.spinner_gender);
        governorateSpinner = (Spinner) findViewById(R.id.spinner_governorate);
        countrySpinner = (Spinner) findViewById(R.id.spinner_country);
        countryAdapter = new SpinnerAdapter();
        governorateAdapter = new SpinnerAdapter();

        // Index 0 is the "all countries" entry with id "0"; provider rows follow it in the order
        // the cursor returns them.
        countries = new ArrayList<>();
        countries.add(new IdNamePair("0", getString(R.string.all_countries)));
        governorates = new ArrayList<>();
        governorates.add(new IdNamePair("0", getString(R.string.all_governorates)));

        // The cursor is read once to fill the list and then closed.
        Cursor cursor = getContentResolver().query(CountryProviderContract.CountryContract.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            countries.add(new IdNamePair(cursor.getString(cursor.getColumnIndex("country_id")),
                    cursor.getString(cursor.getColumnIndex("country_name"))));
        }
        cursor.close();
        // Both adapters must be filled before restoreSavedFilter selects positions in them.
        countryAdapter.addItems(countries);
        governorateAdapter.addItems(governorates);
        countrySpinner.setAdapter(countryAdapter);
        governorateSpinner.setAdapter(governorateAdapter);


        // Android also reports the spinner's initial item after layout, so this runs at least
        // once. It reloads governorates with "0" as the province, which lists them for a real
        // country and hides the row for "all countries".
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countryAdapter.setSelectedPosition(position);
                IdNamePair namePair = countryAdapter.getModel(position);
                loadGovernorates(namePair.id, "0");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        governorateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the adapter's marker moves here; governorate changes trigger no reload.
                governorateAdapter.setSelectedPosition(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final SpinnerAdapter genderAdapter = new SpinnerAdapter();
        genderAdapter.addItems(genderOptions);
        genderFilterSpinner.setAdapter(genderAdapter);

        genderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                genderAdapter.setSelectedPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The bar reports values as Object, so they are cast to Integer. For 18 and 35, minAge
        // becomes "18", maxAge becomes "35", and the label shows the Age string followed by " : 18
        // - 35".
        ageSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                updateAgeRange(bar,(Integer)minValue,(Integer)maxValue);
            }

            public void updateAgeRange(RangeSeekBar<?> bar, Integer minvalue, Integer maxvalue){

                minAge = ""+minvalue;
                maxAge = ""+maxvalue;
                ageRangeValue.setText(getString(R.string.Age)+" : " +minAge+" - "+maxAge);
            }
        });

        // Runs last, after the adapters and listeners are in place, so the selections it makes
        // land on filled adapters.
        restoreSavedFilter();
    }


    /**
     * Starts location from the device's last known position, then overlays the saved filter. With
     * a saved filter, null ages fall back to "13" and "99" and a null location becomes "".
     * Non-empty values are then pushed into the seek bar and the spinners. Without a saved filter,
     * only the age defaults are set and the device location is kept.
     */
    public void restoreSavedFilter() {

        // The result is indexed as [1] then [0], so location here is "longitude,latitude", the
        // form the picker in onActivityResult writes too.
        double loc[] = LocationUtils.getLastKnownLocation(this);

        // If the array is {a, b}, location becomes "b,a".
        location = loc[1] + "," + loc[0];

        Object obj = AppHelper.getObjectPref("filter_settings_save", this, DiscoveryFilterRequest.class);

        if (obj != null) {
            savedFilter = ((DiscoveryFilterRequest) obj);

            // An empty saved age is kept as "" in the fields but is skipped when the seek bar is
            // set below.
            if (savedFilter.getFilterAgeTo() == null)
                maxAge = "99";
            else
                maxAge = savedFilter.getFilterAgeTo();

            if (savedFilter.getFilterAgeFrom() == null)
                minAge = "13";
            else
                minAge = savedFilter.getFilterAgeFrom();
            if (savedFilter.getFilterLocation() == null)
                location = "";
            else
                location = savedFilter.getFilterLocation();

            ageRangeValue.setText(getString(R.string.Age)+" : " +minAge+" - "+maxAge);

            // Only null and empty strings are screened out; any other saved age or gender must
            // parse as an int.
            if (savedFilter.getFilterAgeFrom() != null && !savedFilter.getFilterAgeFrom().equals(""))
                ageSeekBar.setSelectedMinValue(Integer.parseInt(savedFilter.getFilterAgeFrom()));
            if (savedFilter.getFilterAgeTo() != null && !savedFilter.getFilterAgeTo().equals(""))
                ageSeekBar.setSelectedMaxValue(Integer.parseInt(savedFilter.getFilterAgeTo()));
            // The gender id doubles as the position: "2" selects the third entry, female.
            if (savedFilter.getFilterGender() != null && !savedFilter.getFilterGender().equals(""))
                genderFilterSpinner.setSelection(Integer.parseInt(savedFilter.getFilterGender()));
            if (savedFilter.getFilterLocation() != null && !savedFilter.getFilterLocation().equals("")){
                location = savedFilter.getFilterLocation();
            }

            String savedProvinceId = savedFilter.getProvinceId();
            String savedCountryId = savedFilter.getCountryId();

            // With only the "all" entry, no countries came from the provider, so the country row
            // is hidden and nothing is selected.
            if (countries.size() > 1) {

                if (savedCountryId != null && !savedCountryId.equals("")) {

                    // Governorates load before the country is selected, with the saved province id
                    // so that it can be preselected.
                    loadGovernorates(savedCountryId, savedProvinceId);
                    // Each entry whose id equals the saved id selects its position; with unique
                    // ids exactly one match occurs.
                    for (int i = 0; i<countries.size();i++)
                    {
                        IdNamePair countryIdNamePair = countries.get(i);
                        if (countryIdNamePair.id.equals(savedCountryId))
                            countrySpinner.setSelection(countries.indexOf(countryIdNamePair));
                    }
                }

            } else {
                countryLayout.setVisibility(View.GONE);
            }


        } else {
            // Without a saved filter, location keeps the device value set above.
            minAge = "13";
            maxAge = "99";
        }

    }

    /**
     * Rebuilds the governorate list for countryId, starting with the "all" entry (id "0"). When
     * savedProvinceId is null or empty, or countryId is "0", the adapter is cleared and the row is
     * hidden. Otherwise rows from the provider are listed and the row is shown. countryId must not
     * be null, since equals is called on it.
     */
    public void loadGovernorates(String countryId, String savedProvinceId) {
        String selection = "country_id = ?";
        // Only governorates whose country_id equals the given id are returned.
        Cursor cursor = getContentResolver().query(GovernorateProviderContract.GovernorateContract.CONTENT_URI, null, selection,
                new String[]{String.valueOf(countryId)}, null);

        governorates = new ArrayList<>();
        governorates.add(new IdNamePair("0", getString(R.string.all_governorates)));
        // The cursor is opened before this check and is also queried on the hide path. In both
        // paths it is closed at the end.
        if (savedProvinceId == null || savedProvinceId.equals("") || countryId.equals("0")) {

            governorateAdapter.clear();
            governorateLayout.setVisibility(View.GONE);

        } else {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("governorate_id"));
                IdNamePair governorateIdNamePair = new IdNamePair(id,
                        cursor.getString(cursor.getColumnIndex("governorate_name")));
                governorates.add(governorateIdNamePair);
                // A match selects its list position. Index 0 is the "all" entry, so a saved id "7"
                // found as the first provider row selects position 1.
                if (id.equals(savedProvinceId))
                    governorateSpinner.setSelection(governorates.indexOf(governorateIdNamePair));
            }
            // The adapter is emptied, refilled and notified so that the spinner redraws with the
            // new country's list.
            governorateAdapter.clear();
            governorateAdapter.addItems(governorates);
            governorateAdapter.notifyDataSetChanged();

            governorateLayout.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    /**
     * Builds two models from the same inputs. requestModel adds the user id and the stored
     * discovery queue and is sent. saveFilterModel adds placeName as extra and is persisted only
     * after a successful reply. Gender is read from the spinner, not from a parameter.
     */
    public void submitFilter(String ageFrom, String ageTo, String distance, String location, String country, String province) {

        final DiscoveryFilterRequest requestModel = new DiscoveryFilterRequest();
        final DiscoveryFilterRequest saveFilterModel = new DiscoveryFilterRequest();

        // The user id is read from encrypted preferences.
        requestModel.setUserId(AppHelper.getEncryptedPref(this, "user_id"));

        // The queue stored under "discovery_list" goes out with the request and is emptied locally
        // once the server accepts it.
        requestModel.setDiscoveryQueue(LikeRequest.loadFromPreferences("discovery_list", this));

        requestModel.setFilterAgeFrom(ageFrom);
        requestModel.setFilterAgeTo(ageTo);
        requestModel.setFilterDistance(distance);
        requestModel.setFilterGender(((IdNamePair) genderFilterSpinner.getSelectedItem()).id);
        requestModel.setFilterLocation(location);
        requestModel.setCountryId(country);
        requestModel.setProvinceId(province);


        saveFilterModel.setFilterAgeFrom(ageFrom);
        saveFilterModel.setFilterAgeTo(ageTo);
        saveFilterModel.setFilterDistance(distance);
        saveFilterModel.setFilterGender(((IdNamePair) genderFilterSpinner.getSelectedItem()).id);
        saveFilterModel.setFilterLocation(location);
        saveFilterModel.setExtra(placeName);
        saveFilterModel.setCountryId(country);
        saveFilterModel.setProvinceId(province);

        // The callback captures this key and uses it to decrypt the reply.
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();
        // The request JSON passes through AppHelper.stripQuotes before encryption, and the reply
        // goes through the same helper before decryption.
        String str = AppHelper.stripQuotes(gson.toJson(requestModel).toString());
        try {
            // If encryption or the call setup throws, the outer catch only logs it: no request is
            // sent and the screen stays open.
            str = AesCrypto.encrypt(encKey, str);

            settingsCall = apiService.DiscoverySetSettings(str);
            // Retrofit runs the request off the main thread; on Android its callbacks are
            // delivered on the main thread, where UI and finish() calls are allowed.
            settingsCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // Only HTTP 200 is decrypted and parsed; any other code shows the generic
                    // error.
                    if (response.code() == 200) {
                        String data = response.body();
                        try {
                            data = AppHelper.stripQuotes(data);
                            data = AesCrypto.decrypt(encKey, data);

                            SearchResponse resp = gson.fromJson(data, SearchResponse.class);
                            // A status code of "0" marks success; any other code goes to
                            // ApiClient.handleResponseCode and the screen stays open.
                            if (resp.getStatusCode().getCode().equals("0")) {
                                // The filter is persisted only here, so hasFilterChanged keeps
                                // reporting a change until a submit succeeds.
                                AppHelper.putObjectPref(saveFilterModel, "filter_settings_save", DiscoverFilterActivity.this);
                                // The queue is reloaded and written back empty.
                                List<LikeRequest> queue = LikeRequest.loadFromPreferences("discovery_list", DiscoverFilterActivity.this);

                                queue.clear();
                                AppHelper.putObjectPref(queue, "discovery_list", DiscoverFilterActivity.this);

                                List<UserModel> users = resp.getResults();
                                // The local user table is updated synchronously inside the
                                // callback.
                                syncDiscoverUsers(users);

                                // "user_date" is stored as "" when no users came back, and as the
                                // current date otherwise.
                                if (resp.getResults().size() == 0)
                                    AppHelper.putEncryptedPref(DiscoverFilterActivity.this, "", "user_date");
                                else
                                    AppHelper.putEncryptedPref(DiscoverFilterActivity.this, AppHelper.getCurrentDate(DiscoverFilterActivity.this), "user_date");



                                // RESULT_OK tells the calling screen that a new filter was
                                // applied.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ApiClient.handleResponseCode(DiscoverFilterActivity.this, resp.getStatusCode());
                            }
                        } catch (Exception ex) {

                            // A decrypt or parse failure is logged and an error message is shown.
                            ex.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(DiscoverFilterActivity.this, getResources().getString(R.string.error_occured));
                        }
                    } else
                        SnackbarUtils.showErrorSnackbar(DiscoverFilterActivity.this, getResources().getString(R.string.error_occured));
                }


                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure keeps the screen open with its current values, so the user
                    // can retry.
                    SnackbarUtils.showErrorSnackbar(DiscoverFilterActivity.this, getResources().getString(R.string.internet_cnx_error));

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reconciles local rows flagged user_isdiscover = 1 with foundUsers, keyed by user id as a
     * string. Matched rows get the server's fields. Unmatched rows are deleted if they are not
     * blocked, favorite or match; otherwise only their discover flag is cleared. Server users left
     * over are inserted. All operations go into one batch.
     */
    public void syncDiscoverUsers(List<UserModel> foundUsers){

        Uri CONTENT_URI = ProviderContract.UserColumns.CONTENT_URI;
        ContentResolver resolver = this.getContentResolver();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

        Cursor myCur = resolver.query(CONTENT_URI, null,
                "user_isdiscover = 1", null, null);

        // Ids are turned into strings so they match the user_id column read as text. If two users
        // share an id, the later one wins, so each id yields at most one update or insert.
        HashMap<String, UserModel> usersHash = new HashMap<>();
        for (UserModel user : foundUsers) {
            usersHash.put(Integer.toString(user.getIdUser()), user);
        }

        while (myCur.moveToNext()) {
            // A row with user_id "42" matches the server user whose id is 42.
            UserModel existingUser = usersHash.get(myCur.getString(myCur.getColumnIndex("user_id")));
            int entryId = myCur.getInt(myCur.getColumnIndex("_id"));


            if (existingUser != null) {

                Uri uri = ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(entryId)).build();
                batchOperations.add(ContentProviderOperation.newUpdate(uri)
                        .withValue("user_firstname", existingUser.getFirstName())
                        .withValue("user_lastname", existingUser.getLastName())
                        .withValue("user_fullname", existingUser.getFullName())
                        .withValue("user_name", existingUser.getName())
                        .withValue("user_msisdn", existingUser.getMsisdn())
                        .withValue("user_birthdate", existingUser.getDateOfBirth())
                        .withValue("user_maritalstatus", existingUser.getMaritalStatusId())
                        .withValue("user_gender", existingUser.getGender())
                        .withValue("image", existingUser.getImage())
                        .withValue("country_code", existingUser.getCountryCode())
                        .withValue("xmpp_domain", existingUser.getXmppDomain())
                        .withValue("xmpp_port", existingUser.getXmppPort())
                        .withValue("user_isliked", existingUser.getIsLiked())
                        .withValue("user_islikeyou", existingUser.getIsLikeYou())
                        .withValue("user_isblocked",existingUser.getIsBlocked())
                        .withValue("user_isdiscover",1)
                        .build());


                // Removing the matched id leaves only users that have no local row, and those are
                // the ones inserted below.
                usersHash.remove(Integer.toString(existingUser.getIdUser()));

            } else {

                // A row is kept when any of these flags is nonzero.
                int isBlocked = myCur.getInt(myCur.getColumnIndex("user_isblocked"));
                int isFavorite = myCur.getInt(myCur.getColumnIndex("user_isfavorite"));
                int isMatch = myCur.getInt(myCur.getColumnIndex("user_ismatch"));

                if (isBlocked == 0 && isFavorite == 0 && isMatch == 0){
                    Uri uri = ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(entryId)).build();

                    batchOperations.add(ContentProviderOperation.newDelete(uri).build());

                }else {
                    Uri uri = ProviderContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(entryId)).build();

                    batchOperations.add(ContentProviderOperation.newUpdate(uri).withValue("user_isdiscover",0).build());
                }
            }
        }
        myCur.close();
        // Insert users that are not stored locally yet
        for (UserModel user: usersHash.values()) {

            // user_isfavorite takes getReserved2(), or 0 when that is null; the update path above
            // leaves user_isfavorite untouched.
            batchOperations.add(ContentProviderOperation.newInsert(ProviderContract.UserColumns.CONTENT_URI)
                    .withValue("user_id", user.getIdUser())
                    .withValue("user_firstname", user.getFirstName())
                    .withValue("user_lastname", user.getLastName())
                    .withValue("user_fullname", user.getFullName())
                    .withValue("user_name", user.getName())
                    .withValue("user_msisdn", user.getMsisdn())
                    .withValue("user_birthdate", user.getDateOfBirth())
                    .withValue("user_maritalstatus", user.getMaritalStatusId())
                    .withValue("user_gender", user.getGender())
                    .withValue("image", user.getImage())
                    .withValue("country_code", user.getCountryCode())
                    .withValue("xmpp_domain", user.getXmppDomain())
                    .withValue("xmpp_port", user.getXmppPort())
                    .withValue("user_isliked", user.getIsLiked())
                    .withValue("user_islikeyou", user.getIsLikeYou())
                    .withValue("user_isblocked",user.getIsBlocked())
                    .withValue("user_isfavorite",user.getReserved2() != null ? user.getReserved2() : 0)
                    .withValue("user_isdiscover",1)
                    .build());
        }

        // Apply batch
        try {
            // The batch runs against ProviderContract's authority, which must serve both URIs.
            // Failures are only logged, and the activity still finishes.
            resolver.applyBatch(ProviderContract.authority, batchOperations);
            // Observers of the user URI are told to requery once, after the whole batch has been
            // applied.
            resolver.notifyChange(ProviderContract.UserColumns.CONTENT_URI,
                    null,                           // No local observer
                    false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the Done action.
        getMenuInflater().inflate(R.menu.menu_filter_discover, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Submits only when hasFilterChanged reports a difference; otherwise it leaves without
            // a request.
            case R.id.action_done:
                if (hasFilterChanged()) {
                    String country = "0";
                    // The country is "0" when no countries were loaded; otherwise it is the
                    // selected spinner's id.
                    if (countries.size()>1) {
                        country = ((IdNamePair) countrySpinner.getSelectedItem()).id;
                    }
                    String province = "0";
                    // The province defaults to "0". It is taken from the governorate spinner only
                    // when that spinner is not GONE and has a selected item.
                    if (governorateSpinner.getVisibility() != View.GONE) {
                        IdNamePair idNamePair = ((IdNamePair) governorateSpinner.getSelectedItem());
                        if (idNamePair != null)
                            province = idNamePair.id;
                    }
                    // The ages come from the fields kept by the seek bar listener and
                    // restoreSavedFilter.
                    submitFilter(minAge, maxAge, distance, location, country, province);
                } else {
                    onBackPressed();
                }

                return true;
            // The toolbar's back arrow leaves without saving anything.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        // Returning false lets other handlers process the item.
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 15 with RESULT_OK is read; a cancelled pick leaves
        // location and placeName as they were.
        if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(data, this);
                String toastMsg = String.format("Place: %s", place.getName() + " " + place.getLatLng().latitude);
                placeName = place.getName().toString();

                // This stores "longitude,latitude", as restoreSavedFilter does.
                location = place.getLatLng().longitude + "," + place.getLatLng().latitude;


            }
        }
    }

    /**
     * Re-reads the saved filter from preferences, not the savedFilter field, and sets the result
     * if any field differs. Most saved null fields are skipped, but a null saved age counts as
     * changed whenever the current age is not empty. For example, a saved ageFrom of "18" with
     * minAge "20" gives true, and a null ageFrom with the restored default "13" also gives true.
     */
    public boolean hasFilterChanged() {

        boolean hasChanged = false;

        Object obj = (DiscoveryFilterRequest) AppHelper.getObjectPref("filter_settings_save", this, DiscoveryFilterRequest.class);

        if (obj != null) {
            DiscoveryFilterRequest savedFilterRequest = (DiscoveryFilterRequest) obj;
            if ((savedFilterRequest.getFilterAgeFrom() != null && !minAge.equals(savedFilterRequest.getFilterAgeFrom())) ||
                    savedFilterRequest.getFilterAgeFrom() == null && !minAge.equals(""))
                hasChanged = true;
            if ((savedFilterRequest.getFilterAgeTo() != null && !maxAge.equals(savedFilterRequest.getFilterAgeTo())) ||
                    savedFilterRequest.getFilterAgeTo() == null && !maxAge.equals(""))
                hasChanged = true;
            if (savedFilterRequest.getFilterLocation() != null && !location.equals(savedFilterRequest.getFilterLocation()))
                hasChanged = true;
            // placeName stays null unless a place was picked in this session.
            if (savedFilterRequest.getExtra() != null && !savedFilterRequest.getExtra().equals(placeName))
                hasChanged = true;
            if (savedFilterRequest.getFilterDistance() != null && !distance.equals(savedFilterRequest.getFilterDistance()))
                hasChanged = true;
            // The gender and country ids come from the spinners' current items and are compared
            // with the saved ids as strings.
            if (savedFilterRequest.getFilterGender() != null && !savedFilterRequest.getFilterGender().equals(((IdNamePair) genderFilterSpinner.getSelectedItem()).id))
                hasChanged = true;
            if (savedFilterRequest.getCountryId() != null && !savedFilterRequest.getCountryId().equals(((IdNamePair) countrySpinner.getSelectedItem()).id))
                hasChanged = true;
            // The province is compared only when the governorate spinner has a selected item.
            if (savedFilterRequest.getProvinceId() != null && governorateSpinner.getSelectedItem() != null && !savedFilterRequest.getProvinceId().equals(((IdNamePair) governorateSpinner.getSelectedItem()).id))
                hasChanged = true;

        } else {
            // No saved filter yet, so the current one always counts as new
            hasChanged = true;
        }
        return hasChanged;
    }
}
