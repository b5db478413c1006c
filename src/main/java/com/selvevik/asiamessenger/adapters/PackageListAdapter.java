/*
 * Shows subscription packages as radio rows where only one can be checked. Each row's checked
 * state comes from its Package model. A tap clears every model through uncheckAll, marks the
 * tapped package and stores its id in selectedId for the caller to read. A list that is null
 * counts as empty.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.Package;
import com.selvevik.asiamessenger.viewholder.RadioViewHolder;

import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * The package id of the last tapped row; it stays 0 until a row is tapped.
     */
    public int selectedId = 0;

    private Activity activity;
    private List<Package> items;
    /**
     * Holds the holder from the most recent onBindViewHolder call.
     */
    RadioViewHolder holder;

    public PackageListAdapter(Activity activity, List<Package> items) {
        this.activity = activity;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return getDataSize();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.holder = (RadioViewHolder) holder;
        // The label is the description and the price on separate lines.
        this.holder.radioButton.setText(items.get(position).getDescription() + " \n" + items.get(position).getPrice());
        this.holder.radioButton.setChecked(items.get(position).isChecked());
        this.holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uncheckAll();
                PackageListAdapter.this.holder.radioButton.setChecked(true);
                items.get(position).setChecked(true);
                selectedId = items.get(position).getPackageId();
            }
        });

    }

    /**
     * Clears every model's flag, then asks for all rows to be rebound so each radio button shows
     * its model's state again.
     */
    public void uncheckAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(false);
        }
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return RadioViewHolder
                .create(LayoutInflater.from(parent.getContext()).inflate(R.layout.package_row, parent, false), activity);


    }

    /**
     * Lets getItemCount report 0 instead of failing when no list was given.
     */
    public int getDataSize() {
        return items == null ? 0 : items.size();
    }
}
