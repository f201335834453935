// Stand-in for Google Play services' map API, whose renderer cannot run here: it keeps the map's state in memory.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator: the world is 256 * 2^zoom pixels wide, the camera target lies at the view's centre. */
public class Projection {
    private final double worldSize, centerX, centerY;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        worldSize = 256 * Math.pow(2, zoom);
        centerX = (target.longitude + 180) / 360 * worldSize;
        double sin = Math.sin(Math.toRadians(target.latitude));
        centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
