// Stand-in for Google Play services' map API, whose renderer cannot run here: it keeps the map's state in memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line or an area on the map: its points, and the map's list that holds it until remove(). */
abstract class Shape {
    private final List<? extends Shape> owner;
    private final List<LatLng> points;

    Shape(List<? extends Shape> owner, List<LatLng> points) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
    }
}
