/*
 * Location source for the map screen. Started and bound by MapsActivity (LocalBinder gives the
 * service itself). It keeps the last known location from the framework's LocationManager;
 * startLocationUpdates asks the enabled providers (GPS, network) for updates, passes every fix to
 * the OnLocationUpdateListener set through setLocationCallback and, when the first location becomes
 * known, sends the "location_connected" broadcast. Without the location permission nothing is
 * requested and the last location stays as it is.
 */
package com.selvevik.asiamessenger.connectivity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class MessengerService extends Service {

    /**
     * Sent only within this app's package, once per service instance, when the last location first
     * changes from null to a value.
     */
    public static final String ACTION_LOCATION_CONNECTED = "location_connected";

    /** Minimum time (ms) and distance (m) between updates. */
    static final long UPDATE_INTERVAL = 10000;
    static final float UPDATE_DISTANCE = 10;

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);
    }

    public class LocalBinder extends Binder {
        public MessengerService getService() {
            return MessengerService.this;
        }
    }

    /**
     * Every client gets this same binder, and through it the service object, so callers invoke its
     * methods directly in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager;
    private Location lastLocation;
    private OnLocationUpdateListener locationCallback;
    /**
     * Stops a second registration of the listener; it is set as soon as one provider accepts the
     * request.
     */
    private boolean updatesRunning = false;

    /**
     * Called on the main looper, because the updates are requested with Looper.getMainLooper().
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before the callback runs, so getLastLocation called from inside the callback
            // already returns this fix.
            setLastLocation(location);
            if (locationCallback != null) {
                locationCallback.onLocationUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp across enabled providers; example: a network
                // fix stamped 8000 replaces a GPS fix stamped 5000, and the first non-null fix
                // already sends the broadcast during onCreate.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    setLastLocation(location);
                }
            }
        } catch (SecurityException e) {
            Log.d("MessengerService", "no location permission yet");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it; it stays alive through its
        // binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removes the listener so the LocationManager stops delivering fixes to a destroyed
        // service.
        stopLocationUpdates();
        super.onDestroy();
    }

    void setLastLocation(Location location) {
        // The broadcast fires only when the value changes from null; later fixes replace it
        // without a broadcast.
        boolean first = lastLocation == null;
        lastLocation = location;
        if (first) {
            sendBroadcast(new Intent(ACTION_LOCATION_CONNECTED).setPackage(getPackageName()));
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public double getLatitude() {
        // Returns 0 before any fix, which cannot be told apart from a real zero coordinate; check
        // getLastLocation for null to tell the two apart.
        return lastLocation != null ? lastLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return lastLocation != null ? lastLocation.getLongitude() : 0;
    }

    public void setLocationCallback(OnLocationUpdateListener callback) {
        this.locationCallback = callback;
    }

    public void startLocationUpdates() {
        if (updatesRunning) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Both providers are requested when present and enabled, so the listener then gets
                // fixes from either of them.
                if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, locationListener, Looper.getMainLooper());
                    updatesRunning = true;
                    Location location = locationManager.getLastKnownLocation(provider);
                    // This only fills a missing location; an existing one is kept even when this
                    // fix is newer.
                    if (location != null && lastLocation == null) {
                        setLastLocation(location);
                    }
                }
            }
        } catch (SecurityException e) {
            // If the exception comes before any request succeeds, updatesRunning stays false and a
            // later call tries again.
            Log.d("MessengerService", "location permission refused");
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            // The manager is touched only if onCreate obtained it; the flag is cleared either way
            // so the next start requests updates again.
            locationManager.removeUpdates(locationListener);
        }
        updatesRunning = false;
    }
}
