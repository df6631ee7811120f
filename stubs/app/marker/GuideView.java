// Stand-in for the first-launch guide overlay library's view, written for this project.
package app.marker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dims the activity and shows a title and a text in a box near the target view, with a pointer
 * from the box to the target: a line with an arrow head, a line to a circle round the target, or
 * nothing. A tap anywhere dismisses it.
 */
public class GuideView extends FrameLayout {
    private final View targetView;
    private final EndMarker pointerType;
    private final LinearLayout box;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect target = new Rect();

    private GuideView(Context context, Builder builder) {
        super(context);
        targetView = builder.targetView;
        pointerType = builder.pointerType;
        setWillNotDraw(false);
        setBackgroundColor(0xB3000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        box.setBackground(background);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(builder.titleTextSize);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF212121);
        box.addView(title);
        TextView content = new TextView(context);
        content.setText(builder.contentText);
        content.setTextSize(builder.contentTextSize);
        content.setTextColor(0xFF424242);
        box.addView(content);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(24);
        params.rightMargin = dp(24);
        addView(box, params);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dp(3));
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /**
     * Adds the overlay over the activity's content.
     */
    public void show() {
        ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Puts the box above a target in the lower half, else below it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int[] origin = new int[2];
        int[] at = new int[2];
        getLocationInWindow(origin);
        targetView.getLocationInWindow(at);
        target.set(at[0] - origin[0], at[1] - origin[1],
                at[0] - origin[0] + targetView.getWidth(), at[1] - origin[1] + targetView.getHeight());
        int height = box.getMeasuredHeight();
        int boxTop = target.centerY() > getHeight() / 2
                ? Math.max(dp(24), target.top - dp(64) - height)
                : target.bottom + dp(64);
        box.layout(dp(24), boxTop, dp(24) + box.getMeasuredWidth(), boxTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointerType == EndMarker.none) {
            return;
        }
        boolean above = box.getBottom() <= target.top;
        float endX = target.exactCenterX();
        float startX = Math.max(box.getLeft() + dp(16), Math.min(endX, box.getRight() - dp(16)));
        float startY = above ? box.getBottom() : box.getTop();
        float endY;
        paint.setStyle(Paint.Style.STROKE);
        if (pointerType == EndMarker.circle) {
            float radius = Math.max(target.width(), target.height()) / 2f + dp(8);
            canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), radius, paint);
            endY = above ? target.exactCenterY() - radius : target.exactCenterY() + radius;
        } else {
            endY = above ? target.top - dp(4) : target.bottom + dp(4);
        }
        canvas.drawLine(startX, startY, endX, endY, paint);
        if (pointerType == EndMarker.arrow) {
            double angle = Math.atan2(endY - startY, endX - startX);
            int length = dp(14);
            Path head = new Path();
            head.moveTo(endX, endY);
            head.lineTo((float) (endX - length * Math.cos(angle - Math.PI / 6)), (float) (endY - length * Math.sin(angle - Math.PI / 6)));
            head.lineTo((float) (endX - length * Math.cos(angle + Math.PI / 6)), (float) (endY - length * Math.sin(angle + Math.PI / 6)));
            head.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(head, paint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text sizes are in sp. Without a pointer type the pointer is an arrow.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private View targetView;
        private EndMarker pointerType = EndMarker.arrow;
        private int contentTextSize = 14;
        private int titleTextSize = 20;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setPointerType(EndMarker pointerType) {
            this.pointerType = pointerType;
            return this;
        }

        public Builder setContentTextSize(int contentTextSize) {
            this.contentTextSize = contentTextSize;
            return this;
        }

        public Builder setTitleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
