package com.galtarel.pumpkin;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Base of the editor's cells: a StickerFrameView whose delete handle removes the cell from its
 * parent, with hooks for layout and size.
 */
public abstract class CellView extends StickerFrameView {

    public CellView(Context context) {
        super(context);

        ImageView deleteHandle = (ImageView) findViewWithTag("iv_delete");
        deleteHandle.setImageResource(R.drawable.ic_delete);
        deleteHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ViewParent parent = getParent();
                    if (parent instanceof ViewGroup)
                        ((ViewGroup) parent).removeView(CellView.this);
                }
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        onLayoutUpdate(changed);
    }

    /**
     * Hook called after each layout pass.
     */
    protected void onLayoutUpdate(boolean changed) {

    }

    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    /**
     * Shows the controls again; they hide 800 ms later.
     */
    public void refreshState() {
        setControlItemsHidden(false);
        hideTimer.start();
    }

    /**
     * Sets the size on the current LayoutParams, or on new centred FrameLayout ones if there are
     * none.
     */
    public void resizeTo(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
            frameParams.gravity = Gravity.CENTER;
            setLayoutParams(frameParams);
        } else {
            params.width = width;
            params.height = height;
        }
        requestLayout();
    }
}
