/*
 * Backs the channel detail screen's RecyclerView by mapping each ListItem's integer type to a view
 * holder and binding its object as a channel header (DataRecord) or as a text, image or video post
 * (Feed). The header's join button branches on userRole to a delete confirmation, a leave
 * confirmation or a direct join. joinOrLeaveChannel and deleteChannel serialize a request with
 * Gson, encrypt it with the stored key, enqueue it through the shared apiService and decrypt the
 * reply into a StatusResponse. A successful join or leave updates userRole, the record's member
 * count and the header in place, then broadcasts "action_get_channels". Tapping post media opens a
 * viewer fragment inside the hosting DetailedChannelActivity.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.channels.DetailedChannelActivity;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.fragment.MediaImageFragment;
import com.selvevik.asiamessenger.fragment.VideoPlayerFragment;
import com.selvevik.asiamessenger.model.ChannelJoinRequest;
import com.selvevik.asiamessenger.model.ChannelStateRequest;
import com.selvevik.asiamessenger.model.DataRecord;
import com.selvevik.asiamessenger.model.Feed;
import com.selvevik.asiamessenger.model.ListItem;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.AppTheme;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.selvevik.asiamessenger.viewholder.ChannelViewHolder;
import com.selvevik.asiamessenger.viewholder.ExpandableFeedViewHolder;
import com.selvevik.asiamessenger.viewholder.FeedItemViewHolder;
import com.selvevik.asiamessenger.viewholder.NoPostsViewHolder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("Convert2Lambda")
public class ChannelFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the placeholder background color for image rows; taken from AppTheme.INSTANCE once,
     * in the constructor.
     */
    private final AppTheme theme;
    /**
     * Built once per adapter and shared by both the join/leave request and the delete request.
     */
    MyApiEndpointInterface apiService;
    Bitmap placeholderBitmap = null;
    /**
     * Reset to 1 on every image bind and overwritten only when the post has a nonzero width, so it
     * holds the value for the last bound row; the media click handler computes its own ratio
     * instead of reading this.
     */
    float imageRatio;
    private List<ListItem> items;
    private Activity activity;
    /**
     * Holds the most recently enqueued join/leave or delete call; each new request overwrites it.
     */
    Call<String> pendingCall;
    /**
     * Consulted only when userRole is none of "1", "2" or "3", and then only to set the button's
     * label and visibility, never its click action.
     */
    int memberRole;
    int channelId;
    /**
     * "1" shows a delete button, "2" a member label that leads to the leave confirmation, "3" a
     * join button; a successful join sets it to "2" and a leave to "3", so the header's click
     * listener changes behavior without a rebind.
     */
    String userRole;
    /**
     * Builder and dialog of the leave confirmation; confirmUnjoin dismisses and drops any previous
     * pair before it builds a new one.
     */
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;
    /**
     * Kept on the adapter rather than on a holder and handed to each caption together with its
     * adapter position, so a caption's expanded state is stored per position.
     */
    private SparseBooleanArray expandedPositions = new SparseBooleanArray();
    private String title;
    /**
     * Static; openMediaViewer assigns it, commits it and sets it back to null within the same
     * call.
     */
    public static FragmentTransaction transaction;

    /**
     * The list is stored by reference, so later changes the caller makes to it are what the
     * adapter reads on the next bind or count.
     */
    public ChannelFeedAdapter(Activity activity, List<ListItem> items, int memberRole, int channelId, String userRole) {
        this.items = items;
        this.activity = activity;
        theme = AppTheme.INSTANCE;
        this.memberRole = memberRole;
        this.channelId = channelId;
        this.userRole = userRole;
        apiService = ApiClient.createApi();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 share one layout and holder class; bindImageRow shows or hides the play
        // button to tell them apart. A type with no case leaves holder null.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        // 0 = text, 1 = image, 2 = video, 6 = channel header, 11 = no posts
        switch (viewType) {
            case 0:
                holder = FeedItemViewHolder.create(inflater.inflate(R.layout.feed_row_text, parent, false));
                break;
            case 1:
                holder = ExpandableFeedViewHolder.create(inflater.inflate(R.layout.feed_row_image, parent, false));
                break;
            case 2:
                holder = ExpandableFeedViewHolder.create(inflater.inflate(R.layout.feed_row_image, parent, false));
                break;
            case 6:
                holder = ChannelViewHolder.create(inflater.inflate(R.layout.detailed_channel_header_item, parent, false), activity);
                break;
            case 11:
                holder = NoPostsViewHolder.create(inflater.inflate(R.layout.detailed_channel_empty_item, parent, false), activity);
                break;

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type 11 has no case here, so the empty-state row is shown as created in
        // onCreateViewHolder, with no per-item data.
        switch (holder.getItemViewType()) {
            case 0:
                bindTextRow((FeedItemViewHolder) holder, position);
                break;
            case 1:
                bindImageRow((ExpandableFeedViewHolder) holder, false, position);
                break;
            case 2:
                bindImageRow((ExpandableFeedViewHolder) holder, true, position);
                break;
            case 6:
                bindHeader((ChannelViewHolder) holder, (DataRecord) items.get(position).object);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return getListSize();
    }

    public int getListSize() {
        // A null list counts as zero items, so the RecyclerView shows nothing instead of failing
        // on items.size().
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored type unchanged, so every type code in the list must be one that
        // onCreateViewHolder handles.
        return items.get(position).type;
    }

    /**
     * Reads the header from fixed record fields: value1 image URI, value7 member count as a
     * decimal string, value8 title, value9 short description and value10 full description.
     */
    protected void bindHeader(final ChannelViewHolder viewHolder, final DataRecord record) {
        // Only a count of exactly "1" switches to the singular label; for any other count the
        // label stays as the layout or a previous bind left it.
        if (record.value7.equals("1"))
            viewHolder.followingMembers.setText(activity.getString(R.string.member_));
        viewHolder.headerImage.setImageURI(Uri.parse(record.value1));
        viewHolder.memberCount.setText(record.value7);
        viewHolder.title.setText(record.value8);
        viewHolder.description.setText(record.value10);
        viewHolder.smallDescription.setText(record.value9);

        // userRole wins over memberRole; memberRole 1 shows the button with whatever text it
        // already has.
        if (userRole.equals("1")) {
            viewHolder.joinButton.setText(activity.getString(R.string.delete));
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        } else if (userRole.equals("2")) {
            viewHolder.joinButton.setText(activity.getString(R.string.member));
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        } else if (userRole.equals("3")) {
            viewHolder.joinButton.setText(activity.getString(R.string.JOIN));
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        } else if (memberRole == 1) {
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        } else if (memberRole == 2) {
            viewHolder.joinButton.setText(activity.getString(R.string.member));
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        } else if (memberRole == 3) {
            viewHolder.joinButton.setText(activity.getString(R.string.member));
            viewHolder.joinButton.setVisibility(View.VISIBLE);
        }

        // The listener reads userRole when tapped, not when bound, so it follows the role set by
        // the last successful join or leave; a role other than "1", "2" or "3" makes the tap do
        // nothing.
        viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userRole.equals("1")) {
                    confirmDeleteChannel();
                } else if (userRole.equals("2")) {
                    confirmUnjoin(Integer.toString(channelId), viewHolder, record);
                } else if (userRole.equals("3")) {
                    // Disabled before the request so repeated taps cannot send duplicate joins;
                    // joinOrLeaveChannel re-enables it on every outcome, including a failure to
                    // encrypt.
                    viewHolder.joinButton.setEnabled(false);
                    joinOrLeaveChannel(Integer.toString(channelId), true, viewHolder, record);
                }
            }
        });

        // Toggles the full description between shown and hidden and flips the arrow to match.
        viewHolder.arrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.description.getVisibility() == View.VISIBLE) {
                    viewHolder.description.setVisibility(View.GONE);
                    viewHolder.arrowImage.setImageResource(R.drawable.arrowdown);
                } else {
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.arrowImage.setImageResource(R.drawable.arrowup);
                }
            }
        });
    }

    protected void bindImageRow(final ExpandableFeedViewHolder h, boolean isVideo, final int position) {
        imageRatio = 1.0f;

        // The position is captured here and also used by the click handler below, so the handler
        // reads whichever item sits at that position when it is tapped.
        final Feed image = (Feed) items.get(position).object;
        if (!isVideo)
            h.playButton.setVisibility(View.GONE);
        else
            h.playButton.setVisibility(View.VISIBLE);

        // measure the original image height
        if (!(image.getFeedImage().equals("0")) && !(image.getFeedImage().equals(""))) {
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            h.mainImage.setLayoutParams(rp);

            // Width 1080 and height 720 on a display 1440 px wide give imageRatio 1.5 and a
            // minimum height of 720*1440/1080 = 960 px; the multiplication comes first so the
            // integer division loses little. A width of "0" falls back to 282 dp.
            if (Integer.parseInt(image.getWidth()) != 0) {
                imageRatio = (float) Integer.parseInt(image.getWidth()) / Integer.parseInt(image.getHeight());

                int imheight = (Integer.parseInt(image.getHeight()) * MediaUtils.displaySize.x) / Integer.parseInt(image.getWidth());
                h.mainImage.setMinimumHeight(imheight);
            } else {
                h.mainImage.setMinimumHeight(MediaUtils.toPx(282));
            }

            h.mainImage.setImageURI(Uri.parse(image.getFeedImage()));

        } else {
            // Max height, min height and layout size are all zeroed so the empty image view takes
            // no space in the row.
            h.mainImage.setMaxHeight(0);
            h.mainImage.setMinimumHeight(0);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    0, 0);
            h.mainImage.setLayoutParams(rp);
        }
        h.mainImage.setBackgroundColor(theme.getPlaceholderColor());
        h.userName.setText(image.getChannelTitle());
        h.userInfo.setText("");

        // The caption view receives the shared expansion map and this row's position along with
        // the text.
        h.captionView.setText(image.getDescription(), expandedPositions, position);
        // Links are added to the holder's captionText, the text view inside the caption view, not
        // to the caption view itself.
        Linkify.addLinks(h.captionText, Linkify.ALL);

        // created holds Unix seconds, so it is multiplied by 1000 to get milliseconds; a post
        // created 1,000 seconds before now yields a span of about 16 minutes.
        h.time.setText(DateUtils.getRelativeTimeSpanString(
                Long.parseLong(image.getCreated()) * 1000,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE)
                .toString());
        // Likes, comments and the bottom bar are hidden on every channel post, in both image and
        // text rows.
        h.likesCount.setVisibility(View.GONE);
        h.commentsCount.setVisibility(View.GONE);
        h.likesIcon.setVisibility(View.GONE);
        h.userImage.setImageURI(Uri.parse((image.getChannelImage() == null) ? "" : image.getChannelImage()));

        h.bottomLayout.setVisibility(View.GONE);

        h.mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feed feed = (Feed) items.get(position).object;
                float ratio = (float) Integer.parseInt(feed.getWidth()) / Integer.parseInt(feed.getHeight());
                // Video rows (type 2) open the feed's URL, image rows open the feed image; the
                // ratio is recomputed from the tapped item's width and height.
                openMediaViewer(items.get(position).type, items.get(position).type == 2 ? feed.getURL() : image.getFeedImage(), image.getDescription(), ratio);
            }
        });
    }

    protected void bindTextRow(FeedItemViewHolder h, int position) {
        // Fills the same header, time and hidden counters as bindImageRow, but the caption is a
        // plain text view with no expansion state.
        Feed feed = (Feed) items.get(position).object;

        h.userName.setText(feed.getChannelTitle());
        h.userInfo.setText("");
        h.caption.setText(feed.getDescription());
        Linkify.addLinks(h.caption, Linkify.ALL);

        h.time.setText(DateUtils.getRelativeTimeSpanString(
                Long.parseLong(feed.getCreated()) * 1000,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE)
                .toString());
        h.likesCount.setVisibility(View.GONE);
        h.commentsCount.setVisibility(View.GONE);
        h.likesIcon.setVisibility(View.GONE);
        h.userImage.setImageURI(Uri.parse((feed.getChannelImage() == null) ? "" : feed.getChannelImage()));

        h.bottomLayout.setVisibility(View.GONE);

    }


    /**
     * Starts from a default VideoPlayerFragment, which is used as is for a type other than 1 or 2;
     * only the image viewer receives "ratio", while both viewers receive "image_url" and
     * "caption_text".
     */
    public void openMediaViewer(int feedType, String filePath, String captionText, float videoRatio) {
        Fragment screen = new VideoPlayerFragment();
        Bundle bundle = new Bundle();

        // 1 = image, 2 = video
        if (1 == feedType) {
            screen = MediaImageFragment.newInstance();
            bundle.putFloat("ratio", videoRatio);
        } else if (2 == feedType) {
            screen = VideoPlayerFragment.newInstance();
        }

        bundle.putString("image_url", filePath);
        bundle.putString("caption_text", captionText);
        screen.setArguments(bundle);

        // The cast requires the host to be a DetailedChannelActivity; any other activity throws
        // ClassCastException here.
        transaction = ((DetailedChannelActivity) activity).getSupportFragmentManager().beginTransaction();

        // The last two animations apply when the back stack is popped, so Back fades the viewer
        // out and returns to the feed.
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        transaction.addToBackStack(null);

        // Replaces whatever occupies mainFragmentContainer; addToBackStack above is what lets Back
        // restore it.
        transaction.replace(R.id.mainFragmentContainer, screen);
        transaction.commit();
        transaction = null;
    }

    /**
     * Builds the request from the user id in encrypted preferences, the channel id and isJoin "1"
     * or "0"; the header's button and record are passed in so the reply can update them directly.
     */
    public void joinOrLeaveChannel(String id, boolean join, final ChannelViewHolder viewHolder, final DataRecord record) {
        ChannelJoinRequest request = new ChannelJoinRequest();
        String userId = com.selvevik.asiamessenger.utils.AppHelper.getEncryptedPref(activity, "user_id");
        request.setUserId(userId);
        request.setChannelId(id);

        if (join)
            request.setIsJoin("1");
        else
            request.setIsJoin("0");

        // The key comes from the application context and is used both to encrypt this request and
        // to decrypt its reply.
        String key = com.selvevik.asiamessenger.utils.AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson jsonRequest = new Gson();
        String jsonRequestString = jsonRequest.toJson(request).toString();
        // Quotes are stripped from the JSON before encryption, and from the response body before
        // decryption.
        jsonRequestString = AppHelper.stripQuotes(jsonRequestString);
        try {
            // Any exception in encryption or in building the call jumps to the outer catch, which
            // only logs it and re-enables the button; no request is sent.
            String encryptedText = AesCrypto.encrypt(key, jsonRequestString);

            pendingCall = apiService.joinChannel(encryptedText);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only HTTP 200 bodies are decrypted and parsed; any other code shows the
                    // generic error snackbar.
                    if (response.code() == 200) {
                        String responseString = response.body();

                        try {
                            responseString = AppHelper.stripQuotes(responseString);
                            responseString = AesCrypto.decrypt(key, responseString);

                            StatusResponse statusResponse = jsonRequest.fromJson(responseString, StatusResponse.class);

                            // Code "0" means success: the role flips, the header's count and
                            // labels update, and the change is broadcast.
                            if (statusResponse.getStatusCode().getCode().equals("0")) {
                                if (join) {
                                    userRole = "2";
                                    // Plural label chosen for a count above 1, singular
                                    // otherwise.
                                    String stringHelper = ((Integer.parseInt(record.value7) + 1) > 1) ? activity.getString(R.string.members) : activity.getString(R.string.member_);
                                    viewHolder.memberCount.setText((Integer.parseInt(record.value7) + 1) + " ");
                                    viewHolder.followingMembers.setText(stringHelper);
                                    record.value7 = (Integer.parseInt(record.value7) + 1) + "";
                                    viewHolder.joinButton.setText(activity.getString(R.string.member));
                                } else {
                                    userRole = "3";
                                    // Leaving with value7 "2" gives 1 and the singular label;
                                    // leaving with "1" gives 0, which is not above 1, so it also
                                    // takes the singular label.
                                    String stringHelper = ((Integer.parseInt(record.value7) - 1) > 1) ? activity.getString(R.string.members) : activity.getString(R.string.member_);
                                    viewHolder.memberCount.setText((Integer.parseInt(record.value7) - 1) + " ");
                                    viewHolder.followingMembers.setText(stringHelper);
                                    record.value7 = (Integer.parseInt(record.value7) - 1) + "";
                                    viewHolder.joinButton.setText(activity.getString(R.string.JOIN));
                                }
                                activity.sendBroadcast(new Intent("action_get_channels"));
                            } else if (statusResponse.getStatusCode().getCode().equals("-7")) {
                                activity.sendBroadcast(new Intent("action_get_channels"));
                                Toast.makeText(activity, statusResponse.getStatusCode().getMessageToDisplay(), Toast.LENGTH_SHORT).show();
                                activity.finish();
                            } else {
                                ApiClient.handleResponseCode(activity, statusResponse.getStatusCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                        }
                    } else
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));

                    // Runs after every reply, whether the code is 200 or not, so the button never
                    // stays disabled.
                    viewHolder.joinButton.setEnabled(true);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Network failure: shows the connection-error snackbar and re-enables the
                    // button, with no change to role or count.
                    SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.internet_cnx_error));
                    viewHolder.joinButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            viewHolder.joinButton.setEnabled(true);
        }
    }

    /**
     * Non-cancelable, so the user must choose yes or no; yes sends a leave request through
     * joinOrLeaveChannel with join false.
     */
    void confirmUnjoin(final String id, final ChannelViewHolder viewHolder, final DataRecord record) {
        if (dialogBuilder != null && dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialogBuilder = null;
            dialog = null;
        }
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder
                .setMessage(activity.getString(R.string.are_you_sure_unjoin))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        joinOrLeaveChannel(id, false, viewHolder, record);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    // No has an empty handler; the dialog button's default dismiss closes it
                    // without a request.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialog = dialogBuilder.create();
        dialog.show();
    }

    void confirmDeleteChannel() {
        // Cancelable and held in a local variable, not in the dialog fields, so confirmUnjoin's
        // cleanup does not touch it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.are_you_sure_delete_channel))
                .setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        deleteChannel(Integer.toString(channelId));
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void deleteChannel(String id) {
        // Asks the server to set the channel's state to "0", using the same encrypt, enqueue,
        // decrypt sequence as joinOrLeaveChannel.
        ChannelStateRequest request = new ChannelStateRequest();
        request.setChannelId(id);
        request.setChannelState("0");

        String key = com.selvevik.asiamessenger.utils.AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");
        Gson jsonRequest = new Gson();
        String jsonRequestString = jsonRequest.toJson(request).toString();
        jsonRequestString = AppHelper.stripQuotes(jsonRequestString);
        try {
            String encryptedText = AesCrypto.encrypt(key, jsonRequestString);

            pendingCall = apiService.deleteChannel(encryptedText);
            pendingCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.code() == 200) {
                        String responseString = response.body();

                        try {
                            responseString = AppHelper.stripQuotes(responseString);
                            responseString = AesCrypto.decrypt(key, responseString);

                            StatusResponse statusResponse = jsonRequest.fromJson(responseString, StatusResponse.class);

                            // On success the refresh is broadcast and the detail screen closes;
                            // "-7" does the same after a toast with the server's message.
                            if (statusResponse.getStatusCode().getCode().equals("0")) {
                                activity.sendBroadcast(new Intent("action_get_channels"));
                                activity.finish();
                            } else if (statusResponse.getStatusCode().getCode().equals("-7")) {
                                activity.sendBroadcast(new Intent("action_get_channels"));
                                Toast.makeText(activity, statusResponse.getStatusCode().getMessageToDisplay(), Toast.LENGTH_SHORT).show();
                                activity.finish();
                            } else {
                                ApiClient.handleResponseCode(activity, statusResponse.getStatusCode());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                        }
                    } else
                        SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.error_occured));
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    SnackbarUtils.showErrorSnackbar(activity, activity.getResources().getString(R.string.internet_cnx_error));
                }
            });
        } catch (Exception e) {
            // An exception before enqueue is only logged; the user sees no message.
            e.printStackTrace();
        }
    }
}
