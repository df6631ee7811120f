package com.galtarel.pumpkin.filter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Soft mask: the input's alpha, padded by RADIUS on every side and box blurred, so the result is
 * 2 * RADIUS larger on each axis and fades out across the input's edges. Only the alpha of the
 * result matters; its colour is black.
 */
public class DefaultImageFilter implements ImageFilter {
    private static final int STRENGTH = 100;
    private static final int RADIUS = 8;

    @Override
    public boolean isSupported(Context context) {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Longest side, in px, of the sample this filter works on.
     */
    @Override
    public int getStrength() {
        return STRENGTH;
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int outWidth = width + 2 * RADIUS;
        int outHeight = height + 2 * RADIUS;

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] alpha = new int[outWidth * outHeight];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                alpha[(y + RADIUS) * outWidth + x + RADIUS] = pixels[y * width + x] >>> 24;
            }
        }

        alpha = boxBlur(alpha, outWidth, outHeight, true);
        alpha = boxBlur(alpha, outWidth, outHeight, false);

        int[] colors = new int[alpha.length];
        for (int i = 0; i < alpha.length; i++) {
            colors[i] = alpha[i] << 24;
        }
        return Bitmap.createBitmap(colors, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * One pass of a box blur 2 * RADIUS + 1 wide, along rows or along columns, with a running
     * sum; values outside the image count as 0.
     */
    private static int[] boxBlur(int[] in, int width, int height, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int sum = 0;
            for (int i = 0; i < RADIUS && i < length; i++) {
                sum += in[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int add = i + RADIUS;
                int remove = i - RADIUS - 1;
                if (add < length)
                    sum += in[start + add * step];
                if (remove >= 0)
                    sum -= in[start + remove * step];
                out[start + i * step] = sum / window;
            }
        }
        return out;
    }
}
