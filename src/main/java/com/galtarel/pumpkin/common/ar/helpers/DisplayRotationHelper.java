package com.galtarel.pumpkin.common.ar.helpers;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.ar.core.Session;

/** Tells the ARCore session the display rotation and the view size whenever they change. */
public class DisplayRotationHelper implements DisplayManager.DisplayListener {
    private final DisplayManager displayManager;
    private final Display display;
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;

    public DisplayRotationHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    /** Starts listening for display changes; call from the activity's onResume. */
    public void onResume() {
        displayManager.registerDisplayListener(this, null);
    }

    /** Stops listening for display changes; call from the activity's onPause. */
    public void onPause() {
        displayManager.unregisterDisplayListener(this);
    }

    /** Records the new surface size; the session gets it on the next updateSessionIfNeeded. */
    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    /** Passes the rotation and size to the session if either changed since the last call. */
    public void updateSessionIfNeeded(Session session) {
        if (viewportChanged) {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        viewportChanged = true;
    }
}
