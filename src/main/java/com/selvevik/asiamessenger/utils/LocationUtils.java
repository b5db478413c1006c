/*
 * Reads location state without requesting updates or permissions. getLastKnownLocation picks the
 * most recent cached fix across all enabled providers. promptEnableGps offers a dialog that opens
 * the system location settings when the GPS provider is off.
 */
package com.selvevik.asiamessenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.selvevik.asiamessenger.R;

/**
 * Device location helpers.
 */
public class LocationUtils {

    /**
     * The newest last-known fix of any location provider as [latitude, longitude]; [0, 0] when
     * there is none or location permission is missing.
     */
    public static double[] getLastKnownLocation(Context context) {
        // Returned unchanged when nothing is found, so [0, 0] stands for no fix.
        double[] latLng = new double[]{0d, 0d};
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return latLng;
        }
        Location best = null;
        // Only enabled providers are scanned, and recency alone decides which fix wins. A network
        // fix 1 minute old beats a GPS fix 10 minutes old, whatever their accuracy.
        for (String provider : lm.getProviders(true)) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        if (best != null) {
            latLng[0] = best.getLatitude();
            latLng[1] = best.getLongitude();
        }
        return latLng;
    }

    /**
     * When GPS is off, asks the user to turn it on in the location settings.
     */
    public static void promptEnableGps(final Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location on still gets the
        // prompt.
        if (lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_location)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is not told when the user returns from settings, so callers
                        // must check the GPS state again.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
