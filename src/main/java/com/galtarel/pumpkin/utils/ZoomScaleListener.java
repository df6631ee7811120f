package com.galtarel.pumpkin.utils;

import android.view.ScaleGestureDetector;

/**
 * @desc This class acts as a {@link ScaleGestureDetector.OnScaleGestureListener} for pinch-zooming
 */
public class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    ZoomableRelativeLayout layout;
    float previousSpan;

    // Focus or pivot co-ordinates for the zooming
    float focusX;
    float focusY;

    public ZoomScaleListener(ZoomableRelativeLayout layout) {
        this.layout = layout;
    }

    /**
     * Called every frame if there is relative change in the scaling of the active pointers
     *
     * @param detector the detector reporting the event
     * @return always true, so the span is measured from the last event
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The ratio of spans gives the change since the last event; a span going from 200 to 220
        // gives 1.1. The focus stays where the gesture began.
        layout.zoomBy(detector.getCurrentSpan() / previousSpan, focusX, focusY);
        previousSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // This baseline must be set before onScale divides by it.
        previousSpan = detector.getCurrentSpan();
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Once the fingers lift, the scale bounces back within the limits.
        layout.animateScaleToLimits();
    }
}
