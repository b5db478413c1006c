/*
 * Shows a list of users with an avatar, name and id, and lets a blocked user be unblocked from the
 * list. A block icon is shown only for rows whose blocked flag is 1; tapping it opens a
 * confirmation dialog from confirmToggleBlock, which calls blockUser on OK. blockUser sends an
 * encrypted JSON request through apiService. On a decrypted status code "0" it updates the local
 * content provider row via updateBlockedState, clears the flag on the model and refreshes the
 * list. When the host is BlockedUsersActivity, it also removes the user from the list. Tapping a
 * row opens ProfileActivity for a result, but only when the network is available. The adapter
 * keeps the list reference it was given, so removals change the caller's list too.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.provider.UserContract.UserColumns;
import com.selvevik.asiamessenger.utils.TextDrawableFactory;
import com.selvevik.asiamessenger.viewholder.UserViewHolder;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.BlockUserRequest;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.ui.BlockedUsersActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.widget.TextDrawable;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed in by the caller, not a copy; blockUser removes entries from it directly.
     */
    private List<UserModel> users;
    private TextDrawableFactory avatarFactory;
    MyApiEndpointInterface apiService;
    private Activity activity;
    /**
     * The request most recently started by blockUser, replaced on each call.
     */
    Call<String> pendingCall;

    public BlockedUsersAdapter(Activity activity, List<UserModel> users) {
        this.activity = activity;
        this.users = users;
        avatarFactory = new TextDrawableFactory(activity);
        apiService = ApiClient.createApi();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return UserViewHolder
                .create(LayoutInflater.from(activity).inflate(R.layout.layout_user_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final UserViewHolder userHolder = (UserViewHolder) holder;
        // When the model has no image the uri stays null, and that null is handed to setImageURI
        // below.
        Uri uri = users.get(position).getImage() == null ? null : Uri.parse(users.get(position).getImage());
        String name = null;
        // The short name is used only when it has more than one character, otherwise the full
        // name; for example, a name of "A" falls back to the full name.
        if (users.get(position).getName() != null && users.get(position).getName().length() > 1) {

            name = users.get(position).getName();
        } else {
            name = users.get(position).getFullName();
        }


        TextDrawable drawable;
        // The placeholder shows the uppercased first character, so "maria" gives "M". A null name
        // or one of one character or fewer gets ".".
        if (name != null && name.length() > 1) {
            String firstLetter;
            firstLetter = name.charAt(0) + "";
            firstLetter = firstLetter.toUpperCase();
            drawable = avatarFactory.createBorderedRoundTextDrawable(firstLetter);
            drawable.setPadding(1, 1, 1, 1);

        } else {
            drawable = avatarFactory.createBorderedRoundTextDrawable(".");
            drawable.setPadding(1, 1, 1, 1);
        }

        if (drawable != null) {
            userHolder.userImage.getHierarchy().setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
        }
        userHolder.userImage.setImageURI(uri);
        userHolder.userName.setText(name);
        userHolder.userId.setText(Integer.toString(users.get(position).getIdUser()));
        // Rows are recycled, so each branch must set the icon's visibility. The icon shows only
        // for a flag of exactly 1; null or any other value hides it.
        if (users.get(position).getIsBlocked() != null) {
            if ((users.get(position).getIsBlocked()) == 1) {
                userHolder.blockIcon.setVisibility(View.VISIBLE);
                userHolder.blockIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the position captured when the row was bound to pick the user for
                        // the dialog.
                        confirmToggleBlock(users.get(position), userHolder);
                    }
                });
            } else {
                userHolder.blockIcon.setVisibility(View.GONE);
            }
        } else {
            userHolder.blockIcon.setVisibility(View.GONE);
        }

        userHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (new NetworkChecker(activity).isNetworkAvailable()) {
                    Intent profileActivity = new Intent(activity, ProfileActivity.class);
                    profileActivity.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                    // The position is sent as a string extra, next to the user id, so the profile
                    // screen can refer back to this row.
                    profileActivity.putExtra(ProfileActivity.EXTRA_USER_POSITION, Integer.toString(position));
                    profileActivity.putExtra(ProfileActivity.EXTRA_USER_ID, String.valueOf(users.get(position).getIdUser()));
                    // The full model is attached as a Parcelable only when getReserved4 is not 1;
                    // otherwise ProfileActivity receives just the id and type extras.
                    if (users.get(position).getReserved4() != 1) {
                        profileActivity.putExtra(ProfileActivity.EXTRA_USER, (Parcelable) users.get(position));
                    }
                    // Started for a result with request code 8, which comes back to the hosting
                    // activity's result callback.
                    activity.startActivityForResult(profileActivity, 8);
                } else
                    SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.no_connection));
            }
        });
    }


    @Override
    public int getItemCount() {
        return users.size();
    }


    /**
     * Builds the request from the logged-in user's profile, stored under "myProfile" in
     * preferences, and the target user's id. isBlock is "1" when the user's flag is 0 and "0"
     * otherwise; a blocked user (flag 1) therefore sends "0". The call is asynchronous; exceptions
     * from encryption or decryption are only printed.
     */
    public void blockUser(UserModel user, final UserViewHolder userHolder) {
        UserProfile myProfile = (UserProfile) AppHelper.getObjectPref("myProfile", activity, UserProfile.class);

        final BlockUserRequest blockUserRequest = new BlockUserRequest();
        blockUserRequest.setBlockedUserId(Integer.toString(user.getIdUser()));
        blockUserRequest.setUserId(myProfile.getIdUser());
        blockUserRequest.setIsBlock(user.getIsBlocked() == 0 ? "1" : "0");

        // The same key encrypts the request and decrypts the response inside the callback, which
        // is why it is final.
        final String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");

        final Gson gson = new Gson();
        // The JSON is passed through AppHelper.stripQuotes before encryption, and the response
        // body gets the same step before decryption.
        String request = AppHelper.stripQuotes(gson.toJson(blockUserRequest).toString());

        try {
            String enc = AesCrypto.encrypt(key, request);

            pendingCall = apiService.BlockUser(enc);
            final UserModel finalUser = user;
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 is handled; any other status ends the callback with no UI
                    // change.
                    if (response.code() == 200) {
                        String encResponse = response.body();
                        try {
                            encResponse = AppHelper.stripQuotes(encResponse);
                            String clear = AesCrypto.decrypt(key, encResponse);


                            final StatusResponse statusResponse = gson.fromJson(clear, StatusResponse.class);
                            // A status code of "0" is treated as success; any other code goes to
                            // ApiClient.handleResponseCode.
                            if (statusResponse.getStatusCode().getCode().equals("0")) {
                                // The stored state is written as 0 whatever was requested. In this
                                // adapter the dialog is reached only from the block icon, which
                                // shows only for blocked users, so the request sent is always an
                                // unblock.
                                updateBlockedState(finalUser.getIdUser().toString(), 0);
                                userHolder.blockIcon.setVisibility(View.GONE);
                                if (activity instanceof BlockedUsersActivity) {
                                    // The list exists only on the blocked-users screen, so there
                                    // the unblocked user leaves the list, and an empty list
                                    // switches the screen to its empty state.
                                    users.remove(finalUser);
                                    if (users.size() == 0) {
                                        ((BlockedUsersActivity) activity).showEmptyState();
                                    }
                                }
                                finalUser.setIsBlocked(0);
                                // Rebinds every row, so positions captured in click listeners are
                                // refreshed after a removal.
                                notifyDataSetChanged();
                            } else {
                                ApiClient.handleResponseCode(activity, statusResponse.getStatusCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the provider row whose user_id matches and reads its _id from the first match, using 0
     * when nothing matches. It then applies a one-operation batch that sets user_isblocked on that
     * row's URI. An _id of 0 counts as not found, so nothing is written.
     */
    public void updateBlockedState(String userId, int state) {
        Uri userUri = UserColumns.CONTENT_URI;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor idCursor = activity.getContentResolver().query(userUri,
                null,
                "user_id = ?", new String[]{userId}, null);
        int rowId = 0;
        if (idCursor != null) {
            rowId = idCursor.moveToNext() ? idCursor.getInt(idCursor.getColumnIndex("_id")) : 0;
            idCursor.close();

            if (rowId != 0) {
                operations.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI.buildUpon().appendPath(Integer.toString(rowId)).build())
                        .withValue("user_isblocked", state)
                        .build());
                try {
                    activity.getContentResolver().applyBatch(ProviderContract.authority, operations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The message depends on the current flag: a flag of 0 shows the block text and any other
     * value shows the unblock text. Cancel, the back key or a tap outside (setCancelable(true))
     * close the dialog without a request; only OK calls blockUser.
     */
    public void confirmToggleBlock(final UserModel user, final UserViewHolder userHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(user.getIsBlocked() == 0 ? activity.getString(R.string.block_user_text) : activity.getString(R.string.unblock_user_text));


        builder.setCancelable(true).setNegativeButton(activity.getString(R.string.cancel),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }

                }).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                blockUser(user, userHolder);
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
