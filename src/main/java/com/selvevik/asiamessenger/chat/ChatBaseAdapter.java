/*
 * Backs a sticky-header chat list in which each ChatRow builds its own view, sharing one inflater,
 * one ImageLoader and the selection map. Each row's date string is split on "%%", and the part
 * before it groups rows into sections, header ids and header titles. Section positions and titles
 * are computed only in the constructor, so later changes to the list do not move them. Selection
 * is keyed by a caller-supplied string, and separate counters track how many text, location and
 * other rows are selected.
 */
package com.selvevik.asiamessenger.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.selvevik.asiamessenger.chat.utils.ImageLoader;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatBaseAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private List<ChatRow> items;
    private LayoutInflater mInflater;
    private int[] sectionPositions;
    private String[] sectionTitles;
    ImageLoader itemCache;
    private HashMap<String, Integer> selectedKeys;
    private int textCount = 0;
    private int otherCount = 0;
    private int locationCount = 0;

    @Override
    public Object getItem(int position) {
        return getChatItem(position);
    }

    /**
     * Positions must be computed before titles, because computeSectionTitles reads
     * sectionPositions to find each section's first row.
     */
    public ChatBaseAdapter(Activity owner, List<ChatRow> data) {
        this.items = data;
        this.mInflater = LayoutInflater.from(owner);
        this.sectionPositions = this.computeSectionPositions();
        this.sectionTitles = this.computeSectionTitles();
        this.itemCache = new ImageLoader();
        this.selectedKeys = new HashMap<String, Integer>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row renders itself, and receives selectedKeys so it can show whether it is selected;
        // the current map is passed on every call, so a map replaced by clearSelection is picked
        // up on the next redraw.
        return items.get(position).getView(mInflater, convertView, position, itemCache, selectedKeys);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // HeaderHolder is stored as the view tag so that recycled header views skip the
        // findViewById lookup.
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = mInflater.inflate(R.layout.header_chat_list, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // header text is the date part, with a standalone number replaced by its month name
        String headerText = "";
        if (items.size() > 0) {
            String[] splitValue = items.get(position).getDate().split("%%");
            // Matches a one- or two-digit number with whitespace on both sides; group(0) includes
            // those spaces, which is why it is trimmed before parsing.
            Pattern p = Pattern.compile("\\s([0-9]|[0-9][0-9])\\s");
            Matcher m = p.matcher(splitValue[0]);
            if (m.find()) {
                // Every match in the string is replaced with the month name of the first match
                // only, and the number is used directly as an index into the zero-based month
                // array.
                splitValue[0] = splitValue[0].replaceAll("\\s([0-9]|[0-9][0-9])\\s", " " + getMonthName(Integer.parseInt(m.group(0).trim())) + " ");
            }
            headerText = splitValue[0];
        }
        holder.titleView.setText(headerText);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Equals the 17 RowType constants, since each row's view type is a RowType ordinal from 0
        // to 16.
        return 17;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ChatRow getChatItem(int position) {
        return items.get(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped to the ends; with three sections, a request for 5
        // returns the start of section 2.
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }

        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section starting after the position and returns the one before it; with
        // positions {0,4,9}, position 6 stops at i=2 and returns 1. Positions past the last start
        // fall through to the last section.
        for (int i = 0; i < sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    public String getMonthName(int monthNum) {
        // Uses the default locale, and getMonths is zero-based, so index 0 is the first month.
        DateFormatSymbols dfs = new DateFormatSymbols();
        return dfs.getMonths()[monthNum];
    }

    @Override
    public long getHeaderId(int position) {
        if (items.size() > 0 && position < items.size()) {
            // Rows with the same date part get the same id and therefore share one header. After
            // spaces are removed, the date part must parse as a long, so "12 3 45" becomes 12345.
            // Positions outside the list get 0.
            return Long.parseLong(items.get(position).getDate().split("%%")[0].replace(" ", "").trim());
        } else {
            return 0;
        }
    }

    class HeaderHolder {
        TextView titleView;
    }

    public enum FileStatus {
        NOT_FILE,
        FILE_PLAYING,
        FILE_PAUSED,
        FILE_PENDING,
        FILE_IN_PROGRESS,
        FILE_COMPLETED,
        FILE_STARTING,;
        public static FileStatus fromString(String enumName) {
            try {
                // valueOf throws for unknown names and for null; both cases are caught and mapped
                // to NOT_FILE.
                return valueOf(enumName);
            } catch (Exception e) {
                return NOT_FILE;
            }
        }
    }

    /**
     * Ordinals serve as adapter view types, so reordering constants changes which layout each
     * stored type maps to.
     */
    public enum RowType {
        LEFT_CHAT_TEXT,
        RIGHT_CHAT_TEXT,
        LEFT_CHAT_IMAGE,
        RIGHT_CHAT_IMAGE,
        LEFT_CHAT_FILE,
        RIGHT_CHAT_FILE,
        LEFT_CHAT_RECORD,
        RIGHT_CHAT_RECORD,
        LEFT_CHAT_LOCATION, // 8,
        RIGHT_CHAT_LOCATION, // 9,
        LEFT_CHAT_AUDIO, // 10,
        RIGHT_CHAT_AUDIO, // 11,
        LEFT_CHAT_VIDEO, // 12,
        RIGHT_CHAT_VIDEO, // 13,
        LEFT_CHAT_DOCUMENT,  // 14,
        RIGHT_CHAT_DOCUMENT, // 15
        INFO_TEXT_ROW;       // 16;

        public static RowType fromString(String enumName) {
            try {
                // Any name that valueOf rejects falls back to LEFT_CHAT_TEXT.
                return valueOf(enumName);
            } catch (Exception e) {
                return LEFT_CHAT_TEXT;
            }
        }
    }

    /**
     * Records the start index of each run of consecutive rows sharing a date part. Each row is
     * compared only with the current section's date, so a date that reappears later opens a new
     * section: date parts A,A,B,B,A give {0,2,4}.
     */
    private int[] computeSectionPositions() {
        if (items.size() > 0) {
            ArrayList<Integer> tmpList = new ArrayList<>();
            String currentSectionDate = items.get(0).getDate();
            String[] split2 = currentSectionDate.split("%%");
            tmpList.add(0);
            for (int i = 1; i < items.size(); i++) {
                String tmpDate = items.get(i).getDate();
                String[] tmpsplit = tmpDate.split("%%");
                if (!tmpsplit[0].equals(split2[0])) {
                    currentSectionDate = tmpsplit[0];
                    // split2[0] holds the current section's date part for the next comparisons.
                    split2[0] = currentSectionDate;
                    tmpList.add(i);
                }
            }
            int[] result2 = new int[tmpList.size()];
            for (int i = 0; i < tmpList.size(); i++) {
                result2[i] = tmpList.get(i);
            }
            return result2;
        } else {
            return new int[0];
        }
    }

    /**
     * Builds a title array parallel to sectionPositions, where each title is the date part of that
     * section's first row.
     */
    private String[] computeSectionTitles() {
        String[] sectionTitles = new String[sectionPositions.length];
        for (int i = 0; i < sectionPositions.length; i++) {
            String currentSectionPosition = items.get(sectionPositions[i]).getDate();
            String[] split = currentSectionPosition.split("%%");
            sectionTitles[i] = split[0];

        }

        return sectionTitles;
    }

    public void toggleSelectable(int position, String key) {
        // Info rows cannot be selected; every other row type goes through toggleSelection.
        if (items.get(position).getViewType() != RowType.INFO_TEXT_ROW.ordinal()) {
            toggleSelection(position, key);
        }
    }


    public void clearSelection() {
        // A fresh map replaces the old one, so a map obtained earlier from getSelectedKeys keeps
        // the old selection.
        this.selectedKeys = new HashMap<String, Integer>();
        this.textCount = 0;
        this.otherCount = 0;
        this.locationCount = 0;
        this.notifyDataSetChanged();
    }

    public void toggleSelection(int position, String key) {
        // Selection is keyed by the string, while the stored value is the position. Deselecting
        // decrements the counter for the row type at the given position, so the counters stay
        // consistent only if a key is toggled off with a position of the same category it was
        // toggled on with.
        if ((selectedKeys.get(key)) == null) {
            selectedKeys.put(key, position);
            if (items.get(position).getViewType() == RowType.LEFT_CHAT_TEXT.ordinal() || items.get(position).getViewType() == RowType.RIGHT_CHAT_TEXT.ordinal()) {
                textCount++;
            } else if (items.get(position).getViewType() == RowType.LEFT_CHAT_LOCATION.ordinal() || items.get(position).getViewType() == RowType.RIGHT_CHAT_LOCATION.ordinal()) {
                locationCount++;
            } else {
                otherCount++;
            }
        } else {
            selectedKeys.remove(key);
            if (items.get(position).getViewType() == RowType.LEFT_CHAT_TEXT.ordinal() || items.get(position).getViewType() == RowType.RIGHT_CHAT_TEXT.ordinal()) {
                textCount--;
            } else if (items.get(position).getViewType() == RowType.LEFT_CHAT_LOCATION.ordinal() || items.get(position).getViewType() == RowType.RIGHT_CHAT_LOCATION.ordinal()) {
                locationCount--;
            } else {
                otherCount--;
            }
        }
        // Redraws the rows so they reflect the changed selection.
        this.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // Counts selected keys regardless of row category; the three category counters are kept
        // separately.
        return selectedKeys.size();
    }

    public HashMap<String, Integer> getSelectedKeys() {
        // Returns the live map rather than a copy, so changes made by the caller alter the
        // adapter's selection.
        return selectedKeys;
    }

    public int getTextCount() {
        return textCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public int getLocationCount() {
        return locationCount;
    }

}
