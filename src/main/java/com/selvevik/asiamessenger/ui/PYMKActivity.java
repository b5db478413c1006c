/*
 * Lists the users flagged as people-you-may-know in the local users provider and shows them
 * through BlockedUsersAdapter. onCreate reads all matching rows once into pymkUsers. A result from
 * a screen started with code 8 updates the blocked flag of one list entry in place and redraws the
 * list.
 */
package com.selvevik.asiamessenger.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selvevik.asiamessenger.BaseActivity;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.BlockedUsersAdapter;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;

import java.util.ArrayList;
import java.util.List;

public class PYMKActivity extends BaseActivity {
    /**
     * Only results that carry this request code update the list.
     */
    private static final int REQUEST_CODE_OTHER_PROFILE_PYMK = 8;

    RecyclerView recyclerView;
    BlockedUsersAdapter pymkAdapter;
    /**
     * Backs the adapter; positions from onActivityResult index into it, so it keeps the order the
     * cursor returned.
     */
    List<UserModel> pymkUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pymk);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.actionback);
        Cursor cursor = getCursor();
        pymkUsers = new ArrayList<>();
        // Each cursor row becomes one UserModel in query order; an empty result gives an empty
        // list.
        while(cursor.moveToNext()) {
            UserModel user = ChatDatabase.readUserFromCursor(cursor);
            pymkUsers.add(user);
        }
        cursor.close();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.pymk_recycler_view);
        this.pymkAdapter = new BlockedUsersAdapter(this, pymkUsers);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(pymkAdapter);
    }

    /**
     * Queries the users content URI for all columns of rows where user_ispymk is 1, in the
     * provider's default order.
     */
    public Cursor getCursor() {
        Uri usersUri = ProviderContract.UserColumns.CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        return contentResolver.query(usersUri, null, "user_ispymk = 1", null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The position arrives as a string, so "2" updates the third entry. A missing blocked flag
        // defaults to 0, and a null or empty position changes nothing.
        if ( requestCode == REQUEST_CODE_OTHER_PROFILE_PYMK && resultCode == Activity.RESULT_OK ) {
            int isBlocked = data.getIntExtra("INTENT_KEY_IS_BLOCKED", 0);
            String stringExtra = data.getStringExtra("INTENT_KEY_POSITION");
            if ( stringExtra != null && !stringExtra.equals("") ) {
                int position = Integer.parseInt(stringExtra);
                pymkUsers.get(position).setIsBlocked(isBlocked);
                // The whole list is redrawn, not just the changed row.
                pymkAdapter.notifyDataSetChanged();
            }

        }
    }
}
