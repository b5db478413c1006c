/*
 * Shows contacts in a RecyclerView, each with a letter avatar, name, number and an optional state
 * line, and narrows the rows with a Filter on the name. Two lists are kept. allContacts is the
 * full list from the constructor. displayedContacts starts as that same list and is replaced by
 * each filter result. Binding and counting read only displayedContacts, and filtering always
 * starts from the full list.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.UserModel;
import com.selvevik.asiamessenger.utils.TextDrawableFactory;
import com.selvevik.asiamessenger.viewholder.ContactViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private List<UserModel> displayedContacts = null;
    private List<UserModel> allContacts;
    private TextDrawableFactory letterDrawables;
    /**
     * One filter instance per adapter, returned by every getFilter call.
     */
    private ContactFilter contactFilter = new ContactFilter();

    ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    Context context;

    public ContactsAdapter(Activity activity, List<UserModel> contacts) {
        allContacts = contacts;
        displayedContacts = contacts;
        letterDrawables = new TextDrawableFactory(activity);
        imageLoader = ApplicationContext.appHelper.getImageLoader();
        // Every avatar in this adapter is drawn rounded with radius 150 and cached both in memory
        // and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(150))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();

        this.context = activity;

    }

    @Override
    public int getItemCount() {
        return this.getContactCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        ContactViewHolder holder = (ContactViewHolder) viewHolder;
        holder.nameText.setText(displayedContacts.get(i).getName());
        holder.infoText.setText(displayedContacts.get(i).getMsisdn());

        // Only names longer than one character get their first letter, uppercased, so "anna" gives
        // "A". A null or one-character name gets ".".
        if (displayedContacts.get(i).getName() != null && displayedContacts.get(i).getName().length() > 1) {
            String letter = ("" + displayedContacts.get(i).getName().charAt(0)).toUpperCase();
            Drawable drawable = letterDrawables.createRoundTextDrawable(letter);
            holder.avatarImage.setImageDrawable(drawable);
        } else {
            Drawable drawable = letterDrawables.createRoundTextDrawable(".");
            holder.avatarImage.setImageDrawable(drawable);
        }

        // This field is shown in the state text only when present; otherwise the recycled row's
        // text is cleared.
        if (displayedContacts.get(i).getDateOfBirth() != null)
            holder.stateText.setText(displayedContacts.get(i).getDateOfBirth());
        else
            holder.stateText.setText("");

        // Requested after the letter drawable is set, with the contact's image URI and the rounded
        // options above.
        imageLoader.displayImage(displayedContacts.get(i).getImage(), holder.avatarImage, imageOptions);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return ContactViewHolder.create(
                inflater.inflate(R.layout.list_row_contacts, parent, false)
        );
    }

    public int getContactCount() {
        return (displayedContacts == null) ? 0 : displayedContacts.size();
    }

    @Override
    public Filter getFilter() {
        return contactFilter;
    }

    /**
     * Returns the list the rows are bound from, so its positions line up with adapter positions
     * after filtering.
     */
    public List<UserModel> getVisibleContacts() {
        return displayedContacts;
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterText) {
            // Matching ignores case; an empty filter matches every name. A contact with a null
            // name does not match.
            String filterString = filterText.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // Reads allContacts and never displayedContacts, so each query is matched against the
            // full list. Typing "ann" and then going back to "an" brings back the wider set of
            // matches.
            final List<UserModel> list = allContacts;

            int count = list.size();
            final ArrayList<UserModel> newList = new ArrayList<UserModel>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                if (filterableString != null && filterableString.toLowerCase().contains(filterString)) {
                    newList.add(list.get(i));
                }
            }

            results.values = newList;
            results.count = newList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Filter calls this on the main thread. Swapping the list reference and then calling
            // notifyDataSetChanged redraws every row from the new list.
            displayedContacts = (ArrayList<UserModel>) results.values;
            notifyDataSetChanged();
        }
    }

}
