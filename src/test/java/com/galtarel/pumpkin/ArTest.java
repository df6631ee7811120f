package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Job 15: the AR face effects, opened from the main screen's AR button. */
@RunWith(RobolectricTestRunner.class)
public class ArTest extends AppFixture {

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void arButtonOpensEffectsAndEachButtonSelectsItsEffect() throws Exception {
        signIn("Ann", "ann@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fabAr).performClick();
        Intent ar = shadowOf(main).getNextStartedActivity();
        assertEquals(AugmentedFacesActivity.class.getName(), ar.getComponent().getClassName());
        AugmentedFacesActivity faces = (AugmentedFacesActivity) follow(ar);
        // No ARCore here: the screen says so and the effects can still be chosen.
        assertEquals("AR is not available on this device", ShadowToast.getTextOfLatestToast());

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
        faces.findViewById(R.id.none_button).performClick();
        assertEquals(false, field(field(faces, "renderer"), "renderingEnabled"));
        faces.findViewById(R.id.cat_button).performClick();
        assertEquals(true, field(field(faces, "renderer"), "renderingEnabled"));
    }
}
