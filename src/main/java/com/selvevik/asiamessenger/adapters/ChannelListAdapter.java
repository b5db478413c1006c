/*
 * Fills a RecyclerView with channel rows of four kinds, picked per position by each Channel's
 * getType value, and turns taps on a row into screen launches or server requests. Featured rows
 * join at once, following rows leave after a confirmation dialog, own rows delete after a dialog,
 * and the create row opens CreateChannelActivity. Join, leave and delete each build a request
 * object, serialize it with Gson, encrypt it with the stored key and send it through the Retrofit
 * service made in the constructor. On a success status the adapter sends the action_get_channels
 * broadcast and never changes its own list.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.channels.CreateChannelActivity;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.Channel;
import com.selvevik.asiamessenger.model.ChannelJoinRequest;
import com.selvevik.asiamessenger.model.ChannelStateRequest;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.viewholder.CreateItemViewHolder;
import com.selvevik.asiamessenger.viewholder.FeaturedViewHolder;
import com.selvevik.asiamessenger.viewholder.FollowingViewHolder;
import com.selvevik.asiamessenger.viewholder.YoursViewHolder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Kept as given by the caller. Each entry's getType decides the row layout, and getItemCount
     * treats a null list as empty.
     */
    private List<Channel> channels;

    /**
     * Holds the most recent join, leave or delete call, and each new request replaces it.
     */
    Call<String> pendingCall;

    /**
     * Created once per adapter and used for all three request kinds.
     */
    MyApiEndpointInterface apiService;

    public ChannelListAdapter(Activity activity, List<Channel> channels) {
        this.channels = channels;
        this.activity = activity;
        apiService = ApiClient.createApi();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh = null;

        // View types 1 to 4 map to featured, following, own and create rows. onBindViewHolder
        // switches on the same numbers, so the two switches must be changed together.
        switch (viewType) {
            case 1:

                vh = FeaturedViewHolder.create(
                        inflater.inflate(R.layout.featured_item, parent, false), activity);
            break;
            case 2:
                vh = FollowingViewHolder.create(
                        inflater.inflate(R.layout.following_item, parent, false), activity);

                break;
            case 3:
                vh = YoursViewHolder.create(
                        inflater.inflate(R.layout.yours_item, parent, false), activity);

                break;

            case 4:
                vh = CreateItemViewHolder.create(
                        inflater.inflate(R.layout.create_yours_item, parent, false), activity);

                break;
            default:
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, which onCreateViewHolder used to build it, so each
        // cast matches the holder class. Type 4 binds no channel data.
        switch (holder.getItemViewType()) {
            case 1:
                bindFeaturedChannel((FeaturedViewHolder) holder, channels.get(position));
                break;
            case 2:
                bindFollowingChannel((FollowingViewHolder) holder, channels.get(position));
                break;
            case 3:
                bindYoursChannel((YoursViewHolder) holder, channels.get(position));
                break;
            case 4:
                bindCreateChannel((CreateItemViewHolder) holder);
                break;
            default:
                break;
        }
    }

    protected void bindCreateChannel(CreateItemViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, CreateChannelActivity.class));
            }
        });
    }

    protected void bindFeaturedChannel(FeaturedViewHolder holder, final Channel channel) {
        // Names longer than 16 characters drop to text size 12, so a 20-character name gets 12 and
        // a 16-character name keeps 14. Both branches set a size because holders are recycled
        // between rows.
        if (channel.getName().length() > 16)
            holder.title.setTextSize(12);
        else holder.title.setTextSize(14);

        holder.image.setImageURI(Uri.parse(channel.getImage()));
        holder.title.setText(channel.getName());

        // Compares the count as text, so only exactly "1" picks the singular _member label; every
        // other value, including "01", gets the plural.
        if (channel.getNumberOfSubscription().equals("1"))
            holder.members.setText(activity.getString(R.string._member));
        else holder.members.setText(activity.getString(R.string.members));

        holder.memberCount.setText(channel.getNumberOfSubscription());

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the join request at once, with no confirmation dialog, unlike leave and
                // delete.
                setChannelJoined(channel.getChannelId(), true);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, DetailedChannelActivity.class);
                intent.putExtra("channel_id", channel.getChannelId());
                intent.putExtra("channel_title", channel.getName());
                // The channel_type extra carries the same number as this row's view type.
                intent.putExtra("channel_type", 1);
                activity.startActivity(intent);
            }
        });
    }

    protected void bindFollowingChannel(FollowingViewHolder holder, final Channel channel) {
        if (channel.getName().length() > 16)
            holder.title.setTextSize(12);
        else holder.title.setTextSize(14);

        // Leaving goes through confirmLeaveChannel's dialog before any request is sent.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLeaveChannel(channel.getChannelId());
            }
        });

        holder.image.setImageURI(Uri.parse(channel.getImage()));
        holder.title.setText(channel.getName());
        holder.memberCount.setText(channel.getNumberOfSubscription());


        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, DetailedChannelActivity.class);
                intent.putExtra("channel_id", channel.getChannelId());
                intent.putExtra("channel_title", channel.getName());
                intent.putExtra("channel_type", 2);
                activity.startActivity(intent);
            }
        });


    }

    protected void bindYoursChannel(YoursViewHolder holder, final Channel channel) {
        if (channel.getName().length() > 16)
            holder.title.setTextSize(12);
        else holder.title.setTextSize(14);

        holder.image.setImageURI(Uri.parse(channel.getImage()));
        holder.title.setText(channel.getName());
        holder.memberCount.setText(channel.getNumberOfSubscription());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The channel's current state is sent along with the delete request.
                confirmDeleteChannel(channel.getChannelId() + "", channel.getChannelState());
            }
        });

        // Made visible first because a recycled holder may still be hidden from an earlier state
        // "0" row.
        holder.statusLabel.setVisibility(View.VISIBLE);
        switch (channel.getChannelState()) {
            case "0":
                holder.statusLabel.setVisibility(View.GONE);
                break;
            case "1":
                holder.statusLabel.setText(activity.getString(R.string.channel_not_ready));
                break;
            case "2":
                holder.statusLabel.setText(activity.getString(R.string.channel_waiting_billing));
                break;
            case "3":
                holder.statusLabel.setText(activity.getString(R.string.channel_rejected));
                break;
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only state "0" opens the detail screen and passes the state along. States "1" to
                // "3" show the same string as the status label in an error snackbar, and any other
                // state does nothing on tap.
                if (channel.getChannelState().equals("0")) {
                    Intent intent = new Intent(activity, DetailedChannelActivity.class);
                    intent.putExtra("channel_id", channel.getChannelId());
                    intent.putExtra("channel_title", channel.getName());
                    intent.putExtra("channel_state", channel.getChannelState());

                    intent.putExtra("channel_type", 3);
                    activity.startActivity(intent);
                } else {
                    switch (channel.getChannelState()) {
                        case "1":
                            SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.channel_not_ready));
                            break;
                        case "2":
                            SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.channel_waiting_billing));
                            break;
                        case "3":
                            SnackbarUtils.showErrorSnackbar(activity, activity.getString(R.string.channel_rejected));
                            break;
                    }
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        return this.getChannelCount();
    }

    public int getChannelCount() {
        // A null list counts as zero rows, so the adapter can be built before data arrives.
        return (channels == null) ? 0 : channels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value must be one of the numbers 1 to 4 that both switches handle.
        return channels.get(position).getType();
    }

    /**
     * Sends a join when isJoined is true ("1") and a leave when it is false ("0"), with the user
     * id read from the encrypted preference user_id. It returns before the server replies, and the
     * outcome reaches the user only through a snackbar or the broadcast.
     */
    public void setChannelJoined(String channelId, boolean isJoined) {

        ChannelJoinRequest chReq = new ChannelJoinRequest();
        chReq.setUserId(AppHelper.getEncryptedPref(activity, "user_id"));
        chReq.setChannelId(channelId);
        if (isJoined)
            chReq.setIsJoin("1");
        else chReq.setIsJoin("0");

        // The same key decrypts the reply inside the callback below.
        String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();
        String tmp = gson.toJson(chReq).toString();
        // The Gson JSON is passed through stripQuotes before it is encrypted.
        final String body = AppHelper.stripQuotes(tmp);

        try {
            String crypted = AesCrypto.encrypt(encKey, body);
            pendingCall = apiService.joinChannel(crypted);
            // enqueue returns at once. One of the two callbacks runs later, when the reply or the
            // failure arrives.
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // non-200
                    if (response.code() != 200) {
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                        return;
                    }

                    String responseBodyStr = response.body();
                    try {

                        // The reply is quote-stripped, decrypted with the same key and parsed as
                        // StatusResponse. Only code "0" sends the broadcast, and any other code
                        // goes to ApiClient.handleResponseCode.
                        responseBodyStr = AppHelper.stripQuotes(responseBodyStr);

                        String decResponse = AesCrypto.decrypt(encKey, responseBodyStr);

                        StatusResponse statusResponse = gson.fromJson(decResponse, StatusResponse.class);
                        if (statusResponse.getStatusCode().getCode().equals("0")) {
                            activity.sendBroadcast(new Intent("action_get_channels"));
                        } else {
                            ApiClient.handleResponseCode(activity, statusResponse.getStatusCode());
                        }


                    } catch (Exception e) {
                        // A decryption or parsing failure ends up here and shows the generic
                        // error.
                        e.printStackTrace();
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure, as opposed to a reply that is not 200, gets the
                    // connection error string instead.
                    SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e) {
            // If encryption or creating the call throws, the exception is only printed and no
            // request goes out.
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through yes, which sends the leave request,
     * or no, which does nothing.
     */
    void  confirmLeaveChannel(final String channelId){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(activity.getString(R.string.are_you_sure_unjoin)).setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setChannelJoined(channelId, false);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Follows the same encrypt, send, decrypt and status-check path as setChannelJoined. The
     * request is a ChannelStateRequest that carries the id and state and no user id.
     */
    public void deleteChannel(String channelId, String channelState) {

        ChannelStateRequest chRequest = new ChannelStateRequest();
        chRequest.setChannelId(channelId);
        chRequest.setChannelState(channelState);

        String encKey = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        final Gson gson = new Gson();
        String tmp = gson.toJson(chRequest).toString();
        final String body = AppHelper.stripQuotes(tmp);

        try {
            String crypted = AesCrypto.encrypt(encKey, body);
            pendingCall = apiService.deleteChannel(crypted);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // non-200
                    if (response.code() != 200) {
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                        return;
                    }

                    String responseBodyStr = response.body();
                    try {

                        responseBodyStr = AppHelper.stripQuotes(responseBodyStr);

                        String decResponse = AesCrypto.decrypt(encKey, responseBodyStr);

                        StatusResponse statusResponse = gson.fromJson(decResponse, StatusResponse.class);
                        if (statusResponse.getStatusCode().getCode().equals("0")) {
                            activity.sendBroadcast(new Intent("action_get_channels"));
                        } else {
                            ApiClient.handleResponseCode(activity, statusResponse.getStatusCode());
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.internet_cnx_error));

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the leave dialog, this one is cancelable, so pressing back or tapping outside also
     * dismisses it without deleting.
     */
    void confirmDeleteChannel(final String channelId, final String channelState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.are_you_sure_delete_channel)).setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteChannel(channelId, channelState);
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
}
