/*
 * Shows one contact's completed media files as swipeable full-screen pages. onCreate reads the
 * tapped message from the intent extras and shows it straight away as a one-item list. It then
 * wires up the pager, buttons and title, and starts LoadGalleryTask, which queries the database by
 * contact id and replaces that item with the full list, moving to the selected message. The page
 * listener, the grid button and the task all read or change the same gridItems list. A broadcast
 * receiver, registered only between onResume and onPause, turns paging on or off.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatBaseAdapter;
import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GalleryPagerActivity extends AppCompatActivity {

    public Toolbar mToolbar;

    /**
     * Shared database accessor; the background task runs its media query through it.
     */
    ChatDatabase chatProvider;

    /**
     * Items shown by the pager; after changing this list, LoadGalleryTask hands it to the adapter
     * again.
     */
    private ArrayList<GridItem> gridItems;
    private JazzyViewPager viewPager;
    private TextView positionLabel;
    private ViewPagerAdapter pagerAdapter;
    private ImageView gridButton, nextButton, previousButton;

    private RelativeLayout controlsLayout;
    private Bundle bundle;
    /**
     * Initial page index from the POSITION extra; it sets the first page and label until the task
     * moves the pager to matchIndex.
     */
    private int position;
    private String contactName;
    private String contactId;
    private String filePath;
    private String selectedMessageId;
    private String mediaType;
    private String dateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_pager);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        chatProvider = ChatDatabase.getInstance();
        gridItems = new ArrayList<>();

        // With no extras every string field stays null and position stays 0.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION");
            contactName = bundle.getString("CONTACTNAME");
            filePath = bundle.getString("PATH");
            selectedMessageId = bundle.getString("ID");
            mediaType = bundle.getString("TYPE");
            dateTime = bundle.getString("DATE");
            contactId = bundle.getString("CONTACTID");
        }

        getSupportActionBar().setTitle(contactName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Placeholder so the tapped item shows while loading; DATE arrives as a decimal string and
        // is parsed here, and remote jid and thumbnail are left empty.
        gridItems.add(new GridItem(filePath, selectedMessageId, mediaType, Long.valueOf(dateTime), contactName, "", "", 0));

        gridButton = (ImageView) findViewById(R.id.grid_button);
        positionLabel = (TextView) findViewById(R.id.position);
        nextButton = (ImageView) findViewById(R.id.next);
        previousButton = (ImageView) findViewById(R.id.previous);
        controlsLayout = (RelativeLayout) findViewById(R.id.fullscreen_content_controls);

        viewPager = (JazzyViewPager) findViewById(R.id.view_pager);
        // Keeps up to 30 pages on each side of the current one alive instead of recreating them
        // while swiping.
        viewPager.setOffscreenPageLimit(30);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Stack);
        viewPager.setFadeEnabled(true);

        pagerAdapter = new ViewPagerAdapter(this, viewPager, getSupportActionBar(), controlsLayout);
        pagerAdapter.setGridItems(gridItems);
        pagerAdapter.setCount(gridItems.size());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // The label is one-based, so page 0 of 5 items reads "1/5".
        positionLabel.setText((position + 1) + "/" + gridItems.size());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The title follows the name of the item at the newly selected index.
                getSupportActionBar().setTitle(gridItems.get(position).getName());
                positionLabel.setText((position + 1) + "/" + gridItems.size());
            }
        });

        gridButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(GalleryPagerActivity.this, GridActivity.class);
                Bundle b = new Bundle();
                // Sends the list as it is now, so opening the grid before the task finishes sends
                // only the placeholder.
                b.putParcelableArrayList("LIST", gridItems);
                i.putExtras(b);
                startActivity(i);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Advances one page; ViewPager clamps a requested index past the last page to the
                // last page.
                if (viewPager.getCurrentItem() >= gridItems.size()) {
                    viewPager.setCurrentItem(gridItems.size());
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back one page, staying on page 0 when already there.
                if (viewPager.getCurrentItem() <= 0) {
                    viewPager.setCurrentItem(0);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });

        // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor is
        // requested explicitly to load in parallel with other tasks.
        final int sdk = Build.VERSION.SDK_INT;
        LoadGalleryTask task = new LoadGalleryTask();
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Lets other components toggle swiping by broadcasting ACTION_ENABLE_VIEW_PAGER with a boolean
     * ENABLED extra.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ENABLE_VIEW_PAGER")) {
                boolean enabled = intent.getExtras().getBoolean("ENABLED");
                viewPager.setPagingEnabled(enabled);
            }
        }

    };

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ENABLE_VIEW_PAGER");
        // Registered on every resume and removed in onPause, so the two calls must stay paired;
        // unregistering a receiver that is not registered throws.
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects items on a background thread; onPostExecute appends them to the list the adapter
     * holds. Until onPostExecute calls notifyDataSetChanged, the adapter still reports the count
     * set in onCreate.
     */
    class LoadGalleryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Per-row scratch values, overwritten for each cursor row; only loadedItems and matchIndex
         * carry results to onPostExecute.
         */
        String filePath, messageId, chatType, name, remoteJid, fileStatus;
        long dateTime;
        int position;
        /**
         * Index in loadedItems of the selected message; stays 0 when no completed row matches, so
         * the pager opens on the first item.
         */
        int matchIndex;
        ArrayList<GridItem> loadedItems = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Counts only kept rows, so it is always the index the next added item will get.
            position = 0;
            Cursor c = chatProvider.queryNonTextChats(contactId);

            while (c.moveToNext()) {
                filePath = c.getString(c.getColumnIndex("file_path"));
                messageId = c.getString(c.getColumnIndex("message_id"));
                // date_time is stored as text and parsed to a long.
                dateTime = Long.valueOf(c.getString(c.getColumnIndex("date_time")));
                chatType = c.getString(c.getColumnIndex("chat_type"));
                name = c.getString(c.getColumnIndex("name"));
                remoteJid = c.getString(c.getColumnIndex("remote_jid"));
                fileStatus = c.getString(c.getColumnIndex("file_status"));
                // file_status holds the enum ordinal as text, so it is compared with the ordinal's
                // decimal string; rows that are not completed get no index and are not shown.
                if (fileStatus.equals(ChatBaseAdapter.FileStatus.FILE_COMPLETED.ordinal() + "")) {
                    // Ids are trimmed before matching. Example: rows completed, pending,
                    // completed-and-selected get indexes 0 and 1, so matchIndex is 1.
                    if (messageId.trim().equals(selectedMessageId)) {
                        matchIndex = position;
                    }
                    position++;
                    loadedItems.add(new GridItem(filePath, messageId, chatType, dateTime, name, remoteJid, "", 0));
                }
            }
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // drop the placeholder item added in onCreate
            gridItems.remove(0);
            gridItems.addAll(loadedItems);

            pagerAdapter.setGridItems(gridItems);
            pagerAdapter.setCount(gridItems.size());
            // The list and count are set first so the adapter reports the new size when notified.
            pagerAdapter.notifyDataSetChanged();

            // Setting the adapter again rebuilds the pages before jumping to the selected item and
            // updating the label.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(matchIndex);
            positionLabel.setText((matchIndex + 1) + "/" + gridItems.size());
            super.onPostExecute(result);
        }
    }
}
