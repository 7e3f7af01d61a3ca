// Stand-in for Google Maps' GoogleMap (the map renderer lives in Google Play services, absent here).
// It keeps its markers, camera and listeners, draws each marker's icon and the shown info window
// as a picture into the map view, and turns taps on that view into marker and info window clicks.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    // A shown info window's bottom edge stands this far above its marker's point (dp): the
    // default marker's height and the window frame's margin below its contents.
    private static final int INFO_WINDOW_OFFSET_DP = 39 + 20;
    private static final int TAP_RADIUS_DP = 24;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Integer, Bitmap> icons = new HashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker shownMarker;
    private View shownWindow;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        shownMarker = null;
        shownWindow = null;
        view.invalidate();
    }

    /**
     * Jumps to the new position at once, where Google Maps animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Only keeps the flag: nothing is drawn and no location permission is checked, where Google
     * Maps draws the location and throws without that permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /** Stand-in only: the markers now on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Asks the adapter for the marker's window, else its contents, and lays it out. */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        // When the adapter gives null for both, no window shows here, where Google Maps shows its
        // default window; contents views are also drawn without the default frame around them.
        shownMarker = window == null ? null : marker;
        shownWindow = window;
        if (window != null) {
            window.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        view.invalidate();
    }

    public Marker getShownInfoWindowMarker() {
        return shownMarker;
    }

    private RectF shownWindowBounds() {
        Point p = getProjection().toScreenLocation(shownMarker.getPosition());
        float bottom = p.y - dp(INFO_WINDOW_OFFSET_DP);
        float left = p.x - shownWindow.getWidth() / 2f;
        return new RectF(left, bottom - shownWindow.getHeight(), left + shownWindow.getWidth(), bottom);
    }

    private float dp(int dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }

    void draw(Canvas canvas) {
        for (Marker marker : markers) {
            Point p = getProjection().toScreenLocation(marker.getPosition());
            // A marker with the default icon (0) is not drawn at all, and icons are centred on the
            // point, where Google Maps anchors them at the bottom centre.
            Bitmap icon = marker.getIconResource() == 0 ? null : icons.computeIfAbsent(marker.getIconResource(),
                    id -> BitmapFactory.decodeResource(view.getResources(), id));
            if (icon != null) canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
        }
        if (shownWindow != null) {
            RectF bounds = shownWindowBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            shownWindow.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap on the map view at (x, y): the info window, else the nearest marker in reach. */
    void onTap(float x, float y) {
        if (shownWindow != null && shownWindowBounds().contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shownMarker);
            return;
        }
        Marker nearest = null;
        double best = dp(TAP_RADIUS_DP);
        for (Marker marker : markers) {
            Point p = getProjection().toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= best) {
                best = distance;
                nearest = marker;
            }
        }
        if (nearest == null) {
            shownMarker = null;
            shownWindow = null;
            view.invalidate();
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(nearest)) {
            // A click that is not consumed does not move the camera onto the marker here, unlike
            // Google Maps.
            nearest.showInfoWindow();
        }
    }
}
