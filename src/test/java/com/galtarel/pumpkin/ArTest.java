/*
 * Drives the AR face screen under Robolectric. The first test reaches it from the main screen's AR
 * button and checks each effect button by reading the renderer's private fields. The second test
 * starts it without the camera permission and checks that the permission request is the one thing
 * it starts. Both tests sign in before starting any screen.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.galtarel.pumpkin.arcore.augmentedfaces.AugmentedFacesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** Job 15: the AR face effects, opened from the main screen's AR button. */
@RunWith(RobolectricTestRunner.class)
public class ArTest extends AppFixture {

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's runtime
     * class, so a field declared in a superclass throws NoSuchFieldException and fails the test.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void arButtonOpensEffectsAndEachButtonSelectsItsEffect() throws Exception {
        signIn("Ann", "ann@example.com");
        // Only the camera permission is granted here, unlike the capture tests, which also grant
        // the storage permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fabAr).performClick();
        Intent ar = shadowOf(main).getNextStartedActivity();
        assertEquals(AugmentedFacesActivity.class.getName(), ar.getComponent().getClassName());
        AugmentedFacesActivity faces = (AugmentedFacesActivity) follow(ar);
        // No ARCore here: its install screen is asked for, as on a phone without it, and the effects can still be chosen.
        assertEquals("com.google.ar.core.InstallActivity", shadowOf(faces).getNextStartedActivity().getComponent().getClassName());
        // No toast appears, so the install request is not reported to the user as an error.
        assertNull(ShadowToast.getTextOfLatestToast());

        // buttons and effects are parallel arrays of eleven each: index i pairs a button with the
        // name its click must leave in selectedEffect.
        int[] buttons = {R.id.fox_button, R.id.good_fox_button, R.id.cat_button, R.id.rat_button, R.id.bat_button,
                R.id.koala_button, R.id.man_button, R.id.cool_gentleman_button, R.id.cool_button,
                R.id.cool_devil_button, R.id.devil_button};
        // The names onDrawFrame draws by.
        String[] effects = {"fox", "goodfox", "cat", "rat", "bat", "koala", "man", "coolGentleman", "cool", "coolDevil", "Devil"};
        for (int i = 0; i < buttons.length; i++) {
            faces.findViewById(buttons[i]).performClick();
            Object renderer = field(faces, "renderer");
            assertEquals(effects[i], field(renderer, "selectedEffect"));
            assertEquals(true, field(renderer, "renderingEnabled"));
        }
        // The none button turns rendering off, and picking any effect afterwards turns it back on.
        faces.findViewById(R.id.none_button).performClick();
        assertEquals(false, field(field(faces, "renderer"), "renderingEnabled"));
        faces.findViewById(R.id.cat_button).performClick();
        assertEquals(true, field(field(faces, "renderer"), "renderingEnabled"));
    }

    @Test
    public void withoutTheCameraPermissionItIsAskedFor() {
        signIn("Ann", "ann@example.com");
        AugmentedFacesActivity faces = start(AugmentedFacesActivity.class, new Intent(app, AugmentedFacesActivity.class));
        // Arrays compare by identity, so both sides are wrapped in List.of to compare their
        // contents.
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(shadowOf(faces).getLastRequestedPermission().requestedPermissions));
        // Robolectric records the permission request as a started activity with this action; the
        // null that follows shows nothing else was started after it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(faces).getNextStartedActivity().getAction());
        assertNull(shadowOf(faces).getNextStartedActivity());
    }
}
