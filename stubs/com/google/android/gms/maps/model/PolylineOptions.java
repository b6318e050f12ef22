package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services maps: what a new line shows. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Unset, width and color are both 0, while the SDK defaults to width 10 and opaque black.
     */
    float width;
    int color;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
