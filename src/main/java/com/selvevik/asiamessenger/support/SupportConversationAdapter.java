package com.selvevik.asiamessenger.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.CursorRecyclerAdapter;
import com.selvevik.asiamessenger.adapters.PymkAdapter;
import com.selvevik.asiamessenger.provider.ChatDatabase;
import com.selvevik.asiamessenger.provider.ProviderContract;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.TextDrawableFactory;
import com.selvevik.asiamessenger.viewholder.DetailRowViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Conversation list adapter. When the support conversation exists, position 0 becomes a header
 * holding a horizontal list of matched users.
 */
public class SupportConversationAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {
    Activity activity;
    private final TypedValue mTypedValue = new TypedValue();
    private int selectableBackgroundRes;
    private TextDrawableFactory avatarGenerator;
    ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public SupportConversationAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        avatarGenerator = new TextDrawableFactory(activity);
        this.activity = activity;

        activity.getTheme().resolveAttribute(
                R.attr.selectableItemBackground, mTypedValue, true);
        selectableBackgroundRes = mTypedValue.resourceId;
        this.imageLoader = ApplicationContext.appHelper.getImageLoader();
        this.displayOptions = new DisplayImageOptions.Builder()
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(150))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    @Override
    public int getItemCount() {
        return getCursorCount();
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        final int holderType = holder.getItemViewType();

        if (holderType == TYPE_HEADER) {
            final DetailRowViewHolder horizontalHolder = (DetailRowViewHolder) holder;
            bindHorizontalHolder(horizontalHolder, cursor);
        } else if (holderType == TYPE_ITEM) {

            final CallerViewHolder recordHolder = (CallerViewHolder) holder;

            final String CONTACT_NAME = cursor.getString(cursor.getColumnIndex("CONTACT_NAME"));
            String conversation_chat = cursor.getString(cursor.getColumnIndex("conversation_chat"));
            // Parsed only to pass to bindItemHolder. A non-integer status throws.
            int status = Integer.parseInt(cursor.getString(cursor.getColumnIndex("conversation_status")));
            String conversation_image_url = cursor.getString(cursor.getColumnIndex("CONTACT_THUMB"));
            final String ID = AppHelper.unescapeSpecialCharsSafe(cursor.getString(cursor.getColumnIndex("conversation_id")));
            final String contact_mo = cursor.getString(cursor.getColumnIndex("conversation_mo"));
            String pcount = cursor.getString(cursor.getColumnIndex("conversation_nrc"));
            final String xmpp_server = cursor.getString(cursor.getColumnIndex("conversation_server"));

            if (CONTACT_NAME != null) {

                // The name is parsed as HTML. Numeric <img> sources become 20dp emoji drawables.
                recordHolder.callerName.setText(Html.fromHtml(CONTACT_NAME, new Html.ImageGetter() {

                    @Override
                    public Drawable getDrawable(String source) {

                        int id = R.drawable.e001;
                        try {
                            id = Integer.parseInt(source);
                        } catch (NumberFormatException e) {
                        }

                        Drawable d;
                        try {
                            d = activity.getResources().getDrawable(id);
                        } catch (Resources.NotFoundException rnfe) {
                            d = activity.getResources().getDrawable(R.drawable.e001);
                        }

                        int size = (int) (20 * activity.getResources().getDisplayMetrics().density + 0.5f);
                        d.setBounds(0, 0, size, size);
                        return d;
                    }
                }, null));
            }
            conversation_chat = AppHelper.unescapeSpecialCharsSafe(conversation_chat);

            recordHolder.callerInfo.setText(Html.fromHtml(conversation_chat, new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {

                    int id = R.drawable.e001;
                    try {
                        id = Integer.parseInt(source);
                    } catch (NumberFormatException e) {
                    }

                    Drawable d;
                    try {
                        d = activity.getResources().getDrawable(id);
                    } catch (Resources.NotFoundException rnfe) {
                        d = activity.getResources().getDrawable(R.drawable.e001);
                    }

                    int size = (int) (20 * activity.getResources().getDisplayMetrics().density + 0.5f);
                    d.setBounds(0, 0, size, size);
                    return d;
                }
            }, null));

            bindItemHolder(recordHolder, status);

            // A name needs at least 2 characters to use its first letter. A 1-character name gets
            // ".".
            if (CONTACT_NAME != null && CONTACT_NAME.length() > 1) {
                String firstLetter = "" + CONTACT_NAME.charAt(0);
                recordHolder.listImage.setImageDrawable(avatarGenerator.createBorderedRoundTextDrawable(firstLetter.toUpperCase()));
            } else {
                recordHolder.listImage.setImageDrawable(avatarGenerator.createBorderedRoundTextDrawable("."));
            }

            // pcount must not be null. A count of "0" hides the badge.
            if (pcount.equals("0")) {
                recordHolder.pendingCount.setVisibility(View.GONE);
            } else {
                recordHolder.pendingCount.setVisibility(View.VISIBLE);
            }

            recordHolder.pendingCount.setText(pcount);

            // Starts after the letter avatar is set. The letter avatar stays if the image does not
            // load, or the thumb is '0'.
            imageLoader.displayImage(conversation_image_url, recordHolder.listImage, displayOptions);


        }
    }

    static final int TYPE_HEADER = 2;
    static final int TYPE_ITEM = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.support_list_row, parent, false);
            return CallerViewHolder.create(itemView);
        }
        if (viewType == TYPE_HEADER) {
            View recyclerView = LayoutInflater.from(context).inflate(R.layout.layout_recycler_horizontal, parent, false);
            return DetailRowViewHolder.create(recyclerView);
        }

        // Only TYPE_ITEM and TYPE_HEADER are expected. Any other type is a programming error.
        throw new RuntimeException("There is no type that matches the type " + viewType + " + make sure your using types    correctly");
    }


    public int getCursorCount() {
        return (getCursor() == null) ? 0 : getCursor().getCount();
    }

    @Override
    public int getItemViewType(int position) {

        // Checked by the same literal id as SupportFragment.supportContactId. Both must change
        // together.
        if (position == 0 && ChatDatabase.hasConversationById("-123456789")) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    public void bindHorizontalHolder(DetailRowViewHolder horizontalHolder, Cursor cursor) {

        String[] projection = new String[]{"*"};

        Uri mUri = ProviderContract.UserColumns.CONTENT_URI;

        String[] args = new String[]{"1"};

        String mUser1Selection = "user_ismatch=?";

        // A new users cursor is queried each time the header is bound and handed to PymkAdapter.
        // Only user_ismatch = 1 rows are included.
        Cursor mUser1Cursor =
                activity.getContentResolver().query(
                        mUri,
                        projection,                       // The columns to return for each row
                        mUser1Selection,                       // Selection criteria
                        args,
                        null);

        int count = mUser1Cursor.getCount();

        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

        PymkAdapter horizontalAdapter = new PymkAdapter(activity, mUser1Cursor);

        horizontalHolder.recyclerView.setLayoutManager(horizontalLayoutManagaer);
        horizontalHolder.recyclerView.setAdapter(horizontalAdapter);

    }

    public void bindItemHolder(CallerViewHolder recordHolder, int status) {
        switch (status) {

        }
    }
}
