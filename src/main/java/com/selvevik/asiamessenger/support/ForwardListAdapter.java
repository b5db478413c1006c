/*
 * Binds rows of a conversation cursor into forward_list_row views. newView inflates a row and tags
 * it with a holder for its avatar and name views, and bindView reads CONTACT_THUMB and
 * CONTACT_NAME from the current row into them. Avatars come from the shared image loader, drawn
 * with rounded corners and a default contact image. Names are parsed as HTML, and their img tags
 * are turned into app drawables by numeric source. The cursor must carry the CONTACT_NAME,
 * CONTACT_THUMB, conversation_status, conversation_chat and conversation_nrc columns, because
 * bindView looks each one up by name.
 */
package com.selvevik.asiamessenger.support;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * Binds conversation rows for forwarding. It shows the avatar and the contact name rendered as
 * HTML.
 */
public class ForwardListAdapter extends CursorAdapter {
    /**
     * The loader comes from the application-wide helper when the adapter is created, so every row
     * of this adapter uses the same loader.
     */
    ImageLoader imageLoader = ApplicationContext.appHelper.getImageLoader();
    /**
     * The default contact avatar shows while loading, for an empty URI and on failure; the
     * displayer rounds corners with radius 150, and images are cached in memory and on disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.avatar_contact)
            .showImageForEmptyUri(R.drawable.avatar_contact)
            .showImageOnFail(R.drawable.avatar_contact)
            .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(150))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888).build();

    public ForwardListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // This is the holder set in newView, so bindView relies on every row view having been
        // built there.
        ForwardViewHolder viewHolder = (ForwardViewHolder) view.getTag();

        final String CONTACT_NAME = cursor.getString(cursor.getColumnIndex("CONTACT_NAME"));
        int status = Integer.parseInt(cursor.getString(cursor.getColumnIndex("conversation_status")));

        String thumb = cursor.getString(cursor.getColumnIndex("CONTACT_THUMB"));
        String chatStatus = cursor.getString(cursor.getColumnIndex("conversation_chat"));
        chatStatus = AppHelper.unescapeSpecialCharsSafe(chatStatus);
        String pcount = cursor.getString(cursor.getColumnIndex("conversation_nrc"));

        // "0" or blank means no image, and the default avatar is set directly.
        if (thumb.trim().equals("0") || thumb.trim().equals("")) {

            // No loader request is made for these rows; the drawable is set on the view at once.
            viewHolder.avatarView.get().setImageResource(R.drawable.avatar_contact);
        } else {
            imageLoader.displayImage(thumb, viewHolder.avatarView.get(), displayOptions);

        }

        // The name is unescaped and then parsed as HTML, so markup in a name is rendered rather
        // than shown as text; the null tag handler leaves unknown tags to the default handling.
        viewHolder.nameView.get().setText(Html.fromHtml(AppHelper.unescapeSpecialCharsSafe(CONTACT_NAME), new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {


                // An img source is read as a decimal drawable resource id; a non-numeric source
                // keeps the e001 fallback.
                int id = R.drawable.e001;
                try {
                    id = Integer.parseInt(source);
                } catch (NumberFormatException e) {
                }

                Drawable d;
                try {
                    // A number that is not an existing resource id throws NotFoundException and
                    // also falls back to e001.
                    d = context.getResources().getDrawable(id);
                } catch (Resources.NotFoundException e) {
                    d = context.getResources().getDrawable(R.drawable.e001);
                }


                // This converts 20 dp to pixels with rounding: at density 2.0 it is (int) 40.5 =
                // 40, and at 1.5 it is (int) 30.5 = 30, so inline images are square.
                int size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
                d.setBounds(0, 0, size, size);
                return d;
            }
        }, null));

    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup viewGroup) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.forward_list_row, viewGroup, false);
        // The holder is stored as the tag so that bindView can skip findViewById on each rebind.
        view.setTag(new ForwardViewHolder(view));
        return view;
    }


    /**
     * The holder keeps the row's views behind weak references, so bindView must dereference each
     * one with get().
     */
    static class ForwardViewHolder {

        WeakReference<ImageView> avatarView;
        WeakReference<TextView> nameView;

        public ForwardViewHolder(View view) {
            avatarView = new WeakReference<ImageView>((ImageView)
                    view.findViewById(R.id.ContactPic));
            nameView = new WeakReference<TextView>(
                    (TextView) view.findViewById(R.id.ContactUsername));
        }

    }
}
