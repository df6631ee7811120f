package com.galtarel.pumpkin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from a URL: from the memory cache, which all loaders share, or else in the
 * background from the file cache in the app's cache folder or from the URL. The avatar shows
 * while loading and stays when loading fails.
 */
public class ImageLoader {

    private static final BitmapLruCache memoryCache = new BitmapLruCache();
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    // Required size when the view has not been measured yet.
    private static final int DEFAULT_SIZE = 200;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The URL each view wants now. A view reused for another URL before its load ends is not set.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void displayImage(String url, ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.avatar);
        if (url == null)
            return;
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : DEFAULT_SIZE;
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : DEFAULT_SIZE;
        executorService.submit(new PhotoLoader(url, imageView, width, height));
    }

    public void displayProfileImage(String url, ImageView imageView) {
        displayImage(url, imageView);
    }

    /**
     * Empties the memory cache and deletes the files in the cache folder.
     */
    public void clearCache() {
        memoryCache.evictAll();
        File[] files = context.getCacheDir().listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isFile())
                f.delete();
        }
    }

    private boolean imageViewReused(String url, ImageView imageView) {
        String wanted = imageViews.get(imageView);
        return wanted == null || !wanted.equals(url);
    }

    /**
     * Reads the cached file, or else copies the URL's content into it first. Null when neither
     * gives a picture.
     */
    private Bitmap getBitmap(String url, int reqWidth, int reqHeight) {
        File cacheDir = context.getCacheDir();
        cacheDir.mkdirs();
        File f = new File(cacheDir, String.valueOf(url.hashCode()));

        Bitmap bitmap = decodeFile(f, reqWidth, reqHeight);
        if (bitmap != null)
            return bitmap;

        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(f);
            StreamUtils.copyStream(is, os);
            os.close();
            is.close();
            return decodeFile(f, reqWidth, reqHeight);
        } catch (Exception e) {
            e.printStackTrace();
            // A copy that failed partway leaves no truncated picture for the next call to show.
            f.delete();
            return null;
        }
    }

    /**
     * Decodes sampled down to about the required size; null for a missing or unreadable file.
     */
    private Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
        if (!f.exists())
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            options.inSampleSize = ViewUtils.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            FileInputStream stream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private class PhotoLoader implements Runnable {
        private String url;
        private ImageView imageView;
        private int width, height;

        PhotoLoader(String url, ImageView imageView, int width, int height) {
            this.url = url;
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            if (imageViewReused(url, imageView))
                return;
            final Bitmap bitmap = getBitmap(url, width, height);
            if (bitmap == null)
                return;
            memoryCache.put(url, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!imageViewReused(url, imageView))
                        imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
