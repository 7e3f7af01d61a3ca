// Stand-in for Google Maps' Projection: a plain Mercator about the camera's target at its zoom,
// 256 pixels of the map view for the whole world at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = mercatorX(location) - mercatorX(camera.target);
        double y = mercatorY(location) - mercatorY(camera.target);
        return new Point((int) Math.round(width / 2.0 + x * world), (int) Math.round(height / 2.0 + y * world));
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
