/*
 * Tests shared building blocks one at a time under Robolectric, among them the image loader, the
 * offline check, the sticker mask, zooming, the memory cache, sampling, stream copying and
 * TextCell's gestures. Background work is waited for with waitUntil or by idling the main looper.
 * TextCell tests build their cell through cellInFrame and feed it MotionEvents made by touch and
 * twoFingers.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtarel.pumpkin.utils.ZoomableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The parts the editor and the screens share: pictures, the offline message, the sticker mask, zoom, caches. */
@RunWith(RobolectricTestRunner.class)
public class EditorPartsTest extends AppFixture {

    /**
     * Returns -1 while the view holds no drawable or one not backed by a bitmap, so polling for
     * width 300 keeps waiting until the loaded picture arrives.
     */
    static int widthOf(ImageView view) {
        Drawable shown = view.getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
    }

    @Test
    public void imageLoaderShowsThePictureOrTheAvatar() throws Exception {
        // A 300 x 200 green JPEG is written, read back and put into Storage, giving the download
        // URL the loader fetches.
        String url = store("images/loaded.jpg", Files.readAllBytes(new File(pictureFile("loaded.jpg", 300, 200)).toPath()));

        ImageView view = new ImageView(app);
        new ImageLoader(app).displayImage(url, view);
        // The avatar shows at once, before the picture is fetched off the main thread; waitUntil
        // then polls until the picture replaces it.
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
        // execute().get() blocks until the background check ends; idle then runs what it posted to
        // the main looper.
        new InternetCheckTask(activity).execute().get();
        idle();
        assertNull(ShadowToast.getLatestToast());

        // Clearing the active network makes the device look offline, both to isOnline and to the
        // next check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InternetCheckTask offline = new InternetCheckTask(activity);
        assertFalse(offline.isOnline());
        offline.execute().get();
        idle();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stickerIsSoftenedAtItsEdges() {
        // A fully opaque picture, so any alpha below 0xff in the result comes from the mask.
        Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap masked = new ImageMaskHelper(app, source).buildMaskedImage();
        assertEquals(120, masked.getWidth());
        assertEquals(80, masked.getHeight());
        // The centre and a point 12 px in from two edges stay fully opaque.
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
        // The first call fixes the animation's start time at 1000 ms; the second comes 300 ms
        // later and reaches the end only if the animation lasts no longer than that.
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
        // The 0.5 step disregards the given focus and halves the distance to the centre instead: x
        // goes 75 to 87.5, y goes 30 to 40, and the scale becomes 4 × 0.5 = 2.
        assertEquals(2, layout.getmScaleFactor(), 0.001);
        assertEquals(87.5, layout.getmPivotX(), 0.001);
        assertEquals(40, layout.getmPivotY(), 0.001);

        // Scale 2 lies within the limits, so no bounce-back animation is set.
        layout.animateScaleToLimits();
        assertNull(layout.getAnimation());
        // 2 × 15 = 30 overshoots and settles back at 20; then 20 × 0.01 = 0.2 undershoots and
        // settles at 1, so the limits are 1 and 20.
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
        // A 10 x 10 ARGB_8888 bitmap takes 10 × 10 × 4 = 400 bytes, so this size holds exactly
        // three.
        cache.setMaxSize(3 * 400); // three 10x10 ARGB pictures
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cache.put("a", a);
        cache.put("b", b);
        cache.put("c", c);
        // Reading a makes it the most recent, leaving b the oldest; replacing c keeps three
        // entries, so adding d evicts b alone.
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
        // From 4000 x 3000, factor 4 gives 1000 x 750 and meets both sides; for width 1001 it
        // would give 1000, too small, so 2 is chosen.
        assertEquals(4, ViewUtils.calculateInSampleSize(photo, 1000, 750));
        assertEquals(2, ViewUtils.calculateInSampleSize(photo, 1001, 750));
        // A 4000 px width needs full size, and a request larger than the picture never drops the
        // factor below 1.
        assertEquals(1, ViewUtils.calculateInSampleSize(photo, 4000, 100));
        assertEquals(1, ViewUtils.calculateInSampleSize(photo, 5000, 5000));
    }

    /** StreamUtils: a read that fails partway is reported to the caller, not taken for the end. */
    @Test
    public void failedCopyIsReported() {
        // Yields 2048 zero bytes, then throws on the next read, because left is compared before it
        // is decremented.
        InputStream failing = new InputStream() {
            int left = 2048;

            @Override
            public int read() throws IOException {
                if (left-- == 0) {
                    throw new IOException("connection reset");
                }
                return 0;
            }
        };
        assertThrows(IOException.class, () -> StreamUtils.copyStream(failing, new ByteArrayOutputStream()));
    }

    /** A 120 px cell centred in a laid-out 1000 px frame, its controls showing. */
    TextCell cellInFrame() {
        FrameLayout frame = new FrameLayout(app);
        TextCell cell = new TextCell(app);
        frame.addView(cell);
        // Exact 1000 px specs and a layout pass give the cell real bounds and a position before
        // any touch arrives.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1000, 1000);
        return cell;
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** The border, shown over the content with the controls, moves the frame like the content does. */
    @Test
    public void frameMovesWhenDraggedWithItsControlsShowing() {
        TextCell cell = cellInFrame();
        float left = cell.getX();
        // Dragging by (30, 40) from inside the cell shifts its x by 30.
        cell.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 60));
        cell.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 100));
        assertEquals(left + 30, cell.getX(), 0.001);
    }

    /** The scale handle turns the frame on from where it was left. */
    @Test
    public void regrabbedHandleKeepsTheRotation() {
        TextCell cell = cellInFrame();
        View handle = cell.findViewWithTag("iv_scale");
        // Drags the handle from (500, 100) to (900, 500) and releases it, leaving a turn of more
        // than 45 degrees.
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 100));
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 900, 500));
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 900, 500));
        float turned = cell.getRotation();
        assertTrue(turned > 45);
        // Grabbing again where the handle was released and moving by zero must leave the angle as
        // it was.
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 900, 500));
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 900, 500));
        assertEquals(turned, cell.getRotation(), 0.01);
    }

    /** Two fingers at (x, y) and 50 px below it. */
    static MotionEvent twoFingers(int action, float x, float y) {
        // Pointer ids 0 and 1; the trailing arguments set x and y precision to 1 and leave meta
        // state, buttons, device, edge flags, source and flags at 0.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[1].x = x;
        at[0].y = y;
        at[1].y = y + 50;
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A second finger starts a turn from where the first one is, with no jump. */
    @Test
    public void twoFingersTurnTheFrameFromWhereItIs() {
        TextCell cell = cellInFrame();
        cell.handleTouch(cell, touch(MotionEvent.ACTION_DOWN, 500, 100));
        // POINTER_DOWN, with pointer index 1 shifted into the action, marks the second finger
        // going down.
        cell.handleTouch(cell, twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 100));
        // A move at the starting position leaves the rotation at 0; moving both fingers to (900,
        // 500) then turns the cell past 45 degrees.
        cell.handleTouch(cell, twoFingers(MotionEvent.ACTION_MOVE, 500, 100));
        assertEquals(0, cell.getRotation(), 0.01);
        cell.handleTouch(cell, twoFingers(MotionEvent.ACTION_MOVE, 900, 500));
        assertTrue(cell.getRotation() > 45);
    }
}
