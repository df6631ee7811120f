/*
 * Checks MainActivity's options menu through the choose helper, which builds the menu the activity
 * fills, selects an item as a tap would and returns the activity it started. A user is signed in
 * before each test. Tests cover each item's screen, chooser or dialog, and the permission check
 * before the gallery pick. They also cover clearing the cached posts, and the notification bell
 * appearing once nc is above zero. Account deletion must remove the user's nodes and stored image,
 * sign the user out and leave nothing under users/<uid>.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Job 6: the main menu of MainActivity, the notification bell and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppFixture {
    private FirebaseUser me;
    private MainActivity main;

    @Before
    public void signedIn() {
        me = signIn("Pat Example", "pat@example.com");
        db("users/" + me.getUid()).setValue(Map.of("name", "Pat Example", "frnds", 0, "nc", 0, "fc", 0));
    }

    @Test
    public void eachItemOpensItsScreenOrDialog() {
        main = mainScreen();
        assertEquals(Main5Activity.class.getName(), choose(R.id.action_my_prof).getComponent().getClassName());
        assertEquals(Main7Activity.class.getName(), choose(R.id.action_rev).getComponent().getClassName());
        assertEquals(Notif.class.getName(), choose(R.id.action_notif).getComponent().getClassName());

        // The policy and share items start chooser intents, so the real intent is read from
        // EXTRA_INTENT.
        Intent policy = choose(R.id.action_pp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://pumpkin.example/new_privacy_policy.html", policy.getDataString());
        Intent spread = choose(R.id.action_spread).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, spread.getAction());
        assertTrue(spread.getStringExtra(Intent.EXTRA_TEXT).startsWith("Add me on Pumpkin"));

        // The help and delete items start no activity; each is checked by the dialog it shows,
        // found by its title.
        choose(R.id.action_help);
        assertTrue(dialog("App usage Guide").isShowing());
        choose(R.id.action_del_acc);
        assertTrue(dialog("Delete Confirmation").isShowing());

        // Without the permissions the profile picture item asks for them; with them it opens the gallery.
        choose(R.id.action_chng_prof);
        // Without the capture permissions the item only requests them, with code 90. After they
        // are granted, the same item starts the gallery pick for a result with code 112.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(90, asked.requestCode);
        assertArrayEquals(CAPTURE_PERMISSIONS, asked.requestedPermissions);
        grantCapturePermissions();
        choose(R.id.action_chng_prof);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(112, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // One cached post is stored first, so that action_cc resetting the value to an empty JSON
        // array can be seen.
        prefs.edit().putString(app.getString(R.string.posts), "[{\"postid\":\"P1\"}]").apply();
        choose(R.id.action_cc);
        assertEquals("[]", prefs.getString(app.getString(R.string.posts), null));
    }

    @Test
    public void bellShowsWhenThereAreNotifications() {
        main = mainScreen();
        // While nc is 0 the bell view is not in the layout at all.
        assertNull(main.findViewById(R.id.action_notif));
        db("users/" + me.getUid() + "/nc").setValue(2);
        idle();
        View bell = main.findViewById(R.id.action_notif);
        assertNotNull(bell);
        assertTrue(bell.isShown() && bell.isEnabled());
    }

    @Test
    public void deleteAccountRemovesTheUsersDataAndSignsOut() {
        String uid = me.getUid();
        // Child keys join the uid and the node name with no slash, as in <uid>posts, matching the
        // paths checked below.
        db("usersposts/" + uid + "posts/P1").setValue(FeedTest.post("P1", "Pat", "Mine"));
        store("images/P1.jpg", new byte[]{1, 2, 3});
        for (String node : new String[]{"friends/" + uid + "friends/F", "feed/" + uid + "feed/F", "noti/" + uid + "noti/F",
                "streaks/" + uid + "streaks/F"}) {
            db(node).setValue(Map.of("uid", "F"));
        }
        main = mainScreen();
        choose(R.id.action_del_acc);
        // Confirming runs the deletion; idle lets the database and storage callbacks finish before
        // the checks.
        dialog("Delete Confirmation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        for (String node : new String[]{"usersposts/" + uid + "posts", "friends/" + uid + "friends", "feed/" + uid + "feed",
                "noti/" + uid + "noti", "streaks/" + uid + "streaks", "users/" + uid + "/name", "users/" + uid + "/email"}) {
            // Passing the node as the message names the path that was left behind.
            assertNull(node, read(node));
        }
        assertFalse(stored("images/P1.jpg"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After deletion the user is signed out and MainActivity is started afresh.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The removals' callbacks write nothing under the removed users/<uid>, so no partial record is left. */
    @Test
    public void deletedAccountLeavesNoUserRecord() {
        main = mainScreen();
        choose(R.id.action_del_acc);
        dialog("Delete Confirmation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The whole users/<uid> node must be gone, including the counters frnds, nc and fc, so no
        // callback may write back into it after the removal.
        assertNull(read("users/" + me.getUid()));
    }

    /** Selects the item from the menu the activity builds, as a tap on it would; returns the screen it started. */
    private Intent choose(int item) {
        // Clearing first ties the returned intent to this item; an item that only shows a dialog
        // returns null.
        shadowOf(main).clearNextStartedActivities();
        // PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it as the activity's
        // own bar would.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.fab)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(item));
        idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
