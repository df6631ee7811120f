/*
 * Static view helpers for decoding a resource bitmap at a reduced power-of-two sample size to save
 * memory, showing and hiding the soft keyboard, and loading a tinted drawable.
 */
package com.galtarel.pumpkin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class ViewUtils {

    // Utility functions for views

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){

        // Doubles inSampleSize while both half dimensions divided by it still reach the request,
        // so the decoded bitmap stays at least the requested size. For a 4000x3000 image asked for
        // 500x500, the halves 2000x1500 give 1000 and 750 at 2, then 500 and 375 at 4, so the loop
        // stops and returns 4. An image already within the request returns 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth){

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while(halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight){

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels, so the
        // sample size can be worked out.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    
    public static void hideKeyboard(Activity activity){
        if(activity.getCurrentFocus() != null){
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // Show Keyboard
    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }
    
    public static Drawable getTintedDrawable(Context context, int resId, int color){
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if(drawable != null){
            // mutate gives this drawable its own state, so the tint does not reach other drawables
            // loaded from the same resource.
            drawable.mutate();
            DrawableCompat.setTint(drawable, color);
            return drawable;
        }
        return null;
    }
    
    
}
