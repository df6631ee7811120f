/*
 * Covers the main screen's capture entry points under Robolectric: opening the FAB menu, answering
 * the camera and gallery requests with results, following the AR button, asking for permissions
 * when they are missing, and the first-launch guide. The result helper feeds a reply into
 * MainActivity and returns the screen it starts next. The guide helper finds the guide among the
 * content frame's children.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.galtarel.pumpkin.arcore.augmentedfaces.AugmentedFacesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.marker.GuideView;

/** Jobs 7 and 8: the FAB menu (camera, gallery, AR camera) and the first-launch guide pointing at the FAB. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppFixture {

    /** The gallery: answers a picture's content Uri with its file path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the other abstract methods of
         * ContentProvider answer with nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void signedIn() {
        signIn("Pat Example", "pat@example.com");
    }

    @Test
    public void fabMenuOpensCameraGalleryAndArCamera() {
        // Granted before the screen starts, so the FAB opens its menu rather than the permission
        // dialog seen in the next test.
        grantCapturePermissions();
        MainActivity main = mainScreen();
        main.findViewById(R.id.fab).performClick();
        for (int layout : new int[]{R.id.fabLayout1, R.id.fabLayout2, R.id.fabLayout3}) {
            assertEquals(View.VISIBLE, main.findViewById(layout).getVisibility());
        }

        main.findViewById(R.id.fabCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is handed a content Uri under the app's file provider to write the photo
        // into.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.example.pumpkin.fileprovider", output.getAuthority());
        // No data Intent is returned, since the camera writes to EXTRA_OUTPUT; the editor still
        // receives data1 as the path of a file that exists.
        Intent edit = result(main, camera, null);
        assertEquals(Main3Activity.class.getName(), edit.getComponent().getClassName());
        assertTrue(new File(edit.getStringExtra("data1")).isFile());

        main.findViewById(R.id.fabGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(113, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Registered before the reply is delivered, so the screen's query on the picked Uri
        // resolves to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        edit = result(main, gallery, new Intent().setData(Uri.parse("content://gallery.test/images/42")));
        assertEquals(Main3Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/42.jpg", edit.getStringExtra("data1"));

        // Earlier starts are cleared, so the next started activity is the one the AR button sends.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fabAr).performClick();
        assertEquals(AugmentedFacesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionsTheFabAsksForThem() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.fab).performClick();
        // Without the permissions the menu stays hidden; dialog returns null if the explanation
        // was never shown, which fails the test with a NullPointerException.
        assertEquals(View.GONE, main.findViewById(R.id.fabLayout1).getVisibility());
        dialog("Need for Permissions").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(99, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void guideShowsOnFirstLaunchUntilACaptureStarts() {
        grantCapturePermissions();
        // Built directly instead of through mainScreen, to keep the controller for pause and
        // resume.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        MainActivity main = screen.get();
        assertNotNull(guide(main));
        // A pause and resume alone keeps the guide while the first-launch flag is still set.
        screen.pause().resume();
        assertNotNull(guide(main));

        main.findViewById(R.id.fab).performClick();
        // Tapping gallery counts as starting a capture and clears the first-launch flag, after
        // which the next resume no longer shows the guide.
        main.findViewById(R.id.fabGallery).performClick();
        assertFalse(new AppPreferences(app).isFirstLaunch());
        screen.pause().resume();
        idle();
        assertNull(guide(main));
    }

    /** The camera or gallery answers OK with the data; returns the screen MainActivity goes on to. */
    private static Intent result(Activity main, ShadowActivity.IntentForResult request, Intent data) {
        // Clearing first makes the return value the activity started in answer to this result, or
        // null if none was.
        shadowOf(main).clearNextStartedActivities();
        // Delivers the reply to the activity's onActivityResult with RESULT_OK; idle then runs
        // whatever it posted to the main looper.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Looks only at direct children of the content frame, so a guide nested any deeper gives null.
     */
    private static GuideView guide(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GuideView) {
                return (GuideView) content.getChildAt(i);
            }
        }
        return null;
    }
}
