/*
 * Shows the blocked users of the profile stored as myProfile in a list, and lets the toolbar
 * refresh it. onCreate wires the adapter to the shared blockedUsers list and then calls init. init
 * sends an encrypted request carrying the user id and, on a success code, replaces the list
 * contents and refreshes the adapter. A result from a child screen removes one entry in place. The
 * empty view is shown whenever the list ends up empty or the load fails.
 */
package com.selvevik.asiamessenger.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.BlockedUsersAdapter;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.model.UserIdRequest;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.BlockedUsersResponse;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedUsersActivity extends BaseActivity {

    RecyclerView blockedRecycler;
    AppCompatTextView emptyView;

    BlockedUsersAdapter adapter;
    MyApiEndpointInterface apiService;
    /**
     * Passed to the adapter by reference and only mutated in place (clear, addAll, remove), with
     * each change followed by notifyDataSetChanged.
     */
    List<UserModel> blockedUsers;
    ProgressDialog progressDialog;
    /**
     * Kept so the progress dialog's cancel listener can cancel the call in flight; each init
     * replaces it with the newest call.
     */
    Call<String> pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.actionback);
        toolbar.setTitle(getString(R.string.blocked_users));
        emptyView=(AppCompatTextView) findViewById(R.id.empty_tv);
        apiService = ApiClient.createApi();
        blockedUsers=new ArrayList<>();
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        blockedRecycler=(RecyclerView) findViewById(R.id.blocked_recyclerview);
        adapter=new BlockedUsersAdapter(this,blockedUsers);
        blockedRecycler.setLayoutManager(linearLayoutManager);
        blockedRecycler.setAdapter(adapter);
        init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_blocked_users,menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_refresh:
                init();
                return true;
        }
        return false;
    }

    public void init() {

        // The dialog is cancelable, so backing out of it cancels pendingRequest through the
        // listener below. A new dialog is created on every refresh.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (pendingRequest != null) {
                    pendingRequest.cancel();
                }
            }
        });
        // The request body is only the stored profile's user id, serialized to JSON, passed
        // through stripQuotes, then encrypted with the key read from encrypted preferences.
        final UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", BlockedUsersActivity.this, UserProfile.class);
        UserIdRequest user=new UserIdRequest();
        user.setUserId(myProfile.getIdUser());
        String encryptionKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");

        final Gson g = new Gson();

        String model = g.toJson(user).toString();
        String jsonStr = AppHelper.stripQuotes(model);
        try {
            final String encryptedStr = AesCrypto.encrypt(encryptionKey, jsonStr);
            pendingRequest = apiService.BLockedUser(encryptedStr);
            pendingRequest.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is parsed; any other code shows the empty view and then
                    // dismisses the dialog without touching the list.
                    if (response.code() == 200) {
                        String data = response.body();
                        try {
                            // The body is unquoted, decrypted with the same key and parsed. Status
                            // code "0" means success; any other code goes to
                            // ApiClient.handleResponseCode and then the empty view is shown.
                            String stripData = AppHelper.stripQuotes(data);
                            String jstring = AesCrypto.decrypt(encryptionKey, stripData);
                            final BlockedUsersResponse Response = g.fromJson(jstring, BlockedUsersResponse.class);
                            String responseCode = Response.getStatusCode().getCode();

                            if (responseCode.equals("0")) {
                                // Clear then addAll keeps the same list instance that was handed
                                // to the adapter. An empty result shows the empty view, otherwise
                                // it is hidden.
                                blockedUsers.clear();
                                blockedUsers.addAll(Response.getBlockedUsers());

                                if(blockedUsers.size()==0){
                                    showEmptyState();
                                }
                                else{
                                    emptyView.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            else{
                                ApiClient.handleResponseCode(BlockedUsersActivity.this, Response.getStatusCode());
                                showEmptyState();
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            showEmptyState();
                        }
                    }
                    else{
                        showEmptyState();
                    }
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (!call.isCanceled()) {
                        showEmptyState();
                    }
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
            e.printStackTrace();
            showEmptyState();
        }


    }

    @Override
    protected void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the result for request code 8. The position arrives as a string extra and
        // indexes blockedUsers as it stood when the row was opened.
        if (requestCode == 8){

            if(resultCode  ==  RESULT_OK){
                final int isBlocked=data.getIntExtra("INTENT_KEY_IS_BLOCKED",0);
                String pos = data.getStringExtra("INTENT_KEY_POSITION");

                if (pos != null && !pos.equals("")){
                    UserModel selectedUsers=blockedUsers.get(Integer.parseInt(pos));
                    selectedUsers.setIsBlocked(isBlocked);
                    // Only an unblocked user leaves the list; remove(Object) drops the first
                    // element equal to it.
                    if (isBlocked == 0)
                        blockedUsers.remove(selectedUsers);
                    adapter.notifyDataSetChanged();

                    if(blockedUsers.size()==0){
                        showEmptyState();
                    }
                }
            }
        }
    }

    /**
     * Only ever makes the empty view visible; it is hidden again only in the success branch of
     * init when the list is non-empty.
     */
    public void showEmptyState(){
        emptyView.setVisibility(View.VISIBLE);
    }
}
