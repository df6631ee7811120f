// Stand-in for the image.tools.bitmap.util BitmapTools library class, written for this project.
package image.tools.bitmap.util;

import android.graphics.Bitmap;

/**
 * Crops and resizes bitmaps.
 */
public class BitmapTools {
    private BitmapTools() {
    }

    /**
     * The w×h part of the bitmap whose top left corner is (x, y).
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int w, int h) {
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    /**
     * The bitmap scaled to w×h with filtering.
     */
    public static Bitmap resize(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
