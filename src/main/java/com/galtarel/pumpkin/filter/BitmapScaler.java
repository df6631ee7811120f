package com.galtarel.pumpkin.filter;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Scales to the given size with filtering; each side is at least 1 px.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }
}
