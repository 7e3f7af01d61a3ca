package com.peldenex.wifox.wifox;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Makes a view inside the info window act as a button: pressed while a finger is down on it, and
 * confirmed by a release inside it. The info window is shown again after each change, since the
 * map only shows a picture of it.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View container;
    private final View button;
    private final Drawable normal;
    private final Drawable pressed;
    private Marker marker;
    private boolean isPressed = false;

    public OnInfoWindowElemTouchListener(View container, View button, Drawable normal, Drawable pressed) {
        this.container = container;
        this.button = button;
        this.normal = normal;
        this.pressed = pressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= container.getWidth()
                && event.getY() >= 0 && event.getY() <= container.getHeight();
        if (!inside) {
            endPress();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                button.setBackground(pressed);
                if (marker != null) marker.showInfoWindow();
                break;
            case MotionEvent.ACTION_UP:
                if (endPress()) onClickConfirmed(button, marker);
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
        }
        return true;
    }

    private boolean endPress() {
        if (!isPressed) return false;
        isPressed = false;
        button.setBackground(normal);
        if (marker != null) marker.showInfoWindow();
        return true;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
