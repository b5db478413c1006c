// Stand-in for Google Play services maps (not served here): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> shownIn;

    /** shownIn: the map's markers, which this one leaves on remove(). */
    public Marker(MarkerOptions options, List<Marker> shownIn) {
        this.options = options;
        this.shownIn = shownIn;
    }

    public void remove() {
        shownIn.remove(this);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
