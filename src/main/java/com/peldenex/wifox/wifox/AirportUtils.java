/*
 * Finds the best-rated moderated access point near a location. getAirportsInRange keeps the
 * airports whose great-circle distance to the point is within range metres.
 * getHighestRatedAccessPoint then gathers the Config.ap_moderated entries belonging to those
 * airports and returns the one with the largest rating.
 */
package com.peldenex.wifox.wifox;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AirportUtils {

    public Map<String, Object> getAirportsInRange(List<Map<String, Object>> airports, LatLng end, double range) {

        // A null airport list gives null, the same result as finding no access point.
        if(airports == null)
            return null;

        List<Map<String, Object>> airportsInRange = new ArrayList<Map<String, Object>>();

        for (Map<String, Object> airport : airports) {

            // lat and lng are parsed from their string form for each airport; a missing key
            // throws.
            double lat = Double.parseDouble(airport.get("lat").toString());
            double lng = Double.parseDouble(airport.get("lng").toString());

            LatLng start = new LatLng(lat, lng);

            double distance = distanceBetween(end, start);

            if (distance <= range)
                airportsInRange.add(airport);
        }

        return getHighestRatedAccessPoint(airportsInRange);
    }

    public static Map<String, Object> getHighestRatedAccessPoint(List<Map<String, Object>> airports) {

        List<Map<String,Object>> aps = new ArrayList<Map<String,Object>>();

        for(Map<String, Object> airport : airports) {

            for(Map<String, Object> ap : Config.ap_moderated) {

                // Matching uses equals, so id and airport_id must have the same type as well as
                // the same value.
                if(airport.get("id").equals(ap.get("airport_id"))) {

                    aps.add(ap);
                }
            }
        }

        // Starting below every real rating lets the first entry always win. A later entry replaces
        // it only with a strictly higher rating, so ties keep the earlier one. With no matching
        // entries, the result is null.
        double highestRating = -Double.MAX_VALUE;
        Map<String, Object> bestAP = null;

        for(Map<String, Object> ap : aps) {

            double rating =  Double.parseDouble(ap.get("rating").toString());

            if(rating > highestRating) {

                highestRating = rating;
                bestAP = ap;
            }
        }

        return bestAP;
    }

    /**
     * Applies the haversine formula on a sphere of radius 6371000 m and returns metres. For
     * example, two points one degree of latitude apart give about 111195 m.
     */
    private double distanceBetween(LatLng start, LatLng end) {

        double earthRadius = 6371000.0D;

        double startLat = Math.toRadians(start.latitude);
        double startLng = Math.toRadians(start.longitude);
        double endLat = Math.toRadians(end.latitude);
        double endLng = Math.toRadians(end.longitude);

        double distanceLng = endLng - startLng;
        double distanceLat = endLat - startLat;

        double a = Math.pow(Math.sin(distanceLat / 2.0D), 2.0D) +
                Math.cos(startLat) *
                        Math.cos(endLat) *
                        Math.pow(Math.sin(distanceLng / 2.0D), 2.0D);
        double c = 2.0D * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
        double distance = earthRadius * c;

        return distance;
    }
}
