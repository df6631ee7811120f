/*
 * Makes a copy of the source bitmap whose alpha comes from a filtered version of the same image.
 * buildMaskedImage scales the source so its longer side equals the filter's strength and runs the
 * filter. It then crops the centre back to the scaled size, resizes the result to the source
 * dimensions and uses it as the mask in applyMask. A null context, null resources, null source or
 * null filter output makes it return null.
 */
package com.galtarel.pumpkin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galtarel.pumpkin.filter.BitmapScaler;
import com.galtarel.pumpkin.filter.FilterProvider;
import com.galtarel.pumpkin.filter.ImageFilter;

import image.tools.bitmap.util.BitmapTools;

/**
 * Helper for masking an image
 */
public class ImageMaskHelper {

    private Context context;
    private Bitmap source;

    public ImageMaskHelper(Context context, Bitmap source) {
        this.context = context;
        this.source = source;
    }

    

    /**
     * Returns true when height is greater than width
     */
    private boolean isTall(Bitmap bitmap) {
        if (bitmap == null)
            return false;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        return height > width;
    }

    /**
     * Draws bitmap first, then the mask over it with DST_IN, which keeps the destination pixels
     * scaled by the mask's alpha, so pixels where the mask is transparent vanish. The mask is
     * drawn at the origin without scaling, so it must match the bitmap's size to cover all of it.
     */
    private Bitmap applyMask(Bitmap bitmap, Bitmap maskBitmap) {
        if (bitmap == null || maskBitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= 0 || height <= 0)
            return null;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);

        return output;
    }

    /**
     * Assembles final bitmap
     */
    public Bitmap buildMaskedImage() {

        if (context == null)
            return null;

        Resources r = context.getResources();
        if (r == null)
            return null;

        ImageFilter filter = FilterProvider.getInstance();

        boolean tall = isTall(source);
        int maskWidth = r.getDimensionPixelSize(
                tall ? R.dimen.image_width_v : R.dimen.image_width_h);
        int maskHeight = r.getDimensionPixelSize(
                tall ? R.dimen.image_height_v : R.dimen.image_height_h);

        if (source == null)
            return null;

        int imgWidth = source.getWidth();
        int imgHeight = source.getHeight();

        // Calculate proportionally scaled bounds
        float scale = (float) filter.getStrength()
                / Math.max(source.getWidth(), source.getHeight());
        // With strength 200 and a 1000 x 500 source, scale is 0.2, giving hint bounds of 200 x
        // 100.
        int hintWidth = Math.round(imgWidth * scale);
        int hintHeight = Math.round(imgHeight * scale);

        // Scale and filter the source, then crop and resize it back to the source size
        Bitmap sample = BitmapScaler.scale(source, hintWidth, hintHeight);
        Bitmap image = filter.apply(sample);
        if (image == null) {
            return null;
        }
        // Centres the crop when the filter returns an image larger than the hint size; a 220 x 120
        // result with a 200 x 100 hint gives x and y of 10.
        int x = (image.getWidth() - hintWidth) / 2;
        int y = (image.getHeight() - hintHeight) / 2;
        image = BitmapTools.crop(image, x, y, hintWidth, hintHeight);
        image = BitmapTools.resize(image, imgWidth, imgHeight);

        // The filtered image is the mask, so only its alpha shapes the output, while the colours
        // come from the original source.
        return applyMask(source, image);
    }

}
