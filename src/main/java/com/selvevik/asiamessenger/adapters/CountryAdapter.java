/*
 * Shows a searchable list of countries, one row per NamedEntry with its name, its value and a
 * dialling prefix derived from the entry's extra info, read as a region code. The constructor
 * keeps two lists: the live list handed to ArrayAdapter, which rows are drawn from, and a private
 * copy holding every entry. The filter from getFilter always searches the full copy and then
 * rewrites the live list in place, so a later, broader search can bring back entries that a
 * narrower one removed.
 */
package com.selvevik.asiamessenger.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.model.NamedEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class CountryAdapter extends ArrayAdapter<NamedEntry> {

    /**
     * The same list object given to the superclass, so clearing and refilling it here changes what
     * the adapter counts and draws.
     */
    private final List<NamedEntry> countries;
    private final Activity activity;
    /**
     * Snapshot of every entry taken at construction; filtering only reads this list and never
     * changes it.
     */
    private List<NamedEntry> allCountries;

    public CountryAdapter(Activity activity, List<NamedEntry> cntrs) {
        super(activity, R.layout.countries_row, cntrs);
        // copy all the countries into a backup list
        this.allCountries = new ArrayList<NamedEntry>(cntrs);
        this.countries = cntrs;
        this.activity = activity;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The three text views are inflated and looked up only when no recycled row is offered;
        // the holder stored as the tag lets later calls skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.countries_row, null);
            CountryViewHolder viewHolder = new CountryViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.countryName);
            viewHolder.regionView = (TextView) rowView.findViewById(R.id.countryRegion);
            viewHolder.isoView = (TextView) rowView.findViewById(R.id.countryISO);
            rowView.setTag(viewHolder);
        }
        CountryViewHolder holder = (CountryViewHolder) rowView.getTag();
        holder.nameView.setText(countries.get(position).getName());
        holder.regionView.setText(countries.get(position).getValue());

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The extra info is used as a region code, so an entry whose extra info is GB gives 44,
        // shown as +44; libphonenumber returns 0 for a region it does not know, which shows as +0.
        int countryCode = phoneUtil.getCountryCodeForRegion(countries.get(position).getExtraInfo());

        holder.isoView.setText("+" + countryCode);
        return rowView;
    }

    private class CountryViewHolder {
        TextView nameView;
        TextView regionView;
        TextView isoView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<NamedEntry> tempList = new ArrayList<NamedEntry>();
                if (constraint != null && constraint.length() != 0) {
                    for (int i = 0; i < allCountries.size(); i++) {
                        // Case-insensitive substring test: the quoted constraint is wrapped in
                        // ^.*( ).*$, so typing ind matches India and Indonesia, and characters
                        // such as ( or + in the query are taken literally.
                        if (allCountries.get(i).getName().toLowerCase()
                                .matches("^.*(" + Pattern.quote(constraint.toString().toLowerCase()) + ").*$")) {
                            tempList.add(allCountries.get(i));
                        }
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = allCountries.size();
                    filterResults.values = allCountries;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches clear the live list first; when nothing matches, it stays empty
                // and the list shows no rows.
                if (results.count > 0) {
                    ArrayList<NamedEntry> filterList = (ArrayList<NamedEntry>) results.values;
                    countries.clear();

                    for (int i = 0; i < filterList.size(); i++) {
                        countries.add(filterList.get(i));
                    }

                    notifyDataSetChanged();
                } else {
                    countries.clear();
                    notifyDataSetChanged();
                }
            }
        };
    }
}
