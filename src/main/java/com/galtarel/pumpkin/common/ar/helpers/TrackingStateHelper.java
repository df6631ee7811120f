package com.galtarel.pumpkin.common.ar.helpers;

import android.app.Activity;
import android.view.WindowManager;

import com.google.ar.core.TrackingState;

/** Keeps the screen on while the camera is tracking. */
public class TrackingStateHelper {
    private final Activity activity;
    private TrackingState previousTrackingState;

    public TrackingStateHelper(Activity activity) {
        this.activity = activity;
    }

    /** Called on the GL thread every frame; changes the window flags on the UI thread. */
    public void updateTrackingState(TrackingState trackingState) {
        if (trackingState == previousTrackingState) {
            return;
        }
        previousTrackingState = trackingState;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (trackingState == TrackingState.TRACKING) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
}
