/*
 * Adapter for a grid of square cells, each an ImageView a third of the screen width, recycled
 * between positions. The chat type's suffix chooses what fills a cell: a stored video thumbnail, a
 * fixed icon, or a picture loaded asynchronously through Universal Image Loader set up by
 * ImageLoaderConfig.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvevik.asiamessenger.R;

import java.util.ArrayList;

/**
 * The thumbnails of a chat's media for the grid: pictures from their files, videos from the
 * thumbnail cached under the message id, audio and voice notes as an icon.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<GridItem> items;
    private final ImageLoader imageLoader;

    public GalleryAdapter(Context context, ArrayList<GridItem> items) {
        this.context = context;
        this.items = items;
        // The shared loader is configured before getInstance is used, since displayImage needs an
        // initialised instance.
        ImageLoaderConfig.initImageLoader(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GridItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // Example: on a 1080-pixel-wide screen each cell is 360 by 360, so three fit across;
            // the size is set only when a view is created, and recycled views keep it.
            int size = context.getResources().getDisplayMetrics().widthPixels / 3;
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        GridItem item = items.get(position);
        // A null type is treated as a picture and ends in the file-loading branch below.
        String type = item.chatType == null ? "" : item.chatType;
        // A recycled view may still have a pending load from its old position; cancelling it stops
        // that picture from landing over the thumbnail or icon set below.
        imageLoader.cancelDisplayTask(imageView);
        if (type.endsWith("_VIDEO")) {
            // The thumbnail is read synchronously on the calling thread and looked up by message
            // id; the large video icon stands in when none is stored.
            Bitmap thumb = com.selvevik.asiamessenger.chat.utils.ImageLoader.loadBitmapFromFile(context, item.messageId);
            if (thumb != null) {
                imageView.setImageBitmap(thumb);
            } else {
                imageView.setImageResource(R.drawable.video_large);
            }
        } else if (type.endsWith("_AUDIO") || type.endsWith("_RECORD")) {
            imageView.setImageResource(R.drawable.audio_large);
        } else {
            imageLoader.displayImage("file://" + item.filePath, imageView, ImageLoaderConfig.createDisplayOptions());
        }
        return imageView;
    }
}
