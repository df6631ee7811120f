/*
 * Supplies a centered, blue, shadowed, auto-sizing AppCompatTextView as the cell's main view,
 * created once in getMainView and then reused, and keeps its padding proportional to the cell's
 * size. Setters change its text, color, size, typeface and background. Most of them do nothing
 * while the view does not exist yet, but applyDefaultLayout, hideCursor and setstyleNew use it
 * directly and need getMainView to have run first. onLayoutUpdate and applyDefaultLayout share one
 * padding formula.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

public class TextCell extends CellView {

    private TextView textView;

    public TextCell(Context context) {
        super(context);
    }

    @Override
    public View getMainView() {
        if(textView != null) {
            return textView;
        }else{
            textView = new AppCompatTextView(getContext());
            // Text scales uniformly between 7 and 54 sp in 1 sp steps; below API 26,
            // TextViewCompat applies the same range to the AppCompat view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                textView.setAutoSizeTextTypeUniformWithConfiguration(
                        7, 54, 1, TypedValue.COMPLEX_UNIT_SP);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 7, 54, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            textView.setTextSize(7);
            textView.setTextColor(Color.BLUE);
            textView.setGravity(Gravity.CENTER);
            textView.setShadowLayer(4.0f, 0, 0, Color.BLACK);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            return textView;
        }
    }

    public String getText() {
        // Returns null, not an empty string, before getMainView has created the view.
        return (textView !=null)? textView.getText().toString() : null;
    }

    @Override
    protected void onLayoutUpdate(boolean changed) {
        super.onLayoutUpdate(changed);
        int width = getWidth();
        int height = getHeight();
        // Side padding is a tenth of the width, top padding a fortieth of the height and bottom
        // padding a fifth of it. For a 450 by 200 cell that gives 45, 5, 45 and 40 px, with
        // integer division dropping any remainder.
        width = width / 10;
        height = height / 10;
        if (textView != null)
            textView.setPadding(width, height / 4, width, height * 2);
    }

    public void resetLayout(){
        refreshLayout();
    }

    public void resetState(){
        refreshState();
    }

    public void setTextWithColor(String actualText, int color){
        if(textView!=null) {
            textView.setTextColor(color);
            SpannableStringBuilder spanner = new SpannableStringBuilder(actualText);
            textView.setText(spanner);
        }
    }

    public void setStyledText(String actualText, String color){
        if(textView!=null) {
            // A null color falls back to the initial blue; a string Color.parseColor can't read
            // throws IllegalArgumentException before the text is set.
            if(color !=null) textView.setTextColor(Color.parseColor(color));
            else textView.setTextColor(Color.BLUE);
            SpannableStringBuilder spanner = new SpannableStringBuilder(actualText);
            textView.setText(spanner);
            textView.setBackgroundResource(R.drawable.mr);
        }
    }

    public void applyDefaultLayout(){
        resizeTo(450, 200);
        int width = getWidth();
        int height = getHeight();
        width = width / 10;
        height = height / 10;
        textView.setPadding(width, height / 4, width, height * 2);
    }

    public void hideCursor(){
        textView.setCursorVisible(false);
    }

    public void setBackground(int backgroundId){
        setBackgroundResource(backgroundId);
    }

    public void setColor(int color){
        if(textView!=null) {
            textView.setTextColor(color);
        }
    }

    public void setTextSize(float textSize){
        if(textView!=null){
            textView.setTextSize(textSize);
        }
    }

    public void setstyleNew(String styleNew){
        // styleNew is an asset path to a font file; Typeface.createFromAsset throws if that file
        // is not found.
        textView.setTypeface(Typeface.createFromAsset(getResources().getAssets(),styleNew));
    }

}
