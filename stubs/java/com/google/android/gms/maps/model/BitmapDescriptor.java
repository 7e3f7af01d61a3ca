// Stand-in for Google Maps' BitmapDescriptor: names the drawable that the map view draws for a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
