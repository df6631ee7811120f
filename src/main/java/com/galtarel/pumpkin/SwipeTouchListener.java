/*
 * Turns touch events on a view into swipe and tap callbacks by passing them to a GestureDetector;
 * subclasses override the empty hook methods. Each down event toggles a two-value state, so
 * successive touches alternate between onTapStart and onTapEnd. A fling is classed by its dominant
 * axis and must exceed 100 pixels of travel and 100 pixels per second on that axis.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    /**
     * Holds 0 or 1 and flips on every down event.
     */
    private int state;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureListener());
        state = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {

            switch (state) {

                case 0:
                    state = 1;
                    onTapStart();
                    break;

                case 1:
                    state = 0;
                    onTapEnd();
                    break;
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The fling is horizontal only when the x travel is strictly larger, so ties go to
                // the vertical branch. For example, dx -150, dy 40 and vx -800 call onSwipeLeft.
                // result becomes true once an axis is chosen, even if the thresholds are not met,
                // and any exception returns false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                    result = true;
                }
                else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    public void onSwipeRight() { }

    public void onSwipeLeft() { }

    public void onSwipeUp() { }

    public void onSwipeDown() { }

    public void onTapStart() { }

    public void onTapEnd() { }
}
