/*
 * Supplies the pages of a JazzyViewPager that shows chat media full screen, one GalleryImageView
 * per GridItem. instantiateItem uses two keys for each item. The filePath prefix (content URI,
 * absolute path, or anything else) decides how the path becomes a loadable location. The chatType
 * decides between a zoomable image loaded through ImageLoader, a fixed audio drawable, or a video
 * thumbnail. Each page is registered with the pager by position, and destroyItem finds it again
 * the same way. A single tap opens audio and video in another app, or else toggles the action bar,
 * the fullscreen flag and a fade of the overlay container. setGridItems and setCount must both be
 * called before the pager asks for pages.
 */
package com.selvevik.asiamessenger.chatGallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevik.asiamessenger.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private ImageLoader imageLoader;
    private Activity activity;
    /**
     * Page count reported to the pager, kept apart from gridItems, so it must not exceed
     * gridItems.size() or get(position) throws IndexOutOfBoundsException.
     */
    private int mCount;
    private JazzyViewPager viewPager;
    private ActionBar actionBar;
    /**
     * Overlay layout faded in and out on single taps. instantiateItem's parameter of the same name
     * shadows it, hence ViewPagerAdapter.this.container inside the tap listener.
     */
    private RelativeLayout container;
    /**
     * Backing list read by position both when a page is built and later when it is tapped. It
     * stays null until setGridItems is called, and instantiateItem throws before then.
     */
    private ArrayList<GridItem> gridItems;

    public ViewPagerAdapter(Activity act, JazzyViewPager vp, ActionBar actionBar, RelativeLayout container) {
        activity = act;
        viewPager = vp;
        this.actionBar = actionBar;
        this.container = container;
        imageLoader = ImageLoader.getInstance();
        // Configures the shared loader singleton each time an adapter is constructed, before any
        // page calls displayImage.
        ImageLoaderConfig.initImageLoader(act);
    }

    @Override
    @SuppressLint("NewApi")
    public Object instantiateItem(ViewGroup container, final int position) {
        // A fresh zoomable view is built for every page; nothing is recycled between positions.
        final GalleryImageView mGalleryImageView = new GalleryImageView(activity,
                viewPager);
        ImageView videoPlayer = new ImageView(activity);
        videoPlayer.setImageResource(R.drawable.btn_play);


        if (gridItems.get(position).filePath.startsWith("content://")) {
            String uri = GalleryFileUtils.getRealPathFromUri(activity, Uri.parse(gridItems.get(position).filePath));
            // Image pages are the only ones that enable pinch and double-tap zoom; here the
            // resolved path is handed to the loader as it is.
            if (gridItems.get(position).chatType.equals("LEFT_CHAT_IMAGE") || gridItems.get(position).chatType.equals("RIGHT_CHAT_IMAGE")) {
                mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                mGalleryImageView.setScaleEnabled(true);
                mGalleryImageView.setDoubleTapEnabled(true);
                videoPlayer.setVisibility(View.GONE);
                imageLoader.displayImage(uri, mGalleryImageView, ImageLoaderConfig.createDisplayOptions());
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("LEFT_CHAT_RECORD") || gridItems.get(position).chatType.equals("RIGHT_CHAT_RECORD")) {
                // Audio and voice-record items show a static drawable with zoom off; a tap on the
                // page opens the audio in another app.
                mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                videoPlayer.setVisibility(View.GONE);
                mGalleryImageView.setImageResource(R.drawable.audio_large);
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_VIDEO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_VIDEO")) {
                // A thumbnail is extracted from the resolved path. A null result falls back to the
                // large video drawable with the play icon set visible.
                final Bitmap bMap = ThumbnailUtils
                        .createVideoThumbnail(uri,
                                2);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                if (bMap != null) {
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    mGalleryImageView.setImageBitmap(bMap);
                } else {
                    videoPlayer.setVisibility(View.VISIBLE);
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                    mGalleryImageView.setImageResource(R.drawable.video_large);
                }
            }
        } else if (gridItems.get(position).filePath.startsWith("/")) {
            String uri = GalleryFileUtils.toFileUri(gridItems.get(position).filePath);
            if (gridItems.get(position).chatType.equals("LEFT_CHAT_IMAGE") || gridItems.get(position).chatType.equals("RIGHT_CHAT_IMAGE")) {
                mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                mGalleryImageView.setScaleEnabled(true);
                mGalleryImageView.setDoubleTapEnabled(true);
                videoPlayer.setVisibility(View.GONE);
                imageLoader.displayImage(uri, mGalleryImageView, ImageLoaderConfig.createDisplayOptions());
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("LEFT_CHAT_RECORD") || gridItems.get(position).chatType.equals("RIGHT_CHAT_RECORD")) {
                mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                videoPlayer.setVisibility(View.GONE);
                mGalleryImageView.setImageResource(R.drawable.audio_large);
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_VIDEO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_VIDEO")) {
                // Uri.fromFile(...).getPath() yields a plain filesystem path again, which is what
                // the thumbnail extractor takes.
                final Bitmap bMap = ThumbnailUtils
                        .createVideoThumbnail(Uri.fromFile(
                                        new File(gridItems.get(position).filePath)).getPath(),
                                2);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                if (bMap != null) {
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    mGalleryImageView.setImageBitmap(bMap);
                } else {
                    videoPlayer.setVisibility(View.VISIBLE);
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                    mGalleryImageView.setImageResource(R.drawable.video_large);
                }
            }
        } else {
            // Any other path, such as a URL with its own scheme, goes to the loader as given. This
            // image case leaves the display type at the view's default.
            if (gridItems.get(position).chatType.equals("LEFT_CHAT_IMAGE") || gridItems.get(position).chatType.equals("RIGHT_CHAT_IMAGE")) {
                mGalleryImageView.setScaleEnabled(true);
                mGalleryImageView.setDoubleTapEnabled(true);
                videoPlayer.setVisibility(View.GONE);
                imageLoader.displayImage(gridItems.get(position).filePath, mGalleryImageView, ImageLoaderConfig.createDisplayOptions());
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("LEFT_CHAT_RECORD") || gridItems.get(position).chatType.equals("RIGHT_CHAT_RECORD")) {
                // Unlike the two branches above, audio items here use FIT_TO_SCREEN.
                mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                videoPlayer.setVisibility(View.GONE);
                mGalleryImageView.setImageResource(R.drawable.audio_large);
            } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_VIDEO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_VIDEO")) {
                final Bitmap bMap = ThumbnailUtils
                        .createVideoThumbnail(Uri.fromFile(
                                        new File(gridItems.get(position).filePath)).getPath(),
                                2);
                mGalleryImageView.setScaleEnabled(false);
                mGalleryImageView.setDoubleTapEnabled(false);
                if (bMap != null) {
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    mGalleryImageView.setImageBitmap(bMap);
                } else {
                    mGalleryImageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
                    videoPlayer.setVisibility(View.VISIBLE);
                    mGalleryImageView.setImageResource(R.drawable.video_large);
                }
            }
        }
        // The page fills the pager. This container is the ViewGroup passed in by PagerAdapter, not
        // the overlay field.
        container.addView(mGalleryImageView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Recording the view by position is what lets destroyItem remove it later without using
        // its object argument.
        viewPager.setObjectForPosition(mGalleryImageView, position);
        // position is captured, so the handler reads gridItems at tap time; replacing the list
        // changes what a tap on an existing page opens.
        mGalleryImageView.setSingleTapListener(new GalleryImageView.SingleTapListener() {
            @Override
            public void onSingleTap() {
                if (gridItems.get(position).chatType.equals("LEFT_CHAT_VIDEO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_VIDEO")) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.setAction(Intent.ACTION_VIEW);
                    File file = new File(gridItems.get(position).filePath);
                    intent.setDataAndType(gridItems.get(position).filePath.startsWith("content://") ? Uri.parse(gridItems.get(position).filePath) : Uri.fromFile(file), "video/*");
                    activity.startActivity(intent);
                } else if (gridItems.get(position).chatType.equals("LEFT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("RIGHT_CHAT_AUDIO") || gridItems.get(position).chatType.equals("LEFT_CHAT_RECORD") || gridItems.get(position).chatType.equals("RIGHT_CHAT_RECORD")) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(gridItems.get(position).filePath);
                    intent.setDataAndType(gridItems.get(position).filePath.startsWith("content://") ? Uri.parse(gridItems.get(position).filePath) : Uri.fromFile(file), "audio/*");
                    activity.startActivity(intent);
                } else {
                    // Taps on any other item toggle the chrome. Hiding the action bar also sets
                    // the fullscreen window flag and fades the overlay from opaque to clear over
                    // 400 ms. Showing it clears the flag and fades the overlay back in.
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        activity.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // The stable-layout system-UI flag is applied to the decor view.
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                activity.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
                        fadeout.setDuration(400);
                        // setFillAfter keeps the final alpha once the animation ends, so the
                        // overlay stays hidden until the next tap runs the reverse fade.
                        fadeout.setFillAfter(true);
                        ViewPagerAdapter.this.container.startAnimation(fadeout);
                    } else {
                        actionBar.show();
                        activity.getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        Animation fadeout = new AlphaAnimation(0.0f, 1.0f);
                        fadeout.setDuration(400);
                        fadeout.setFillAfter(true);
                        ViewPagerAdapter.this.container.startAnimation(fadeout);
                    }
                }
            }
        });
        return mGalleryImageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by position through the pager instead of using the object
        // argument.
        container.removeView(viewPager.findViewFromObject(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // A page can sit inside an OutlineContainer, in which case its first child is the
        // GalleryImageView returned by instantiateItem. Otherwise the view itself is compared.
        if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == obj;
        } else {
            return view == obj;
        }
    }

    /**
     * Changes only the stored count; the pager sees the new value only after the adapter's
     * data-set change is notified.
     */
    public void setCount(int c) {
        mCount = c;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Stores the reference, not a copy, so later changes to the list show up on new pages and on
     * taps.
     */
    public void setGridItems(ArrayList<GridItem> gridItems) {
        this.gridItems = gridItems;
    }
}
