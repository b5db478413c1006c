/*
 * Feeds a Spinner with IdNamePair items shown by name. The closed view and the dropdown rows use
 * separate layouts tagged "NON_DROPDOWN" and "DROPDOWN". A recycled view from the other layout is
 * inflated again instead of reused. In the dropdown the row at selectedPosition is drawn in a
 * different color from the rest. Items are added with addItems and removed with clear.
 */
package com.selvevik.asiamessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.IdNamePair;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

    /**
     * Starts empty and is never replaced, so clear and addItems always work on the same list.
     */
    private List<IdNamePair> items = new ArrayList<>();
    LayoutInflater mInflater;
    /**
     * Defaults to 0, so the first item has the selected color until setSelectedPosition is called.
     */
    int selectedPosition;

    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are cleared or re-added.
        return position;
    }

    public void clear() {

        items.clear();
    }

    public void addItems(List<IdNamePair> items) {
        this.items.addAll(items);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    public IdNamePair getModel(int position) {
        return items.get(position);
    }


    @Override
    public View getDropDownView(final int position, View view, ViewGroup parent) {
        // A recycled view is reused only if its tag is "DROPDOWN"; a closed-view row passed in
        // here is inflated again.
        if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
            mInflater = LayoutInflater.from(ApplicationContext.getContext());
            view = mInflater.inflate(R.layout.spinner_item_dropdown,
                    parent, false);
            view.setTag("DROPDOWN");
        }
        TextView textView = (TextView) view.findViewById(R.id.item_text);
        // Only the dropdown marks the selected row; the closed view below always uses dark_grey.
        if (position == selectedPosition) {
            textView.setTextColor(ApplicationContext.getContext().getResources().getColor(R.color.grey));
        } else
            textView.setTextColor(ApplicationContext.getContext().getResources().getColor(R.color.grey_spinner));
        textView.setText(getLabel(position));
        return view;
    }


    /**
     * Affects only dropdown rows bound after this call.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Mirrors the dropdown check: only views tagged "NON_DROPDOWN" are reused here.
        if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
            mInflater = LayoutInflater.from(ApplicationContext.getContext());
            view = mInflater.inflate(R.layout.spinner_item,
                    parent, false);
            view.setTag("NON_DROPDOWN");
        }
        TextView textView = (TextView) view.findViewById(R.id.item_text);
        textView.setText(getLabel(position));
        textView.setTextColor(ApplicationContext.getContext().getResources().getColor(R.color.dark_grey));
        return view;
    }

    /**
     * Positions outside the list give an empty label, for example -1 or a position past the end
     * after clear.
     */
    private String getLabel(int position) {
        return (position >= 0 && position < items.size()) ? items.get(position).name : "";
    }


}
