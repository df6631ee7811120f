package com.galtarel.pumpkin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Uses the width spec for both dimensions so the layout stays square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against the width spec as well, since RelativeLayout receives it
        // for both axes.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
