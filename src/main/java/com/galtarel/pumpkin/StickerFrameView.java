/*
 * Wraps a view supplied by a subclass in a frame that can be dragged, resized and rotated.
 * initViews stacks the main view, a red border and three corner handle views. One touch listener
 * sends every event to handleTouch, which dispatches on string tags: the body or border drags, the
 * bottom-right handle resizes and rotates around the centre, and two fingers rotate. Gesture state
 * lives in raw screen-coordinate fields that are set on each down and read on each move, so a move
 * depends on its down. A countdown timer shows the controls after gestures and hides them 800 ms
 * later.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class StickerFrameView extends FrameLayout {
    /**
     * Set only by disableFlip; stops setControlItemsHidden from showing the flip handle again.
     */
    private boolean flipDisabled;

    private class BorderView extends View{

        public BorderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // With the margins from initViews and an unpadded frame, these subtractions give 0,0
            // through the view's own width and height, which are its bounds in canvas coordinates.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            Rect r = new Rect();
            r.left = this.getLeft() - params.leftMargin;
            r.top = this.getTop() - params.topMargin ;
            r.right = this.getRight() - params.rightMargin ;
            r.bottom = this.getBottom() - params.bottomMargin ;
            Paint p = new Paint();
            p.setStrokeWidth(7);
            p.setColor(Color.RED);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, p);
        }
    }

    private BorderView borderView;
    private ImageView scaleHandle,deleteHandle;
    private ImageView flipHandle;

    float scaleFactor;

    Context context;

    /**
     * Raw screen coordinates of the previous resize or rotate event; each move compares against
     * them before overwriting them.
     */
    private float prevRawX = -1f, prevRawY = -1;
    /**
     * Bearing of the touch-down point minus the frame's rotation at that moment.
     */
    private double baseRotation;
    private double pivotX, pivotY;
    private float touchDownX = -1, touchDownY = -1;
    private float currentRawX = -1, currentRawY = -1;
    private float dragLastX = -1, dragLastY = -1;

    /**
     * Converts dp to pixels.
     */
    private static int dpToPx(float dp, Context context) {
        // 36 dp at 480 dpi is 36 * 480 / 160 = 108 px; the cast truncates any fraction.
        float px = dp
                * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    /**
     * Gives the clockwise bearing in degrees around the pivot, with 0 pointing up for a positive
     * pivotY. acos gives the angle from the vector (0, -pivotY), and points left of the pivot are
     * mirrored to 360 minus that angle. With pivot (100, 100), point (200, 100) gives 90, (0, 100)
     * gives 270 and (100, 0) gives 0. A point on the pivot makes the magnitude 0 and the result
     * NaN.
     */
    private Double angleBetween(Float x, Float y, double pivotX, double pivotY){
        Double xDiff = x - pivotX;
        Double yDiff = y - pivotY;

        Double dotProduct = -pivotY * yDiff;
        Double magnitudeProduct = Math.sqrt(pivotY*pivotY) * Math.sqrt(xDiff*xDiff+yDiff*yDiff);
        if(x>=pivotX)
            return Math.toDegrees(Math.acos(dotProduct/magnitudeProduct));
        else
            return 360-Math.toDegrees(Math.acos(dotProduct/magnitudeProduct));
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * initViews calls the abstract getMainView, so a subclass's version runs before that
     * subclass's field initializers and constructor body, and must not rely on them.
     */
    public StickerFrameView(final Context context) {
        super(context);
        this.context = context;

        initViews(context);

        new ScaleGestureDetector(this.context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                scaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 15.0f));

                setScaleX(scaleFactor);
                setScaleY(scaleFactor);

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
    }

    private void initViews(final Context context) {
        this.context = context;

        borderView = new BorderView(context);
        scaleHandle = new ImageView(context);
        deleteHandle = new ImageView(context);
        flipHandle = new ImageView(context);

        scaleHandle.setImageResource(R.drawable.zoom_rotate);
        flipHandle.setImageResource(R.mipmap.ic_flip);

        setTag("DragView");
        borderView.setTag("iv_border");
        scaleHandle.setTag("iv_scale");
        deleteHandle.setTag("iv_delete");
        flipHandle.setTag("iv_flip");

        // An inset of half a 36 dp handle puts each corner handle across a border corner; at 480
        // dpi that is a 54 px inset in a 360 px frame.
        int margin = dpToPx(36,getContext())/2;
        int handleSize = dpToPx(120,getContext());

        LayoutParams params = new LayoutParams(handleSize, handleSize);
        params.gravity = Gravity.CENTER;
        LayoutParams borderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        borderParams.setMargins(margin, margin, margin,margin);
        LayoutParams borderImageParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        borderImageParams.setMargins(margin, margin, margin,margin);
        LayoutParams scaleParams = new LayoutParams(dpToPx(36,getContext()), dpToPx(36,getContext()));
        scaleParams.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
        LayoutParams deleteParams = new LayoutParams(dpToPx(36,getContext()), dpToPx(36,getContext()));
        deleteParams.gravity = Gravity.TOP| Gravity.RIGHT;
        LayoutParams flipParams = new LayoutParams(dpToPx(36,getContext()), dpToPx(36,getContext()));
        flipParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        setLayoutParams(params);

        // Children draw in the order they are added, so the border and handles sit over the main
        // view.
        addView(getMainView(), borderImageParams);
        addView(borderView, borderParams);
        addView(scaleHandle, scaleParams);
        addView(deleteHandle, deleteParams);
        addView(flipHandle, flipParams);

        // The delete handle's tag matches no branch in handleTouch, so its touches are consumed
        // without effect here.
        setOnTouchListener(touchListener);
        scaleHandle.setOnTouchListener(touchListener);
        deleteHandle.setOnTouchListener(touchListener);
        borderView.setOnTouchListener(touchListener);

        flipHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getMainView();
                // -180 goes to 0 and any other value goes to -180, mirroring the main view.
                view.setRotationY(view.getRotationY() == -180 ? 0: -180);
                view.invalidate();
                requestLayout();
            }
        });

        hideTimer.start();
    }

    protected View getImageViewFlip() {
        return flipHandle;
    }

    /**
     * GONE removes the handle from layout as well as from view.
     */
    public void disableFlip(){
        flipDisabled = true;
        flipHandle.setVisibility(GONE);
    }

    /**
     * Replaces the mirror listener from initViews; getMainView must return a TextView or the cast
     * throws. Clicks swap the frame's background between two bubble drawables instead of rotating
     * anything.
     */
    public void setupFlipToggle() {
        final TextView srcText = (TextView) getMainView();
        flipHandle.setOnClickListener(new OnClickListener() {

            // Holds the toggle state, seeded from the text's rotation. From 0 the first click
            // gives lbubble and -180, and the next gives rbubble and 0.
            float x = srcText.getRotation();

            @Override
            public void onClick(View view) {
                // A 200 x 100 px text gives w = 20 and h = 10, so the padding is 20, 2, 20, 20 (10
                // / 4 in integer math) in both branches.
                int w = srcText.getWidth() / 10;
                int h = srcText.getHeight() / 10;
                if(x == -180) {
                    setBackgroundResource(R.drawable.rbubble);
                    x = 0;
                    srcText.setPadding(w, h/4, w,h*2);
                }else {
                    setBackgroundResource(R.drawable.lbubble);
                    x = -180;
                    srcText.setPadding(w, h/4, w,h*2);
                }

            }
        });
    }

    /**
     * Returning true claims each down, so the following move and up events reach this listener
     * too.
     */
    OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleTouch(v, event);
            return true;
        }

    };

    /**
     * One finger dispatches on the view's tag, exactly two pointers rotate the frame, and three or
     * more pointers are ignored.
     */
    void handleTouch(View v,MotionEvent event){
        if(event.getPointerCount()<2){
            if (v.getTag().equals("DragView") || v.getTag().equals("iv_border")) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used because local ones would shift as setX/setY
                        // move the frame under the finger.
                        dragLastX = event.getRawX();
                        dragLastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - dragLastX;
                        float dy = event.getRawY() - dragLastY;
                        // Now change ImageView's location by dx and dy
                        setX(getX() + dx);
                        setY(getY() + dy);
                        dragLastX = event.getRawX();
                        dragLastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        hideTimer.start();
                        break;
                }
            } else if (v.getTag().equals("iv_scale")) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        prevRawX = event.getRawX();
                        prevRawY = event.getRawY();

                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        // Screen centre of the frame; the status-bar height is added because raw
                        // touch y is measured from the screen top.
                        pivotX = getX() + ((View) getParent()).getX() + getWidth()/2.0f;
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        // getIdentifier returns 0 when no such dimen exists, and then no offset is
                        // added.
                        double statusBarHeight = resourceId > 0? getResources().getDimensionPixelSize(resourceId) : 0;
                        pivotY = getY() + ((View) getParent()).getY()+ statusBarHeight + getHeight()/2.0f;
                        // Rotation is applied relative to the angle of the first touch and to the
                        // frame's current rotation, so grabbing the handle does not make the frame
                        // jump.
                        baseRotation = angleBetween(touchDownX, touchDownY, pivotX,pivotY) - getRotation();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        currentRawX = event.getRawX();
                        currentRawY = event.getRawY();
                        // A deltaAngle near 0 or 180 means the finger moved roughly along the line
                        // from the centre, outward or inward, rather than around it.
                        double bearingDiff = Math.abs(
                                Math.atan2(event.getRawY() - prevRawY, event.getRawX() - prevRawX)
                                        - Math.atan2(prevRawY - pivotY, prevRawX - pivotX));


                        double deltaAngle = bearingDiff * 180.0d / Math.PI;
                        double curDiagonal = distance(pivotX,pivotY,prevRawX,prevRawY);
                        double nextDiagonal = distance(pivotX,pivotY,event.getRawX(),event.getRawY());

                        // Shrinking stops once a side is no more than half the 120 dp start, which
                        // is 180 px at 480 dpi. The check runs before the step, so one step can go
                        // a little below that.
                        int resize = dpToPx(120,getContext());
                        if(nextDiagonal>curDiagonal && (deltaAngle<25 || Math.abs(deltaAngle-180)<25)){

                            // Both sides change by the larger axis movement: a move of 10 px right
                            // and 4 px down adds 10 to each side.
                            double newSize = Math.round(Math.max(Math.abs(event.getRawX() - prevRawX), Math.abs(event.getRawY() - prevRawY)));

                            // Editing the params in place does not relayout; the requestLayout
                            // after the switch applies the new size.
                            ViewGroup.LayoutParams params = StickerFrameView.this.getLayoutParams();
                            params.width = (int) (params.width + newSize);
                            params.height = (int) (params.height + newSize);

                            onScaleChanged(true);
                        }else

                        if(nextDiagonal<curDiagonal && (deltaAngle<25 || Math.abs(deltaAngle-180)<25)){
                            if (getLayoutParams().width > resize / 2
                                    && getLayoutParams().height > resize / 2) {

                                double newSize = Math.round(Math.max(Math.abs(event.getRawX() - prevRawX), Math.abs(event.getRawY() - prevRawY)));

                                ViewGroup.LayoutParams params = StickerFrameView.this.getLayoutParams();
                                params.width = (int) (params.width - newSize);
                                params.height = (int) (params.height - newSize);

                                onScaleChanged(false);
                            }
                        }
                        setRotation((float) (angleBetween(currentRawX,currentRawY,pivotX,pivotY) - baseRotation));
                        onRotationChanged();
                        touchDownX = currentRawX;
                        touchDownY = currentRawY;

                        prevRawX = event.getRawX();
                        prevRawY = event.getRawY();

                        postInvalidate();
                        requestLayout();

                        break;

                    case MotionEvent.ACTION_UP:
                        hideTimer.start();
                        break;
                }
            }
        }else if(event.getPointerCount() == 2){
            // The masked action is needed because with two pointers getAction() also carries the
            // pointer index. Raw coordinates here are the first pointer's, so rotation follows
            // that finger and no resizing happens.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    prevRawX = event.getRawX();
                    prevRawY = event.getRawY();

                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    pivotX = getX() + ((View) getParent()).getX() + getWidth()/2.0f;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    double statusBarHeight = resourceId > 0? getResources().getDimensionPixelSize(resourceId) : 0;
                    pivotY = getY() + ((View) getParent()).getY()+ statusBarHeight + getHeight()/2.0f;
                    baseRotation = angleBetween(touchDownX, touchDownY, pivotX,pivotY) - getRotation();
                    break;

                case MotionEvent.ACTION_MOVE:
                    currentRawX = event.getRawX();
                    currentRawY = event.getRawY();

                    setRotation((float) (angleBetween(currentRawX,currentRawY,pivotX,pivotY)-baseRotation));
                    onRotationChanged();

                    touchDownX = currentRawX;
                    touchDownY = currentRawY;


                    prevRawX = event.getRawX();
                    prevRawY = event.getRawY();

                    postInvalidate();
                    requestLayout();

                    break;

                case MotionEvent.ACTION_UP:
                    hideTimer.start();
                    break;
            }
        }
    }

    /**
     * Note the height-first argument order. The params change in place, so nothing relayouts until
     * requestLayout or setLayoutParams is called.
     */
    public void growBy(int incrH, int incrW){
        getLayoutParams().width += incrW;
        getLayoutParams().height += incrH;
    }


    protected abstract View getMainView();

    void setSize(int width, int height){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Each 200 ms tick keeps the controls shown, and finishing at 800 ms hides them, so each
     * release brings the controls back and they hide 800 ms after the latest start.
     */
    CountDownTimer hideTimer = new CountDownTimer(800, 200) {

        @Override
        public void onTick(long l) {
            setControlItemsHidden(false);
        }

        @Override
        public void onFinish() {
            setControlItemsHidden(true);
        }
    };

    public void setControlItemsHidden(boolean hide) {
        if (hide) {
            // INVISIBLE keeps the handles' layout space, so hiding them does not change the
            // frame's layout.
            borderView.setVisibility(View.INVISIBLE);
            scaleHandle.setVisibility(View.INVISIBLE);
            deleteHandle.setVisibility(View.INVISIBLE);
            if(!flipDisabled)
                flipHandle.setVisibility(View.INVISIBLE);
        } else {
            borderView.setVisibility(View.VISIBLE);
            scaleHandle.setVisibility(View.VISIBLE);
            deleteHandle.setVisibility(View.VISIBLE);
            if(!flipDisabled)
                flipHandle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after each resize step from the scale handle, with true for a grow and false for a
     * shrink; empty by default.
     */
    protected void onScaleChanged(boolean isIncrease) {

    }

    /**
     * Called after each rotation update from either gesture; empty by default.
     */
    protected void onRotationChanged() {

    }
}
