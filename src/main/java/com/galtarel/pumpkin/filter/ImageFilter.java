/*
 * Contract for a bitmap filter that reports device support, enabled state and strength, then
 * transforms a bitmap.
 */
package com.galtarel.pumpkin.filter;

import android.content.Context;
import android.graphics.Bitmap;

public interface ImageFilter {
    boolean isSupported(Context context);

    boolean isEnabled();

    int getStrength();

    Bitmap apply(Bitmap bitmap);
}
