package com.galtarel.pumpkin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * @desc Relative layout whose children can be zoomed around a pivot point
 */

public class ZoomableRelativeLayout extends RelativeLayout {

    public ZoomableRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /* Zooming controls */

    // Scale and pivot values for the zoom controls
    float mScaleFactor = 1.0f;
    float mPivotX;
    float mPivotY;

    // Flag for intercepting touch events so that they don't reach the child views
    boolean canInterceptTouchEvents = false;

    // Limits the layout bounces back to after zooming
    float minScaleFactor = 1.0f;
    float maxScaleFactor = 20.0f;

    /**
     * Sets the zoom scale and pivot and redraws the layout
     *
     * @param scale  new zoom scale
     * @param pivotX x-coordinate of the new pivot
     * @param pivotY y-coordinate of the new pivot
     */
    public void setScaleAndPivot(float scale, float pivotX, float pivotY) {
        mScaleFactor = scale;
        mPivotX = pivotX;
        mPivotY = pivotY;
        invalidate();
    }

    /**
     * Changes the current zoom value
     *
     * @param scaleChangeFactor factor the current scale is multiplied by
     * @param focusX            x-coordinate of the zoom focus
     * @param focusY            y-coordinate of the zoom focus
     */
    public void zoomBy(float scaleChangeFactor, float focusX, float focusY) {
        // Multiplies rather than sets, so repeated calls compound: 1.1 twice gives 1.21. The
        // result is not clamped here; animateScaleToLimits brings it back later.
        mScaleFactor *= scaleChangeFactor;

        // Zooming in - the pivot point (focus) is kept fixed
        if (scaleChangeFactor >= 1) {
            // Moves the pivot toward the focus by (1 - 1/factor) of the distance. For example,
            // pivot 0, focus 100 and factor 2 move the pivot to 50.
            mPivotX += ((focusX - mPivotX) * (1 - (1 / scaleChangeFactor)));
            mPivotY += ((focusY - mPivotY) * (1 - (1 / scaleChangeFactor)));
        } else {
            // Zooming out - the pivot point is brought towards the center of the layout
            float centerX = this.getWidth() / 2;
            float centerY = this.getHeight() / 2;
            // Moves the pivot toward the center by (1 - factor) of the distance. A factor of 0.9
            // covers 10% of the gap per call.
            mPivotX += ((centerX - mPivotX) * (1 - (scaleChangeFactor)));
            mPivotY += ((centerY - mPivotY) * (1 - (scaleChangeFactor)));
        }
        invalidate();
    }

    /**
     * Draws the children scaled around the current pivot
     *
     * @param canvas canvas the layout is drawn on
     */
    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        // Save and restore keep the scale from affecting anything drawn after the children. Only
        // drawing is scaled; children still get touches at their unscaled positions.
        canvas.save();
        canvas.scale(mScaleFactor, mScaleFactor, mPivotX, mPivotY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Animate the layout to bounce back within the scaling limits
     */
    public void animateScaleToLimits() {

        // Performing animateScaleToLimits on the layout when the scaleFactor is within the limits does nothing

        // When below minScale
        if (mScaleFactor < minScaleFactor) {

            // The start scale is captured because setScaleAndPivot changes mScaleFactor on every
            // frame. Interpolating from the live value would not reach the limit linearly.
            final float startScale = mScaleFactor;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    setScaleAndPivot(startScale + ((minScaleFactor - startScale) * interpolatedTime), mPivotX, mPivotY);
                }
            };
            // Takes 300 ms. The two branches cannot both run while minScaleFactor is no greater
            // than maxScaleFactor.
            a.setDuration(300);
            startAnimation(a);
        }

        // When above maxScale
        if (mScaleFactor > maxScaleFactor) {
            final float startScale = mScaleFactor;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    setScaleAndPivot(startScale + ((maxScaleFactor - startScale) * interpolatedTime), mPivotX, mPivotY);
                }
            };
            a.setDuration(300);
            startAnimation(a);
        }
    }

    public float getmPivotX() {
        return mPivotX;
    }

    public float getmPivotY() {
        return mPivotY;
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }


    /**
     * Whether to intercept touch event based on the flag
     *
     * @param event the touch event
     * @return the intercept flag
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends the whole gesture to this layout, so children get none of its
        // touches.
        return canInterceptTouchEvents;
    }

    /**
     * Sets the flag to intercept touch events or not
     *
     * @param canIntercept whether touch events are intercepted
     */
    public void setCanInterceptTouchEventsFlag(boolean canIntercept) {
        this.canInterceptTouchEvents = canIntercept;
    }
}
