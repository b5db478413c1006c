/*
 * Builds the emoji keyboard's pages from EmojiUtil.emojiToDrawable. The constructor sorts all
 * codes and groups them by the high byte of their first character. Page 0 is not stored: it is
 * re-read from tbl_recent_emoji each time it is built or titled. Each page is a GridView backed by
 * EmojiGridAdapter, and its click listener maps the tapped index back to the code.
 */
package com.selvevik.asiamessenger.emojikeyboard;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvevik.asiamessenger.provider.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pages of the emoji keyboard: the recently used emoji first, then one page per SoftBank emoji
 * block (U+E0xx ... U+E5xx). A tap on an emoji calls the listener with its drawable and its code.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

    /**
     * Cap on the recent page; concatenated into the SQL as the LIMIT value.
     */
    private static final int RECENT_LIMIT = 40;

    private final Context context;
    private final EmojiUtil.EmoticonClickListener listener;
    /**
     * Grouped code pages, without the recent page, so pager position p maps to pages.get(p - 1).
     */
    private final List<List<String>> pages = new ArrayList<List<String>>();

    public EmoticonsPagerAdapter(Context context, EmojiUtil.EmoticonClickListener listener) {
        this.context = context;
        this.listener = listener;
        List<String> codes = new ArrayList<String>(EmojiUtil.emojiToDrawable.keySet());
        // Sorting keeps codes that share a high byte next to each other, so each block becomes
        // exactly one page instead of being split.
        Collections.sort(codes);
        List<String> page = null;
        char block = 0;
        for (String code : codes) {
            // A new page starts whenever the masked high byte changes, for example from a first
            // char of U+E04A (block 0xE000) to U+E101 (block 0xE100); page == null forces the
            // first page.
            if (page == null || (code.charAt(0) & 0xFF00) != block) {
                block = (char) (code.charAt(0) & 0xFF00);
                page = new ArrayList<String>();
                pages.add(page);
            }
            page.add(code);
        }
    }

    @Override
    public int getCount() {
        // The extra page is the recent page at position 0.
        return pages.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        List<String> page = position == 0 ? recentEmoji() : pages.get(position - 1);
        // When the recent list is empty, the tab borrows the first code of the first block as its
        // icon.
        String code = page.isEmpty() ? pages.get(0).get(0) : page.get(0);
        Drawable icon = context.getResources().getDrawable(EmojiUtil.emojiToDrawable.get(code));
        // Converts 24dp to pixels with rounding: at density 2.0 this is 48.5, which truncates to
        // 48.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
        icon.setBounds(0, 0, size, size);
        SpannableString title = new SpannableString(code);
        // The ImageSpan covers the whole code text, so the tab shows the icon in place of the
        // characters.
        title.setSpan(new ImageSpan(icon), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Final so the click listener reads the same list the grid was built from; the recent page
        // is therefore a snapshot taken when the page is instantiated.
        final List<String> codes = position == 0 ? recentEmoji() : pages.get(position - 1);
        GridView grid = new GridView(context);
        // Cell size of 40dp in pixels: at density 1.5 this is 60.5, giving 60. AUTO_FIT then fits
        // as many such columns as the width allows.
        int cell = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
        grid.setColumnWidth(cell);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new EmojiGridAdapter(codes, cell));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                String code = codes.get(index);
                listener.onEmoticonClicked(EmojiUtil.emojiToDrawable.get(code), code);
            }
        });
        container.addView(grid);
        // The page's key object is the grid itself, which is what destroyItem removes and
        // isViewFromObject compares.
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** The emoji codes used last, newest first. */
    private List<String> recentEmoji() {
        List<String> codes = new ArrayList<String>();
        // With no open database the recent page is just empty.
        if (ChatDatabase.database == null) {
            return codes;
        }
        Cursor cursor = ChatDatabase.database.rawQuery("SELECT emoji_unicode FROM tbl_recent_emoji"
                + " ORDER BY CAST(emoji_date AS INTEGER) DESC LIMIT " + RECENT_LIMIT, null);
        try {
            while (cursor.moveToNext()) {
                String code = cursor.getString(0);
                // Skips codes missing from the map, so getView and the click listener never look
                // up an unknown code.
                if (code != null && EmojiUtil.emojiToDrawable.containsKey(code)) {
                    codes.add(code);
                }
            }
        } finally {
            cursor.close();
        }
        return codes;
    }

    private class EmojiGridAdapter extends BaseAdapter {
        private final List<String> codes;
        private final int cell;

        EmojiGridAdapter(List<String> codes, int cell) {
            this.codes = codes;
            this.cell = cell;
        }

        @Override
        public int getCount() {
            return codes.size();
        }

        @Override
        public Object getItem(int position) {
            return codes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
                // Padding is an eighth of the cell on each side, for example 7px for a 60px cell.
                int padding = cell / 8;
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            imageView.setImageResource(EmojiUtil.emojiToDrawable.get(codes.get(position)));
            return imageView;
        }
    }
}
