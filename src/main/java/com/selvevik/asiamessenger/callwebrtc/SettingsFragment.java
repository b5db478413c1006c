package com.selvevik.asiamessenger.callwebrtc;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.selvevik.asiamessenger.R;

/**
 * Call settings screen content: the preferences of R.xml.preferences.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
    }
}
