/*
 * Serves an ImageView, created on the first getMainView call and stretched with FIT_XY, as the
 * cell's main view, and forwards image get and set calls to it.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageCell extends CellView {

    private ImageView imageView;


    public ImageCell(Context context) {
        super(context);
    }

    public Bitmap getImageBitmap() {

        // This getter and the setters need getMainView to have run first; the cast works only
        // while the drawable is a BitmapDrawable, as after setImageBitmap.
        BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
        return d.getBitmap();
    }

    @Override
    public View getMainView() {
        if(imageView == null){
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return imageView;
    }

    public void setImageBitmap(Bitmap bitmap){
        imageView.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable){
        imageView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId){
        imageView.setImageResource(resId);
    }

}
