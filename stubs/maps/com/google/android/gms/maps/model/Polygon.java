// Stand-in for Google Play services' map API, whose renderer cannot run here: it keeps the map's state in memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends Shape {
    public Polygon(List<Polygon> owner, List<LatLng> points) {
        super(owner, points);
    }
}
