/*
 * Lets the user pick a recipient for forwarded chat messages or for a file shared from another
 * app, then opens ChatActivity for that recipient. onCreate first checks for an ACTION_SEND
 * intent, resolves its stream URI to a file path and classifies the file as image, video or audio
 * by extension. It then sets up a two-tab pager whose fragments call back into showForwardDialog
 * when a conversation or contact is tapped. The mediaType and mediaPath fields carry the shared
 * file from onCreate to the dialog's confirm button. If mediaType still holds its initial value at
 * that point, the message list read from FORWARDS_ITEMS_KEY is forwarded instead.
 */
package com.selvevik.asiamessenger.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.ChatActivity;
import com.selvevik.asiamessenger.chat.MessageObject;
import com.selvevik.asiamessenger.widget.SlidingTabLayout;

import java.util.ArrayList;

public class ForwardActivity extends AppCompatActivity {
    private ViewPager mPager;
    private Toolbar mToolbar;
    private ForwardFragmentAdapter pagerAdapter;
    public static String SHARE_ITEM_KEY = "BUNDLE_SHARE_ITEM";
    /**
     * FORWARDS_ITEMS_KEY holds the same string that showForwardDialog writes literally when it
     * passes the message list on to ChatActivity.
     */
    public static String FORWARDS_NAME_KEY = "BUNDLE_FORWARDS_NAME";
    public static String FORWARDS_ID_KEY = "BUNDLE_FORWARDS_ID";
    public static String FORWARDS_ITEMS_KEY = "BUNDLE_FORWARDS_ITEMS";
    /**
     * mediaType keeps its initial value unless handleSharedIntent recognises the file extension,
     * and showForwardDialog compares against that exact literal. mediaPath stays empty when no
     * path could be resolved.
     */
    String type, action, mediaType="123456789", mediaPath="";
    Intent intent;
    SlidingTabLayout tabLayout;
    ArrayList<MessageObject> items;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The case has no break, so after onBackPressed control still reaches the
                // superclass handler.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        intent = getIntent();
        action = intent.getAction();
        type = intent.getType();
        // Only ACTION_SEND with a non-null MIME type counts as a share; any other launch leaves
        // the media fields at their defaults.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleSharedIntent(intent);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // The forwarded messages come from the launching intent's extras. They reach ChatActivity
        // only when no shared media type was set.
        items = getIntent().getExtras().getParcelableArrayList(FORWARDS_ITEMS_KEY);
        // The adapter receives this activity so that each page fragment can call showForwardDialog
        // on it.
        pagerAdapter = new ForwardFragmentAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(pagerAdapter);
        mPager.setAnimationCacheEnabled(true);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        // The colorizer ignores the position, so every tab uses the same white indicator.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);
        tabLayout.setViewPager(mPager);
        mPager.setCurrentItem(0);


    }

    /**
     * Takes the text after the last '/' as the file name and the part after its last '.' as the
     * extension, then compares that extension case-insensitively against three fixed lists. For
     * example, "/sdcard/DCIM/photo.JPG" gives "photo.JPG", then "JPG", and so mediaType becomes
     * "image". An extension in none of the lists leaves mediaType unchanged.
     */
    public void handleSharedIntent(Intent intent) {

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (null != uri) {
            mediaPath = getRealPathFromUri(uri);
            // When the URI resolves to no path, mediaPath goes back to "" and classification is
            // skipped, so the share falls back to the message-list branch.
            if (mediaPath == null) {
                mediaPath = "";
                return;
            }
            String[] pathSplit = mediaPath.split("/");
            String fileName = pathSplit[pathSplit.length - 1];
            String[] extSplit = StringSplitter.split(fileName, ".");
            String ext = extSplit[extSplit.length - 1];
            if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("PNG") || ext.equalsIgnoreCase("TGA") || ext.equalsIgnoreCase("GIF")) {
                mediaType = "image";
            } else if (ext.equalsIgnoreCase("mjpg") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("wmv") || ext.equalsIgnoreCase("flv")) {
                mediaType = "video";
            } else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("wma") || ext.equalsIgnoreCase("raw") || ext.equalsIgnoreCase("midi") || ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("aiff")) {
                mediaType = "audio";
            }
        }
    }

    /**
     * Reads the DATA column for the first row of the query; a URI the provider does not resolve to
     * a row or column returns null.
     */
    public String getRealPathFromUri(Uri contentUri) {
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        // The audio DATA constant is the shared MediaColumns data column, so it also names the
        // path column for image and video rows.
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);
    }


    public void showForwardDialog(final Activity activity, String title, final String contactId, final String name, final String contactThumbUrl, final String appId, final String contactMo, final String xmppServer, final String voipServers) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // A title is set only when its trimmed length is at least 2, so the "" that both fragments
        // pass gives a dialog without a title.
        if (title.trim().length() > 1) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(activity.getResources().getString(R.string.forward_question) + name + activity.getResources().getString(R.string.forward_end_question)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Intent intent = new Intent(activity, ChatActivity.class);
                // CLEAR_TOP together with the finish() below means that going back from the chat
                // does not return to this picker.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_CONTACT_ID", contactId);
                bundle.putString("BUNDLE_CONTACT_NAME", name);
                bundle.putString("BUNDLE_CONTACT_THUMB_URL", contactThumbUrl);
                bundle.putString("contact-mo", contactMo);
                bundle.putString("xmpp-server", xmppServer);
                bundle.putString("voip-servers", voipServers);
                // This branch picks the payload. With no recognised media, the original message
                // list goes under "BUNDLE_FORWARDS_ITEMS". Otherwise a one-element FileProperties
                // list holding the path and type goes under SHARE_ITEM_KEY as a Serializable.
                if (mediaType.equals("123456789")) {
                    bundle.putParcelableArrayList("BUNDLE_FORWARDS_ITEMS", items);
                } else {
                    ArrayList<ChatActivity.FileProperties> properties = new ArrayList<>();
                    ChatActivity.FileProperties fileProperties = new ChatActivity.FileProperties(mediaPath, mediaType);
                    properties.add(fileProperties);
                    bundle.putSerializable(SHARE_ITEM_KEY, properties);
                }
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Cancel only dismisses the dialog; the picker stays open and the user can choose
                // another recipient.
                dialog.cancel();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }
}
