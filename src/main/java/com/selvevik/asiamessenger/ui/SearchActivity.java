/*
 * Searches users on the server: the text typed in the search field is sent as the Option of a
 * UserOption through the Search method (encrypted with the stored key), the users found are listed
 * by name, and a tap opens the user's profile in ProfileActivity.
 */
package com.selvevik.asiamessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserOption;
import com.selvevik.asiamessenger.model.UserSearchResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * users and adapter are kept in step: entry i of the adapter is the display name of users.get(i),
 * so a tapped position picks its user. Only showUsers changes either list.
 */
public class SearchActivity extends BaseActivity {

    MyApiEndpointInterface apiInterface;
    Call<String> currentCall;
    AppCompatEditText searchInput;
    ListView resultList;
    TextView emptyView;
    ProgressBar progressBar;
    /**
     * The UserModel behind each list row, in the same order as the adapter's strings.
     */
    List<UserModel> users = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        searchInput = new AppCompatEditText(this);
        searchInput.setId(R.id.search_input);
        searchInput.setHint(R.string.search_hint);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbar.addView(searchInput, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        emptyView = new TextView(this);
        emptyView.setId(R.id.search_empty);
        emptyView.setText(R.string.no_user_found);
        emptyView.setPadding(32, 32, 32, 32);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        resultList = new ListView(this);
        resultList.setId(R.id.search_results);
        // Height 0 with weight 1 lets the list fill the space left below the toolbar, progress bar
        // and empty text.
        root.addView(resultList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionback);

        apiInterface = ApiClient.createApi();

        // The adapter gets its own empty list, which showUsers fills.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes users directly, which is valid because showUsers adds to users
                // and the adapter together.
                openProfile(users.get(position));
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's search action or a hardware Enter key-down starts a
                // search. The matching key-up falls through and returns false, so a single Enter
                // press searches once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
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
        // A cancelled call's onFailure returns early, so nothing touches the views of the
        // destroyed screen.
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    /**
     * Sends the text to Search and lists the users it returns; an empty text sends nothing.
     */
    public void search(String text) {
        // Empty text returns before the previous call is cancelled, so the results and any search
        // in flight stay as they are.
        if (text.length() < 1) {
            return;
        }
        if (currentCall != null) {
            // The previous search's onFailure then returns early without hiding the progress bar,
            // and this search shows the bar again.
            currentCall.cancel();
        }
        UserOption userOption = new UserOption();
        // The user id and key are the ones EnterNumberActivity stored at registration.
        userOption.setUserId(AppHelper.getEncryptedPref(this, "user_id"));
        userOption.setOption(text);
        final String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();

        try {
            String encrypted = AesCrypto.encrypt(encKey, AppHelper.stripQuotes(gson.toJson(userOption)));
            progressBar.setVisibility(View.VISIBLE);
            currentCall = apiInterface.Search(encrypted);
            currentCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.code() != 200) {
                        SnackbarUtils.showErrorSnackbar(SearchActivity.this, getString(R.string.error_occured));
                        return;
                    }
                    try {
                        String result = AesCrypto.decrypt(encKey, AppHelper.stripQuotes(response.body()));
                        UserSearchResponse reply = gson.fromJson(result, UserSearchResponse.class);
                        // On success the results are shown. Any other code clears the list and
                        // shows the empty text before handleResponseCode acts on the code.
                        if (reply.getStatusCode().getCode().equals("0")) {
                            showUsers(reply.getResults());
                        } else {
                            showUsers(null);
                            ApiClient.handleResponseCode(SearchActivity.this, reply.getStatusCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A decryption or parse error leaves the previous results on screen.
                        SnackbarUtils.showErrorSnackbar(SearchActivity.this, getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A cancelled call belongs either to a newer search, which now owns the
                    // progress bar, or to a closing screen, so the views are left alone.
                    if (call.isCanceled()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    SnackbarUtils.showErrorSnackbar(SearchActivity.this, getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e) {
            // Also hides a bar left visible by a cancelled earlier search, whose onFailure
            // returned without hiding it.
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Replaces both lists; null counts as no results. With null or an empty list, both lists end
     * up empty and the empty text shows.
     */
    void showUsers(List<UserModel> found) {
        users.clear();
        adapter.clear();
        if (found != null) {
            for (UserModel user : found) {
                users.add(user);
                adapter.add(displayName(user));
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Order of choice: the trimmed full name if it is not blank, then first and last name, then
     * msisdn, then the numeric id. For example, a blank full name with first name "X" and no last
     * name gives "X".
     */
    static String displayName(UserModel user) {
        if (user.getFullName() != null && !user.getFullName().trim().equals("")) {
            return user.getFullName().trim();
        }
        // A missing part becomes an empty string, and the trim then removes the extra space, so
        // "X" plus an empty last name gives "X".
        String name = ((user.getFirstName() != null ? user.getFirstName() : "") + " "
                + (user.getLastName() != null ? user.getLastName() : "")).trim();
        if (!name.equals("")) {
            return name;
        }
        // The last resort shows the msisdn, or the numeric user id as text when the msisdn is
        // null.
        return user.getMsisdn() != null ? user.getMsisdn() : String.valueOf(user.getIdUser());
    }

    void openProfile(UserModel user) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
        intent.putExtra(ProfileActivity.EXTRA_USER_ID, String.valueOf(user.getIdUser()));
        // The cast selects the Parcelable overload of putExtra, so the whole model travels to
        // ProfileActivity alongside its id string.
        intent.putExtra(ProfileActivity.EXTRA_USER, (Parcelable) user);
        startActivity(intent);
    }
}
