/*
 * Lets the user pick up to ten device images from a grid and hands them to
 * HorizontalScrollViewActivity for confirmation. onCreate sets up a disk thumbnail loader with a
 * memory cache and starts LoadImagesTask, which queries MediaStore or reuses a list held in
 * RetainFragment, then builds ImageGridAdapter. Taps and long presses toggle entries in the
 * adapter's selection map and open a contextual action mode. Its item_info action runs
 * SaveImagesTask, which collects the checked paths and starts the preview with request code 1. An
 * OK result from the preview is forwarded as this activity's own result.
 */
package com.selvevik.asiamessenger.chat.gallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.chat.MediaUtils;
import com.selvevik.asiamessenger.chat.gallery.utils.BitmapUtils;
import com.selvevik.asiamessenger.chat.gallery.utils.ImageCache;
import com.selvevik.asiamessenger.chat.gallery.utils.ImageFetcherFromDisk;
import com.selvevik.asiamessenger.chat.gallery.utils.ImageWorker;
import com.selvevik.asiamessenger.chat.gallery.utils.MediaItem;
import com.selvevik.asiamessenger.chat.gallery.utils.RetainFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint({"NewApi", "UseSparseArrays"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
/**
 * Activity for picking images from the device gallery
 */
public class ImagePickerActivity extends AppCompatActivity{

    // Backing list shared by the adapter and the thumbnail source; an index into this list is the
    // grid position everywhere in this class.
    private List<MediaItem> mList; // List of media items
    private ArrayList<MediaItem> selectedItems;
    private Toolbar mToolbar;

    // Target thumbnail edge and gap in pixels, used to work out the column count once the grid has
    // a width.
    private int thumbnailSize;
    private int thumbnailSpacing;


    private BaseAdapter gridAdapter;  // Grid/List Adapter
    private ImageWorker imageLoader;  // Image Loader/ Creates Thumbnail
    private AbsListView gridView;     // Gridview that holds items (mList)

    public Context context;

    Toast toast;

    private boolean isNormalMode = true;
    // Non-null exactly while the contextual mode is shown: set in onCreateActionMode, cleared in
    // onDestroyActionMode.
    private ActionMode actionMode;
    // Assigned only in LoadImagesTask.onPostExecute; the grid has no adapter before then, so the
    // listeners below cannot fire against a null adapter.
    private ImageGridAdapter imageGridAdapter;

    // Tap handler: with a mode open it toggles the item and refreshes the title; otherwise it
    // toggles and then opens the mode. Checking is refused at the limit or when the item's getSize
    // exceeds 10,000,000.
    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
            if (actionMode != null) {
                if (imageGridAdapter.isItemChecked(position)) {
                    imageGridAdapter.setItemChecked(position, false);
                    if (imageGridAdapter.getCheckedItemCount() == 0) {
                        actionMode.finish();
                        isNormalMode = true;
                    } else if (isSelectionLimitReached()) {
                        showToast(getString(R.string.image_limit));
                    } else {
                        actionMode.setTitle(imageGridAdapter.getCheckedItemCount() + context.getString(R.string.selected));
                    }
                } else {
                    if (isSelectionLimitReached()) {
                        showToast(getString(R.string.image_limit));
                    } else if(getMediaList().get(position).getSize() > 10000000){
                        showToast(getString(R.string.greater_than));
                    } else {
                        imageGridAdapter.setItemChecked(position, true);
                        actionMode.setTitle(imageGridAdapter.getCheckedItemCount() + context.getString(R.string.selected));
                    }
                }
                imageGridAdapter.notifyDataSetChanged();
            } else {
                if (imageGridAdapter.isItemChecked(position)) {
                    imageGridAdapter.setItemChecked(position, false);
                } else if (isSelectionLimitReached()) {
                    showToast(getString(R.string.image_limit));
                } else if(getMediaList().get(position).getSize() > 10000000){
                    showToast(getString(R.string.greater_than));
                }else {
                    imageGridAdapter.setItemChecked(position, true);
                }
                // startSupportActionMode calls onCreateActionMode before returning, which stores
                // the mode in actionMode; onPrepareActionMode then closes the mode again (clearing
                // actionMode) if nothing ended up checked, and then there is nothing to invalidate.
                startSupportActionMode(new ContextualActionCallback());
                if (actionMode != null) actionMode.invalidate();
                imageGridAdapter.notifyDataSetChanged();
            }

        }
    };

    // A long press checks the item without the limit or size checks and opens the mode; while a
    // mode is open it returns false and leaves the press unhandled.
    private android.widget.AdapterView.OnItemLongClickListener itemLongClickListener = new android.widget.AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
            if (actionMode != null) {
                return false;
            }
            imageGridAdapter.setItemChecked(position, true);
            startSupportActionMode(new ContextualActionCallback());
            actionMode.invalidate();
            return true;
        }
    };

    public void setMediaList(List<MediaItem> list) {
        this.mList = list;
    }

    public List<MediaItem> getMediaList() {
        return mList;
    }

    public void setGridView(AbsListView p_gridView) {
        gridView = p_gridView;
    }

    public AbsListView getGridView() {
        return gridView;
    }

    public void setGridAdapter(BaseAdapter adapter) {
        gridAdapter = adapter;
    }

    public BaseAdapter getGridAdapter() {
        return gridAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        selectedItems = new ArrayList<>();

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams("thumbs");
        // Gives the memory cache a third of the memory class, read as megabytes: a class of 48
        // gives 1024 * 1024 * 48 / 3 = 16,777,216 bytes.
        cacheParams.memCacheSize = 1024 * 1024 * BitmapUtils.getMemoryClass(context) / 3;

        imageLoader = new ImageFetcherFromDisk(context, thumbnailSize);
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.addImageCache(ImageCache.getInstance(this, cacheParams));
        imageLoader.setFadeIn(false);

        setGridView((GridView) findViewById(R.id.gridView));
        getGridView().setOnItemClickListener(itemClickListener);
        getGridView().setOnItemLongClickListener(itemLongClickListener);
        // Loading runs off the main thread; the grid stays empty until onPostExecute attaches the
        // adapter.
        new LoadImagesTask().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation leaves with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                break;

        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses thumbnail work; onResume and LoadImagesTask.onPostExecute switch work on.
        imageLoader.setPauseWork(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setPauseWork(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the preview started by SaveImagesTask. A cancel keeps the picker open with
        // its selection, and an OK result copies the preview's "images_selected" list into a new
        // intent and closes the picker with it.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {

            } else if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("images_selected",data.getSerializableExtra("images_selected"));
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        }
    }

    public void showToast(String msg){
        try {
            // Any failure here, including toast still being null on the first call, falls through
            // to creating a Toast; later calls retarget the same Toast, so a new message replaces
            // the shown one instead of queueing behind it.
            toast.getView().isShown();
            toast.setText(msg);
        } catch (Exception e) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private boolean isSelectionLimitReached() {
        // The limit is reached at ten checked items: with nine checked a tenth can still be added,
        // and with ten checked an eleventh is refused.
        return imageGridAdapter.getCheckedItemCount() > 9; //if more than 9 images are selected

    }

    // Shows a non-cancelable progress dialog, gathers the checked items in the background, then
    // opens the preview or reports that nothing was chosen.
    protected class SaveImagesTask extends AsyncTask<Void, Void, Void> {
        int mCount = 0;
        ProgressDialog mDialog;
        ArrayList<String> selectedPaths;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(context);
            mDialog.setMessage(getString(R.string.saving));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mCount = 0;
            selectedPaths = new ArrayList<>();
            // Keys include positions that were unchecked and stored as false, so each one is
            // tested again; paths come out in HashMap key order, not in tap order.
            Iterator<Integer> it = imageGridAdapter.getCheckedPositions().iterator();
            while (it.hasNext()) {
                int pos = it.next();
                if (imageGridAdapter.isItemChecked(pos)) {
                    MediaItem item = imageGridAdapter.getMediaItem(pos);
                    selectedItems.add(item);
                    selectedPaths.add(item.getLocation());
                    mCount++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mDialog.dismiss();

            // With nothing checked it only sets RESULT_CANCELED, and the picker stays open.
            if (mCount == 0) {
                setResult(RESULT_CANCELED);
            } else{
                Intent intent = new Intent(getApplicationContext(), HorizontalScrollViewActivity.class);
                intent.putExtra("imagesArray", selectedPaths);
                // Request code 1 routes the preview's answer to onActivityResult.
                startActivityForResult(intent, 1);
            }
        }
    }


    @SuppressLint("UseSparseArrays")
    class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set when a row's path is in previouslySelectedPaths; onPostExecute then checks the
         * recorded positions and opens the mode.
         */
        boolean hasPreselected = false;

        ArrayList<String> previouslySelectedPaths;

        /**
         * Counts rows added so far, so it equals the row's index in mList and can key
         * preselectedPositions.
         */
        int itemIndex = 0;
        HashMap<Integer, Boolean> preselectedPositions = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Initialize the list of previously selected paths
            previouslySelectedPaths = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RetainFragment container = RetainFragment.getInstance(
                    getSupportFragmentManager());
            // A list cached in the retained fragment by an earlier load is reused, and the
            // MediaStore query is skipped.
            List<MediaItem> data = container.getList();
            if (data == null) {
                // A fresh list is installed first because rows are appended to it through
                // getMediaList() as they are read.
                setMediaList(new ArrayList<MediaItem>());

                ContentResolver cr = context.getContentResolver();
                String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
                        MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.ORIENTATION};
                // Newest images first, by date_added descending; each row yields one MediaItem
                // whose path comes from the DATA column.
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                        "date_added DESC");
                try {
                    while (cur.moveToNext()) {
                        MediaItem item = new MediaItem(cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA)),
                                "", 0, cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                        if (previouslySelectedPaths.contains(cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA)))) {
                            hasPreselected = true;
                            item.setSelected(true);
                            preselectedPositions.put(itemIndex, true);
                        }

                        int rotation = 0;
                        // Orientation is read on its own so a failing column read leaves rotation
                        // at 0 instead of dropping the row.
                        try {
                            rotation = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                        } catch (Exception e) {
                        }
                        item.setPosition(rotation);
                        // Add item to mList
                        getMediaList().add(item);
                        itemIndex++;
                    }
                }catch (Exception e){
                    // Any failure while reading, such as a null cursor failing at moveToNext, adds
                    // a hidden no_image label as the grid's empty view; rows read before the
                    // failure stay in the list. The view work is posted because doInBackground is
                    // off the main thread.
                    MediaUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = new TextView(ImagePickerActivity.this.context);
                            tv.setText(context.getResources().getString(R.string.no_image));
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextSize(16);
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setVisibility(View.GONE);
                            ((ViewGroup) getGridView().getParent()).addView(tv);
                            getGridView().setEmptyView(tv);
                        }
                    });

                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }

                // Keep the loaded list in the retained fragment
                container.setList(getMediaList());
            } else {
                setMediaList(data);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Set the grid adapter
            imageGridAdapter = new ImageGridAdapter(context, getMediaList());
            // The adapter is built only now, once the list is complete, and it wraps the same list
            // object held in mList.
            setGridAdapter(imageGridAdapter);
            final android.widget.GridView grid = (android.widget.GridView) getGridView();
            // Switches thumbnail loading on now that the adapter and image source are about to be
            // attached.
            imageLoader.setPauseWork(false);

            // This listener is used to get the final width of the GridView and then calculate the
            // number of columns and the width of each column. The width of each column is used to
            // set the height of each view so we get nice square thumbnails.
            getGridView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass but acts only until a column count is
                            // stored; a zero width gives zero columns and is skipped, so a later
                            // pass can retry.
                            if (imageGridAdapter.getNumColumns() == 0) {
                                // Example: grid width 1080, thumbnail 200 and spacing 10 give 1080
                                // / 210 = 5 columns by integer division, before the floor is
                                // applied, and a column width of 1080 / 5 - 10 = 206, used as the
                                // cell height for square cells.
                                final int numColumns = (int) Math.floor(
                                        grid.getWidth() / (thumbnailSize + thumbnailSpacing));
                                if (numColumns > 0) {
                                    final int columnWidth =
                                            (grid.getWidth() / numColumns) - thumbnailSpacing;
                                    imageGridAdapter.setNumColumns(numColumns);
                                    imageGridAdapter.setItemHeight(columnWidth);

                                    Log.d("ImagePickerFragment", "onCreateView - numColumns set to " + numColumns);
                                }
                            }
                        }
                    });

            // The loader resolves a grid position to a file path through this provider, which
            // reads the same list as the adapter.
            imageLoader.setImageSource(new ImageLocationProvider(getMediaList()));
            grid.setAdapter(getGridAdapter());
            imageGridAdapter.notifyDataSetChanged();

            // Preselected positions are checked, and the mode opened, only when no mode is already
            // open.
            if (hasPreselected && actionMode == null) {
                Iterator<Integer> it = preselectedPositions.keySet().iterator();
                while (it.hasNext()) {
                    int pos = it.next();
                    imageGridAdapter.setItemChecked(pos, true);
                }
                startSupportActionMode(new ContextualActionCallback());
                actionMode.invalidate();
            }
        }

    }

    // Maps a position to its MediaItem's location for the image loader.
    class ImageLocationProvider extends com.selvevik.asiamessenger.chat.gallery.utils.ImageSource.Adapter {
        List<MediaItem> items;

        public ImageLocationProvider(List<MediaItem> items) {
            this.items = items;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getLocation();
        }
    }
    // Grid adapter over the shared list that also owns the selection, a map from position to
    // checked flag.
    @SuppressLint("UseSparseArrays")
    private class ImageGridAdapter extends BaseAdapter {
        private final Context mContext;
        private LayoutInflater mLayoutInflater;
        private int mItemHeight = 0;
        private int numColumns = 0;
        private RelativeLayout.LayoutParams cellLayoutParams;
        private List<MediaItem> mediaItems;
        /**
         * Unchecking stores false rather than removing the key, so the key set can list positions
         * that are not checked; counts and checks read the values.
         */
        private HashMap<Integer, Boolean> selectionMap = new HashMap<>();

        public ImageGridAdapter(Context context, List<MediaItem> mFileTree) {
            mContext = context;
            cellLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutInflater = LayoutInflater.from(mContext);
            mediaItems = mFileTree;

        }

        public int getCheckedItemCount() {
            int count = 0;
            // Counts true values only, so a map whose entries are all false gives 0.
            for (boolean value : selectionMap.values()) {
                if (value) {
                    count++;
                }
            }
            return count;
        }

        public void setItemChecked(int index, boolean value) {
            selectionMap.put(index, value);
            notifyDataSetChanged();
        }

        public boolean isItemChecked(int index) {
            // Positions never touched are absent from the map and count as unchecked.
            Boolean result = selectionMap.get(index);
            if (result != null) {
                return result;
            }
            return false;
        }

        public Set<Integer> getCheckedPositions() {
            return selectionMap.keySet();
        }

        public void clearSelection() {
            // The map is replaced rather than emptied, so a key set returned earlier by
            // getCheckedPositions still holds the old keys.
            selectionMap = new HashMap<>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mediaItems.size();

        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int i) {
            return mediaItems.get(i).getLocation();
        }

        public MediaItem getMediaItem(int pos) {
            return mediaItems.get(pos);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new cell gets its holder and params once; a recycled cell reuses its holder and
            // only has its check image retagged with the current item.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.gallery_grid_cell, null);
                GridCellHolder views = new GridCellHolder();
                views.image = (ImageView) view.findViewById(R.id.imageView_thumbnail);
                views.checkImage = (ImageView) view.findViewById(R.id.imageView_check);
                views.nameView = (TextView) view.findViewById(R.id.textViewName);
                views.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                views.image.setLayoutParams(cellLayoutParams);
                view.setTag(views);
                views.checkImage.setTag(mediaItems.get(i));
            } else {
                ((GridCellHolder) view.getTag()).checkImage.setTag(mediaItems.get(i));
            }

            GridCellHolder holder = (GridCellHolder) view.getTag();
            // Cells inflated before setItemHeight still carry the old params, so any cell whose
            // height differs gets the current square params.
            if (holder.image.getLayoutParams().height != mItemHeight) {
                holder.image.setLayoutParams(cellLayoutParams);
            }

            // With an empty map, before the first tap or after clearSelection, no check overlay is
            // shown; once any entry exists, every cell shows checkon or checkoff.
            if(selectionMap.size()==0) {
                holder.checkImage.setImageResource(android.R.color.transparent);
            }else{
                if (isItemChecked(i)) {
                    holder.checkImage.setImageResource(R.drawable.checkon);
                } else {
                    holder.checkImage.setImageResource(R.drawable.checkoff);
                }
            }

            holder.nameView.setText(mediaItems.get(i).getFileName());

            // Loads by position; the loader maps the position to a path through
            // ImageLocationProvider.
            imageLoader.loadImage(i, holder.image);
            // Return the cell view
            return view;

        }

        class GridCellHolder {
            protected ImageView image;
            protected ImageView checkImage;
            protected TextView nameView;
        }

        public void setItemHeight(int height) {
            // Repeated layout passes with the same height leave the params and the loader
            // unchanged.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            cellLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // The loader receives the same edge length as the cells.
            imageLoader.setSquareSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public int getNumColumns() {
            return numColumns;
        }
    }
    @SuppressLint("NewApi")
    private final class ContextualActionCallback implements
            ActionMode.Callback {

        /**
         * The label is read once, when the callback is built; titles are the count followed by it,
         * so 3 checked gives "3" plus the label.
         */
        private String selectedLabel = context.getString(R.string.selected);

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode drops the whole selection and clears actionMode, so the next tap
            // starts a new mode.
            imageGridAdapter.clearSelection();
            isNormalMode = true;
            actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            isNormalMode = false;
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is rebuilt on every invalidate; a count of 0 closes the mode, and any other
            // count inflates the same contextual_menu.
            menu.clear();
            int activeItems = imageGridAdapter.getCheckedItemCount();
            mode.setTitle(activeItems + selectedLabel);
            switch (activeItems) {

                case 0:
                    mode.finish();
                    return true;
                case 1:
                    new MenuInflater(getApplicationContext()).inflate(
                            R.menu.contextual_menu, menu);
                    return true;
                default:
                    new MenuInflater(getApplicationContext()).inflate(
                            R.menu.contextual_menu, menu);
                    return true;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_info:
                    // item_info starts collecting the checked images and then opens the preview.
                    new SaveImagesTask().execute();
                    return false;
                default:
                    return false;
            }
        }

    }
}
