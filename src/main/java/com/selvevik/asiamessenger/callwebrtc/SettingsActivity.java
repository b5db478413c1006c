/*
 * Shows the call media settings screen and keeps each preference's summary line in step with its
 * stored value. onCreate resolves the resource key names and attaches a SettingsFragment. onResume
 * fills every summary and starts listening for changes, and onPause stops listening, so updates
 * run only while the screen is visible. Each start-bitrate value field is enabled only while its
 * bitrate mode is not the default.
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;

import com.selvevik.asiamessenger.R;

/**
 * Settings activity for AppRTC.
 */
public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the preference views; every key used below must exist in its preference screen, since
     * findPreference results are used without a null check.
     */
    private SettingsFragment settingsFragment;
    private String resolutionKey;
    private String fpsKey;
    private String startVideoBitrateKey;
    private String startVideoBitrateValueKey;
    private String videoCodecKey;
    private String hwCodecKey;
    private String startAudioBitrateKey;
    private String startAudioBitrateValueKey;
    private String audioCodecKey;
    private String noAudioProcessingKey;
    /**
     * Names come from the same string resources CallService reads, so both refer to the same
     * stored values.
     */
    private String videoCallKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoCallKey = getString(R.string.pref_videocall_key);
        resolutionKey = getString(R.string.pref_resolution_key);
        fpsKey = getString(R.string.pref_fps_key);
        startVideoBitrateKey = getString(R.string.pref_startvideobitrate_key);
        startVideoBitrateValueKey = getString(R.string.pref_startvideobitratevalue_key);
        videoCodecKey = getString(R.string.pref_videocodec_key);
        hwCodecKey = getString(R.string.pref_hwcodec_key);
        startAudioBitrateKey = getString(R.string.pref_startaudiobitrate_key);
        startAudioBitrateValueKey = getString(R.string.pref_startaudiobitratevalue_key);
        audioCodecKey = getString(R.string.pref_audiocodec_key);
        noAudioProcessingKey = getString(R.string.pref_noaudioprocessing_key);
        settingsFragment = new SettingsFragment();
        // Replaces the whole content view with the fragment; the summaries are filled later, in
        // onResume.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set summary to be the user-description for the selected value
        SharedPreferences sharedPreferences = settingsFragment.getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Every preference shown gets its summary once here, because change events only report
        // later edits.
        updateBooleanSummary(sharedPreferences, videoCallKey);
        updateSummary(sharedPreferences, resolutionKey);
        updateSummary(sharedPreferences, fpsKey);
        updateSummary(sharedPreferences, startVideoBitrateKey);
        updateSummaryWithUnit(sharedPreferences, startVideoBitrateValueKey);
        updateVideoBitrateEnabled(sharedPreferences);
        updateSummary(sharedPreferences, videoCodecKey);
        updateBooleanSummary(sharedPreferences, hwCodecKey);

        updateSummary(sharedPreferences, startAudioBitrateKey);
        updateSummaryWithUnit(sharedPreferences, startAudioBitrateValueKey);
        updateAudioBitrateEnabled(sharedPreferences);
        updateSummary(sharedPreferences, audioCodecKey);

        updateBooleanSummary(sharedPreferences, noAudioProcessingKey);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences = settingsFragment.getPreferenceScreen().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // List, value and switch preferences each get their own summary format; keys not listed
        // here are ignored.
        if (key.equals(resolutionKey) || key.equals(fpsKey) || key.equals(startVideoBitrateKey)
                || key.equals(videoCodecKey) || key.equals(startAudioBitrateKey)
                || key.equals(audioCodecKey)) {
            updateSummary(sharedPreferences, key);
        } else if (key.equals(startVideoBitrateValueKey) || key.equals(startAudioBitrateValueKey)) {
            updateSummaryWithUnit(sharedPreferences, key);
        } else if (key.equals(videoCallKey) || key.equals(hwCodecKey) || key.equals(noAudioProcessingKey)) {
            updateBooleanSummary(sharedPreferences, key);
        }

        // Changing a bitrate mode also enables or disables its value field.
        if (key.equals(startVideoBitrateKey)) {
            updateVideoBitrateEnabled(sharedPreferences);
        }
        if (key.equals(startAudioBitrateKey)) {
            updateAudioBitrateEnabled(sharedPreferences);
        }
    }

    /**
     * Shows the stored string as is; a missing value shows as empty.
     */
    private void updateSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // Set summary to be the user-description for the selected value
        updatedPref.setSummary(sharedPreferences.getString(key, ""));
    }

    /**
     * Example: a stored 1700 is shown as "1700 kbps", and a missing value as " kbps".
     */
    private void updateSummaryWithUnit(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        // Set summary to be the user-description for the selected value
        updatedPref.setSummary(sharedPreferences.getString(key, "") + " kbps");
    }

    /**
     * A missing boolean reads as true, so an unset switch is shown as enabled.
     */
    private void updateBooleanSummary(SharedPreferences sharedPreferences, String key) {
        Preference updatedPref = settingsFragment.findPreference(key);
        updatedPref.setSummary(sharedPreferences.getBoolean(key, true)
                ? getString(R.string.pref_value_enabled)
                : getString(R.string.pref_value_disabled));
    }

    /**
     * The value field is editable only while the mode differs from its default, which matches
     * CallService ignoring the value otherwise.
     */
    private void updateVideoBitrateEnabled(SharedPreferences sharedPreferences) {
        Preference bitratePreferenceValue = settingsFragment.findPreference(startVideoBitrateValueKey);
        String bitrateTypeDefault = getString(R.string.pref_startvideobitrate_default);
        String bitrateType = sharedPreferences.getString(startVideoBitrateKey, bitrateTypeDefault);
        if (bitrateType.equals(bitrateTypeDefault)) {
            bitratePreferenceValue.setEnabled(false);
        } else {
            bitratePreferenceValue.setEnabled(true);
        }
    }

    /**
     * Applies the same rule to the audio start bitrate.
     */
    private void updateAudioBitrateEnabled(SharedPreferences sharedPreferences) {
        Preference bitratePreferenceValue = settingsFragment.findPreference(startAudioBitrateValueKey);
        String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
        String bitrateType = sharedPreferences.getString(startAudioBitrateKey, bitrateTypeDefault);
        if (bitrateType.equals(bitrateTypeDefault)) {
            bitratePreferenceValue.setEnabled(false);
        } else {
            bitratePreferenceValue.setEnabled(true);
        }
    }
}
