/*
 * Shows a filterable list of countries and returns the tapped one to the caller. The list is built
 * from EnterNumberActivity's parallel arrays of names, initials and calling codes, with a flag
 * drawable looked up for each name. The list, adapter and flag ids are static, and buildCountries
 * relies on onCreate having filled flagResIds and created countries first. Text typed in the
 * filter field goes straight to the adapter's filter.
 */
package com.selvevik.asiamessenger.registration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.adapters.CountryAdapter;
import com.selvevik.asiamessenger.model.NamedEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country picker; returns the chosen country's name, ISO code and flag
 */
@SuppressLint("DefaultLocale")
public class CountriesActivity extends AppCompatActivity {

    static CountryAdapter countryAdapter;
    ListView countriesList;
    static List<NamedEntry> countries;
    /**
     * Flag drawable ids, indexed like EnterNumberActivity.countryNames. The array has room for 232
     * entries, so the country arrays must not be longer than that.
     */
    static int[] flagResIds;
    TextWatcher filterWatcher;
    AppCompatEditText filterInput;
    /**
     * Value of the "old_new" extra, 0 by default. It is echoed back in the result so the caller
     * can tell which request this answers.
     */
    int requestMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_countries);

        Intent intent = getIntent();
        requestMode = intent.getIntExtra("old_new", 0);

        countriesList = (ListView) findViewById(R.id.countriesListView);

        flagResIds = new int[232];
        String resName;
        for (int i = 0; i < EnterNumberActivity.countryCallingCodes.length; i++) {
            // The drawable name is the lower-cased country name with spaces replaced by
            // underscores, so "Sri Lanka" becomes "sri_lanka". getIdentifier returns 0 when no
            // such drawable exists.
            resName = EnterNumberActivity.countryNames[i].toLowerCase(Locale.ROOT);
            if(resName.contains(" ")){
                resName = resName.replace(" ","_");
            }
            flagResIds[i] = getResources().getIdentifier(resName , "drawable", getPackageName());
        }

        countries = new ArrayList<>();
        buildCountries();

        countryAdapter = new CountryAdapter(CountriesActivity.this, countries);
        countriesList.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();

        countriesList.setTextFilterEnabled(true);

        filterWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                countryAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        filterInput = (AppCompatEditText) findViewById(R.id.filter);
        filterInput.addTextChangedListener(filterWatcher);

        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                NamedEntry entry = countries.get(position);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("country_name", entry.getName());
                // The ISO code is the entry's extra info, which is the initials passed in
                // buildCountries, upper-cased.
                returnIntent.putExtra("country_iso", entry.getExtraInfo().toUpperCase(Locale.ROOT));
                returnIntent.putExtra("country_flag",entry.getFlag());
                returnIntent.putExtra("old_new", requestMode);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the watcher that onCreate added to the filter field.
        filterInput.removeTextChangedListener(filterWatcher);
        countryAdapter = null;
    }

    /**
     * Builds one NamedEntry per index i, taking the same index from each array. An entry the list
     * already contains, by NamedEntry's equality, is skipped.
     */
    public static void buildCountries() {
        for (int i = 0; i < EnterNumberActivity.countryNames.length; i++) {
            String name = EnterNumberActivity.countryNames[i];
            String initials = EnterNumberActivity.countryInitials[i];
            String callingCode = EnterNumberActivity.countryCallingCodes[i];
            int flag = flagResIds[i];

            NamedEntry myObj = new NamedEntry(name, callingCode, flag, initials);
            if (!countries.contains(myObj)) {
                countries.add(myObj);
            }
        }
    }

}
