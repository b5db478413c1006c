/*
 * Shows the gallery items passed in the LIST extra as a grid and opens the full-screen pager when
 * a cell is tapped. The same list feeds GalleryAdapter and the click lookup, so a grid position is
 * also the list index.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;

import java.util.ArrayList;

public class GridActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public Toolbar mToolbar;

    private GridView gridView;
    private ArrayList<GridItem> gridItems;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_grid);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridItems = new ArrayList<>();
        Intent i = getIntent();
        if (i != null) {
            // Replaces the empty default with the list sent by the caller.
            gridItems = i.getExtras().getParcelableArrayList("LIST");
        }

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new GalleryAdapter(this, gridItems));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the tapped item's fields as the extras GalleryPagerActivity reads; CONTACTID comes
     * from remoteJid and decides whose media the pager reloads.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent(this, GalleryPagerActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("LIST", gridItems);
        b.putInt("POSITION", position);
        b.putString("CONTACTNAME", gridItems.get(position).name);
        b.putString("CONTACTID", gridItems.get(position).remoteJid);
        b.putString("PATH", gridItems.get(position).filePath);
        b.putString("ID", gridItems.get(position).messageId);
        b.putString("TYPE", gridItems.get(position).chatType);
        // DATE is sent as a string because the pager parses it back with Long.valueOf.
        b.putString("DATE", "" + gridItems.get(position).dateTime);
        i.putExtras(b);
        startActivity(i);
    }
}
