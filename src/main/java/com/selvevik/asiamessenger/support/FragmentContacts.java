/*
 * Shows the user's favorite contacts, sorted by name without regard to case, and opens the forward
 * dialog when one is tapped. onCreateView builds the list with an adapter over the still-empty
 * users list and creates the handler. onActivityCreated then posts a task on that handler that
 * reloads the favorites from the content provider and installs a fresh adapter, so onCreateView
 * must run first. Taps are detected by a gesture detector fed from the RecyclerView's intercept
 * hook, which never consumes the events. Creating the activity also starts CallService and builds
 * an API client.
 */
package com.selvevik.asiamessenger.support;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.ContactsAdapter;
import com.selvevik.asiamessenger.callwebrtc.CallService;
import com.selvevik.asiamessenger.connectivity.ApiClient;
import com.selvevik.asiamessenger.connectivity.MyApiEndpointInterface;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentContacts extends Fragment implements RecyclerView.OnItemTouchListener {
    ContactsAdapter contactsAdapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Both adapters are given this same list object. loadFavoriteContacts clears it and refills it
     * in place rather than replacing it.
     */
    List<UserModel> users = new ArrayList<>();
    MyApiEndpointInterface apiEndpoint;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout emptyView;
    private Handler handler;
    private GestureDetectorCompat gestureDetector;
    ForwardActivity forwardActivity;

    public FragmentContacts() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * The activity is held in a field instead of the arguments bundle; a fragment recreated by
     * the system takes forwardActivity from its host activity in onActivityCreated.
     */
    public static FragmentContacts newInstance(ForwardActivity forwardActivity) {
        FragmentContacts fragment = new FragmentContacts();
        fragment.forwardActivity = forwardActivity;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment recreated by the system has no forwardActivity from newInstance, so it is
        // taken from the host here.
        if (getActivity() instanceof ForwardActivity) forwardActivity = (ForwardActivity) getActivity();
        // The handler created in onCreateView defers loading until the current message has been
        // handled. The adapter is then rebuilt over the refreshed list and the empty view is
        // updated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadFavoriteContacts();
                contactsAdapter = new ContactsAdapter(getActivity(), users);
                recyclerView.setAdapter(contactsAdapter);
                updateEmptyView();
            }
        });
        getActivity().startService(new Intent(getActivity(), CallService.class));
        apiEndpoint = ApiClient.createApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        handler = new Handler();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.contacts_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.contacts_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactsAdapter = new ContactsAdapter(getActivity(), users);
        recyclerView.setAdapter(contactsAdapter);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.contacts_progress_bar);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        // Pull-to-refresh is turned off; the list changes only through the load posted from
        // onActivityCreated.
        refreshLayout.setEnabled(false);
        gestureDetector = new GestureDetectorCompat(getActivity(), new ContactGestureListener());
        recyclerView.addOnItemTouchListener(this);


        return view;
    }

    void updateEmptyView() {
        // The empty placeholder is visible exactly when no favorites were loaded.
        if (users.size() > 0) emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
    }

    private void loadFavoriteContacts() {
        Cursor cursor = null;
        try {
            Uri uri = ProviderContract.UserColumns.CONTENT_URI;
            // A null projection returns all columns, which readUserFromCursor reads from; the
            // selection keeps only rows whose favorite flag equals 1.
            cursor = getActivity().getContentResolver().query(uri, null, "user_isfavorite = 1", null, null);

            users.clear();
            while (cursor.moveToNext()) {
                users.add(ChatDatabase.readUserFromCursor(cursor));
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            if (null != cursor) cursor.close();
        }
        // The comparator uses a raw type and casts each element to UserModel. Names are compared
        // ignoring case, so "bob" sorts before "Carol".
        Collections.sort(users, new Comparator() {
            public int compare(Object o1, Object o2) {
                UserModel p1 = (UserModel) o1;
                UserModel p2 = (UserModel) o2;
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false lets the RecyclerView keep scrolling and handling touches; the detector
        // only watches the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    public class ContactGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // findChildViewUnder gives no view when the tap lands outside every row, which yields
            // NO_POSITION and an unhandled tap.
            final int position = recyclerView.getChildPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                // The index is checked against the adapter's visible-contacts list, since that
                // list is the one indexed below.
                if (contactsAdapter.getVisibleContacts() != null && contactsAdapter.getVisibleContacts().size() > position){
                    // The user id is turned into a String and "appid" is passed as a literal. The
                    // msisdn serves as the contact number, and the XMPP domain fills both the XMPP
                    // and the VoIP server arguments.
                    forwardActivity.showForwardDialog( forwardActivity, "", contactsAdapter.getVisibleContacts().get(position).getIdUser()+"", contactsAdapter.getVisibleContacts().get(position).getName(), contactsAdapter.getVisibleContacts().get(position).getImage(), "appid", contactsAdapter.getVisibleContacts().get(position).getMsisdn(),  contactsAdapter.getVisibleContacts().get(position).getXmppDomain(),contactsAdapter.getVisibleContacts().get(position).getXmppDomain());
                }
            } else {
                return false;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            recyclerView.getChildPosition(view);
            super.onLongPress(e);
        }
    }
}
