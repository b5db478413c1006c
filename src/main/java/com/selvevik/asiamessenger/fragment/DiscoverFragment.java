/*
 * Shows the users flagged as discoverable in the local user provider as a stack of swipeable cards
 * and records a like or dislike per card. Each decision is added to a queue kept in preferences
 * under discovery_list. The user's provider row is then deleted, so the card does not come back.
 * When ten or more decisions are queued, the whole queue is encrypted with the stored key and
 * posted; a server status of "0" removes the sent decisions from it. userList is shared with the
 * card adapter and is reloaded on resume and when the sync-complete broadcast arrives.
 */
package com.selvevik.asiamessenger.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.BaseFragment;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.connectivity.NetworkChecker;
import com.selvevik.asiamessenger.connectivity.UserSyncTask;
import com.selvevik.asiamessenger.model.DiscoveryRequest;
import com.selvevik.asiamessenger.model.LikeRequest;
import com.selvevik.asiamessenger.model.StatusResponse;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.provider.UserContract;
import com.selvevik.asiamessenger.ui.DiscoverFilterActivity;
import com.selvevik.asiamessenger.ui.ProfileActivity;
import com.selvevik.asiamessenger.utils.AesCrypto;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.SnackbarUtils;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;

import link.fls.swipestack.SwipeStack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener, SwipeStack.a, SwipeStack.b {
    private SwipeStack swipeStack;
    private CoordinatorLayout coordinateLayout;
    private FloatingActionButton yesButton;
    private FloatingActionButton noButton;
    private UserCardAdapter cardAdapter;
    /**
     * This is the same instance the adapter holds as items. Reloads therefore clear and refill it
     * in place and then call notifyDataSetChanged, rather than assigning a new list.
     */
    private List<UserModel> userList;
    /**
     * In-memory copy of the queued decisions. Z and aa reload it from preferences before
     * appending, so the preferences copy is the one that counts.
     */
    List<LikeRequest> discoveryList;
    private List<Integer> pendingIds = new ArrayList<>();
    RelativeLayout emptyLayout;
    RippleBackground rippleBackground;
    /**
     * Holds the most recent upload call; each upload replaces it.
     */
    Call<String> discoverCall;
    MyApiEndpointInterface apiInterface;

    // reload user dari db ketika broadcast initialization complete diterima
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contxt, Intent intent) {
            // Only this action is registered in onResume. The order matters: userList is emptied
            // and swipeStack.mh is called before the list is refilled and the adapter notified.
            // refreshView then picks the stack or the empty layout.
            if (intent.getAction().equals(UserSyncTask.INITIALIZATION_COMPLETE_ACTION)) {
                userList.clear();
                swipeStack.mh();
                userList.addAll(loadDiscoverUsers());
                cardAdapter.notifyDataSetChanged();
                refreshView();
            }
        }
    };

    public static DiscoverFragment newInstance() {
        DiscoverFragment fragment = new DiscoverFragment();
        return fragment;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver only runs while the fragment is
        // resumed.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction(UserSyncTask.INITIALIZATION_COMPLETE_ACTION);
        getActivity().registerReceiver(refreshReceiver, refreshFilter);
        // userList is null until onCreateView has built it and the views. After that, every resume
        // reloads the cards from the provider, which also picks up changes made in the filter
        // screen.
        if (userList != null) {
            userList.clear();
            swipeStack.mh();
            userList.addAll(loadDiscoverUsers());
            cardAdapter.notifyDataSetChanged();
            refreshView();
        }
        super.onResume();
    }

    /**
     * Builds a DiscoveryRequest from userId and the queued decisions, serialises it with Gson,
     * strips quotes, encrypts it with the key_enc_dec preference and posts it asynchronously. Only
     * an HTTP 200 whose decrypted StatusResponse code is "0" removes the sent decisions from the
     * stored queue. Any other response, a failure or an exception leaves the queue as it was, so
     * the next uploadIfReady sends it again.
     */
    public void uploadDiscoveryLikes(String userId, List<LikeRequest> listLike) {
        final DiscoveryRequest discoveryRequest = new DiscoveryRequest();
        discoveryRequest.setUserId(userId);
        discoveryRequest.setDiscoveryQueue(listLike);
        // The same key encrypts the request and decrypts the reply, so it is read once and
        // captured by the callback.
        final String key = AppHelper.getEncryptedPref(ApplicationContext.getContext(), "key_enc_dec");

        Gson gson = new Gson();
        final String json = AppHelper.stripQuotes(gson.toJson(discoveryRequest).toString());
        try {
            // If encryption or creating the call throws, the outer catch prints the exception and
            // no request is made.
            String encJson = AesCrypto.encrypt(key, json);
            discoverCall = apiInterface.setDiscoveryLike(encJson);
            discoverCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A non-200 response is ignored, so the queued decisions stay stored.
                    if (response.code() == 200) {
                        String rsp = response.body();
                        try {
                            String decodeResponse = AppHelper.stripQuotes(rsp);
                            String decJson = AesCrypto.decrypt(key, decodeResponse);
                            StatusResponse statusResponse = gson.fromJson(decJson, StatusResponse.class);
                            if (statusResponse.getStatusCode().getCode().equals("0")) {
                                // The sent decisions are removed and the rest saved under the same
                                // discovery_list key that Z, aa and uploadIfReady read.
                                LikeRequest.removeFromPreferences(listLike, "discovery_list", getActivity());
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emptyDiscoveryLayout);
        coordinateLayout = (CoordinatorLayout) rootView.findViewById(R.id.discover_coordinate_layout);
        swipeStack = (SwipeStack) rootView.findViewById(R.id.swipeStack);
        yesButton = (FloatingActionButton) rootView.findViewById(R.id.yes_fbtn);
        noButton = (FloatingActionButton) rootView.findViewById(R.id.no_fbtn);

        yesButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.white)));
        noButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.white)));

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        // apiInterface is only created here, so uploads depend on the view having been created
        // first.
        apiInterface = ApiClient.createApi();
        // Created once and handed to the adapter by reference. Every later reload changes this
        // same list.
        userList = new ArrayList<UserModel>();
        userList.addAll(loadDiscoverUsers());
        cardAdapter = new UserCardAdapter(userList);

        swipeStack.setAdapter(cardAdapter);
        // The fragment is registered as both the swipe listener and the swipe progress listener.
        swipeStack.setListener(this);
        swipeStack.setSwipeProgressListener(this);

        // list untuk discovery
        discoveryList = LikeRequest.loadFromPreferences("discovery_list", getActivity());
        // Starts from any decisions still queued from earlier sessions, or from an empty list if
        // preferences hold none.
        if (discoveryList == null) {
            discoveryList = new ArrayList<>();
        }

        rippleBackground = (RippleBackground) rootView.findViewById(R.id.content);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.empty_user_photo);
        // Tapping the empty-state photo only starts the ripple; refreshView stops it once there
        // are users to show.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rippleBackground.startRippleAnimation();
            }
        });

        // Chooses the empty layout or the card stack for the initially loaded list.
        refreshView();

        return rootView;
    }

    // get user dari db yang ready to be discovered
    private List<UserModel> loadDiscoverUsers() {

        // Reads every provider row with user_isdiscover = 1 into a new UserModel list, ordered by
        // user_id ascending, so cards appear in id order.
        List<UserModel> userList = new ArrayList<>();
        Uri uri = UserContract.UserColumns.CONTENT_URI;
        List<UserModel> users = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(uri, null, "user_isdiscover = 1", null, "user_id ASC");
        try {
        int i = cursor.getCount();

        // With no matching rows the loop is skipped and an empty list is returned, which
        // refreshView shows as the empty layout.
        if (cursor.moveToFirst()) {
            do {
                int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                String firstName = cursor.getString(cursor.getColumnIndex("user_firstname"));
                String lastName = cursor.getString(cursor.getColumnIndex("user_lastname"));
                String fullName = cursor.getString(cursor.getColumnIndex("user_fullname"));
                String name = cursor.getString(cursor.getColumnIndex("user_name"));
                String msisdn = cursor.getString(cursor.getColumnIndex("user_msisdn"));
                String dateOfBirth = cursor.getString(cursor.getColumnIndex("user_birthdate"));
                String maritalStatusId = cursor.getString(cursor.getColumnIndex("user_maritalstatus"));
                String gender = cursor.getString(cursor.getColumnIndex("user_gender"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
                String xmppServer = cursor.getString(cursor.getColumnIndex("xmpp_domain"));
                String xmppPort = cursor.getString(cursor.getColumnIndex("xmpp_port"));
                int isLiked = cursor.getInt(cursor.getColumnIndex("user_isliked"));
                int isLikeYou = cursor.getInt(cursor.getColumnIndex("user_islikeyou"));
                int isBlocked = cursor.getInt(cursor.getColumnIndex("user_isblocked"));
                int isFavourite = cursor.getInt(cursor.getColumnIndex("user_isfavorite"));
                int isDiscover = cursor.getInt(cursor.getColumnIndex("user_isdiscover"));
                int isMatch = cursor.getInt(cursor.getColumnIndex("user_ismatch"));



                UserModel contactModel = new UserModel();
                contactModel.setIdUser(userId);
                contactModel.setFirstName(firstName);
                contactModel.setLastName(lastName);
                contactModel.setFullName(fullName);
                contactModel.setName(name);
                contactModel.setMsisdn(msisdn);
                contactModel.setDateOfBirth(dateOfBirth);
                // A null or non-numeric user_maritalstatus makes parseInt throw
                // NumberFormatException out of this method.
                contactModel.setMaritalStatusId(Integer.parseInt(maritalStatusId));
                contactModel.setGender(gender);
                contactModel.setImage(image);
                contactModel.setCountryCode(countryCode);
                contactModel.setXmppDomain(xmppServer);
                contactModel.setXmppPort(xmppPort);
                contactModel.setIsLiked(isLiked);
                contactModel.setIsLikeYou(isLikeYou);
                contactModel.setIsBlocked(isBlocked);
                // The favourite, discover and match flags go into reserved2, reserved3 and
                // reserved1, in that order.
                contactModel.setReserved2(isFavourite);
                contactModel.setReserved3(isDiscover);
                contactModel.setReserved1(isMatch);
                userList.add(contactModel);
            } while (cursor.moveToNext());
        }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userList;
    }

    @Override
    public void ab(int position) {
    }

    @Override
    public void onClick(View view) {
        // The clicked view is compared against the stored buttons; any other view does nothing.
        if (view.equals(yesButton)) {
            swipeStack.mf();
        } else if (view.equals(noButton)) {
            swipeStack.mg();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_discover, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_filter_setting:
                // Request code 10 marks the filter screen. When this fragment resumes afterwards,
                // onResume reloads the discoverable users.
                startActivityForResult(new Intent(getActivity(), DiscoverFilterActivity.class), 10);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // buat ngelike atau dislike
    @Override
    public void Z(int position) {
        //like here
        discoveryList = LikeRequest.loadFromPreferences("discovery_list", getActivity());
        // Preferences may not hold a list yet; starting from an empty one lets the first decision
        // be appended.
        if (discoveryList == null) {
            discoveryList = new ArrayList<>();
        }
        // Marks the card at position as liked ("1"), saves the grown queue, deletes that user's
        // provider row and lets uploadIfReady check the queue size. The delete only affects the
        // provider, not userList.
        LikeRequest likeRequest;
        likeRequest = new LikeRequest();
        likeRequest.setIsLiked("1");
        // The int id is turned into a string by concatenation, so id 42 becomes "42".
        likeRequest.setIdUser("" + cardAdapter.getUser(position).getIdUser());
        discoveryList.add(likeRequest);
        AppHelper.putObjectPref(discoveryList, "discovery_list", getActivity());
        removeUserById("" + cardAdapter.getUser(position).getIdUser());
        uploadIfReady();
    }

    /**
     * Follows the same path as Z but stores isLiked "0", which marks a dislike.
     */
    @Override
    public void aa(int position) {
        //dislike here
        discoveryList = LikeRequest.loadFromPreferences("discovery_list", getActivity());
        if (discoveryList == null) {
            discoveryList = new ArrayList<>();
        }
        LikeRequest likeRequest;
        likeRequest = new LikeRequest();
        likeRequest.setIsLiked("0");
        likeRequest.setIdUser("" + cardAdapter.getUser(position).getIdUser());
        discoveryList.add(likeRequest);
        AppHelper.putObjectPref(discoveryList, "discovery_list", getActivity());
        removeUserById("" + cardAdapter.getUser(position).getIdUser());

        uploadIfReady();
    }

    // upload like/dislike ketika sudah terkumpul minimal 10
    public void uploadIfReady() {
        // Reads the queue fresh from preferences. With 9 entries nothing is sent; with 10 or more
        // the whole queue is sent together with the stored user_id. Because the sent entries are
        // removed only after a successful reply, every later decision sends the full queue again
        // until one upload succeeds.
        List<LikeRequest> likeRequests = LikeRequest.loadFromPreferences("discovery_list", getActivity());
        if (likeRequests.size() >= 10) {
            uploadDiscoveryLikes(AppHelper.getEncryptedPref(getActivity(), "user_id"), likeRequests);
        }

    }

    // remove user dari db agar ga appear di swipestack lagi
    public void removeUserById(String idUser) {
        // Finds the local _id for the given user_id and deletes that row through a
        // single-operation batch on ProviderContract.authority. If no row matches, nothing is
        // deleted.
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
        Uri uri = UserContract.UserColumns.CONTENT_URI;
        String[] projection = new String[]{
                "_id"
        };
        Cursor cursor = getActivity().getContentResolver()
                .query(uri, projection, "user_id = '" + idUser + "'", null, null);
        if (cursor.moveToFirst()) {
            Long Id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The delete targets CONTENT_URI with the _id appended as a path segment, so _id 7
            // gives CONTENT_URI/7.
            batchOperations.add(ContentProviderOperation.newDelete(UserContract.UserColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(Id)).build()).build());
            try {
                getActivity().getContentResolver().
                        applyBatch(ProviderContract.authority, batchOperations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    //untuk ngatur progress left right indicator
    @Override
    public void b(int position, float progress) {
        // The log shows the size of a negative progress, or 0 when progress is zero or positive.
        Log.d("position", position + "" + " progress ::" + (progress < 0 ? progress * -1 : 0));
        // The sign of progress picks which indicator on the top card is shown. For example, -0.5
        // gives the right indicator alpha -(-0.5+0.2)=0.3 and the left 0, while 0.5 gives the left
        // 0.7 and the right 0.
        View topCard = swipeStack.getTopView();
        topCard.findViewById(R.id.item_swipe_right_indicator)
                .setAlpha(progress < 0 ? -(progress + 0.2f) : 0);
        topCard.findViewById(R.id.item_swipe_left_indicator)
                .setAlpha(progress > 0 ? progress + 0.2f : 0);
    }

    @Override
    public void eb() {
        // Unlike refreshView, this also shows a short stack_empty toast and leaves the ripple
        // animation alone.
        Toast.makeText(getActivity(), R.string.stack_empty, Toast.LENGTH_SHORT).show();
        showEmptyView();
    }

    // cek kalo user list empty
    public void refreshView() {

        // Needs onCreateView to have run, because it reads userList, emptyLayout and the stack
        // views. A non-empty list stops the ripple and swaps the empty layout for the stack.
        if (userList.size() == 0)
            showEmptyView();
        else {
            if (rippleBackground != null)
                rippleBackground.stopRippleAnimation();
            showStack();
            emptyLayout.setVisibility(View.GONE);
        }
    }

    // kalau ada user yang bisa di discover
    void showStack() {
        // Shows the coordinator layout and the swipe stack together; hideStack hides the same two
        // views.
        coordinateLayout.setVisibility(View.VISIBLE);
        swipeStack.setVisibility(View.VISIBLE);
    }

    // kalau user gaada user yang bisa di discover
    void hideStack() {
        coordinateLayout.setVisibility(View.GONE);
        swipeStack.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        hideStack();
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void ac(int position) {

    }

    /**
     * Serves cards from the list passed in, which is the fragment's userList, so changes to that
     * list appear after notifyDataSetChanged.
     */
    public class UserCardAdapter extends BaseAdapter {
        private List<UserModel> items;

        public UserCardAdapter(List<UserModel> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Reads straight from items, so a position outside the list throws
         * IndexOutOfBoundsException.
         */
        public UserModel getUser(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are used as ids, so an id points to a different user after the list is
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled card view is reused. The listeners below are set again on every call, so
            // a reused view never keeps an older position.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.card, parent, false);
            }

            RelativeLayout layoutStack = (RelativeLayout) convertView.findViewById(R.id.layoutStack);
            SimpleDraweeView cardImage = (SimpleDraweeView) convertView.findViewById(R.id.card_image);
            AppCompatTextView tvUserInfo = (AppCompatTextView) convertView.findViewById(R.id.user_info);
            AppCompatImageView imgHeart = (AppCompatImageView) convertView.findViewById(R.id.useR_chat_icon);

            AppCompatImageView userProfileIcon = (AppCompatImageView) convertView.findViewById(R.id.user_profile_icon);
            userProfileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening another user's profile needs a network connection; without one, only
                    // an error snackbar is shown.
                    if (new NetworkChecker(getContext()).isConnected()) {
                        Intent i = new Intent(getActivity(), ProfileActivity.class);
                        i.putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_OTHER_USER);
                        // position is captured by the listener, so the click reads whichever user
                        // is at that index at tap time.
                        i.putExtra(ProfileActivity.EXTRA_USER_ID, Integer.toString(items.get(position).getIdUser()));
                        startActivity(i);
                    } else {
                        SnackbarUtils.showErrorSnackbar(getActivity(), getContext().getString(R.string.no_connection));
                    }
                }
            });

            String name = items.get(position).getName();
            // A missing name or one shorter than two characters falls back to the first name, so
            // "A" shows the first name instead.
            if (name == null || name.length() < 2) {
                name = items.get(position).getFirstName();
            }

            // The age is appended only when getAge is not null, which gives "name, 25" or just
            // "name".
            String userInfo = items.get(position).getAge() != null ? name + ", " + items.get(position).getAge() : name;
            tvUserInfo.setText(userInfo);
            cardImage.setImageURI(Uri.parse(items.get(position).getImage()));
            imgHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the card label, the chat title falls back to the full name.
                    String nameC = items.get(position).getName();
                    if (nameC == null || nameC.length() < 2) {
                        nameC = items.get(position).getFullName();
                    }

                    Intent i = new Intent(getActivity(), ChatActivity.class);
                    // If a ChatActivity already exists in the task, CLEAR_TOP brings it forward
                    // and closes the activities above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("BUNDLE_CONTACT_ID", "" + items.get(position).getIdUser());
                    mBundle.putString("BUNDLE_CONTACT_NAME", nameC);
                    mBundle.putString("BUNDLE_CONTACT_THUMB_URL", items.get(position).getImage());
                    mBundle.putString("contact-mo", items.get(position).getMsisdn());
                    // The same XMPP domain is sent under both xmpp-server and voip-servers.
                    mBundle.putString("xmpp-server", items.get(position).getXmppDomain());
                    mBundle.putString("voip-servers", items.get(position).getXmppDomain());
                    i.putExtras(mBundle);
                    startActivity(i);
                }
            });

            return convertView;
        }
    }
}
