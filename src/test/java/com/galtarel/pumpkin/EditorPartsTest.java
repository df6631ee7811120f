package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.galtarel.pumpkin.utils.ZoomableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The parts the editor and the screens share: pictures, the offline message, the sticker mask, zoom, caches. */
@RunWith(RobolectricTestRunner.class)
public class EditorPartsTest extends AppFixture {

    static int widthOf(ImageView view) {
        Drawable shown = view.getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
    }

    @Test
    public void imageLoaderShowsThePictureOrTheAvatar() throws Exception {
        String url = store("images/loaded.jpg", Files.readAllBytes(new File(pictureFile("loaded.jpg", 300, 200)).toPath()));

        ImageView view = new ImageView(app);
        new ImageLoader(app).displayImage(url, view);
        assertEquals(R.drawable.avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
        waitUntil("the picture", () -> widthOf(view) == 300);
        // Other loaders share the memory cache: the picture shows at once.
        ImageView again = new ImageView(app);
        new ImageLoader(app).displayImage(url, again);
        assertEquals(300, widthOf(again));
        // No picture: the avatar.
        new ImageLoader(app).displayProfileImage(null, again);
        assertEquals(R.drawable.avatar, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineCheckTellsTheUser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new InternetCheckTask(activity).execute().get();
        idle();
        assertNull(ShadowToast.getLatestToast());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InternetCheckTask offline = new InternetCheckTask(activity);
        assertFalse(offline.isOnline());
        offline.execute().get();
        idle();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickerIsSoftenedAtItsEdges() {
        Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap masked = new ImageMaskHelper(app, source).buildMaskedImage();
        assertEquals(120, masked.getWidth());
        assertEquals(80, masked.getHeight());
        assertEquals(0xff, Color.alpha(masked.getPixel(60, 40)));
        assertEquals(0xff, Color.alpha(masked.getPixel(12, 12)));
        // The edges fade, the corners most.
        for (int[] corner : new int[][]{{0, 0}, {119, 0}, {0, 79}, {119, 79}}) {
            assertTrue(Color.alpha(masked.getPixel(corner[0], corner[1])) < 0x60);
        }
        assertTrue(Color.alpha(masked.getPixel(0, 40)) < 0xa0);
        assertTrue(Color.alpha(masked.getPixel(0, 0)) < Color.alpha(masked.getPixel(3, 3)));
    }

    /** Runs the layout's bounce-back animation to its end. */
    static void finishAnimation(ZoomableRelativeLayout layout) {
        layout.getAnimation().getTransformation(1000, new Transformation());
        layout.getAnimation().getTransformation(1300, new Transformation());
    }

    @Test
    public void zoomKeepsTheFocusAndBouncesBackWithinLimits() {
        ZoomableRelativeLayout layout = new ZoomableRelativeLayout(app, null);
        layout.layout(0, 0, 200, 100);
        // Zooming in moves the pivot toward the focus, and factors compound.
        layout.zoomBy(2, 100, 40);
        assertEquals(50, layout.getmPivotX(), 0.001);
        assertEquals(20, layout.getmPivotY(), 0.001);
        layout.zoomBy(2, 100, 40);
        assertEquals(4, layout.getmScaleFactor(), 0.001);
        assertEquals(75, layout.getmPivotX(), 0.001);
        assertEquals(30, layout.getmPivotY(), 0.001);
        // Zooming out moves it toward the centre (100, 50).
        layout.zoomBy(0.5f, 0, 0);
        assertEquals(2, layout.getmScaleFactor(), 0.001);
        assertEquals(87.5, layout.getmPivotX(), 0.001);
        assertEquals(40, layout.getmPivotY(), 0.001);

        layout.animateScaleToLimits();
        assertNull(layout.getAnimation());
        layout.zoomBy(15, 100, 50);
        layout.animateScaleToLimits();
        finishAnimation(layout);
        assertEquals(20, layout.getmScaleFactor(), 0.001);
        layout.zoomBy(0.01f, 100, 50);
        layout.animateScaleToLimits();
        finishAnimation(layout);
        assertEquals(1, layout.getmScaleFactor(), 0.001);
    }

    @Test
    public void memoryCacheEvictsTheLeastRecentlyUsed() {
        BitmapLruCache cache = new BitmapLruCache();
        cache.setMaxSize(3 * 400); // three 10x10 ARGB pictures
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cache.put("a", a);
        cache.put("b", b);
        cache.put("c", c);
        cache.get("a");
        cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)); // replaced, not added
        cache.put("d", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertNotNull(cache.get("c"));
        assertNotNull(cache.get("d"));
    }

    @Test
    public void samplingKeepsBothSidesAtLeastTheRequestedSize() {
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        assertEquals(4, ViewUtils.calculateInSampleSize(photo, 1000, 750));
        assertEquals(2, ViewUtils.calculateInSampleSize(photo, 1001, 750));
        assertEquals(1, ViewUtils.calculateInSampleSize(photo, 4000, 100));
        assertEquals(1, ViewUtils.calculateInSampleSize(photo, 5000, 5000));
    }
}
