/*
 * Tests two behaviours of MainActivity for a signed-in user. An intent that carries another user's
 * uid, a post id and a picture path must ask to add that user as a friend; on yes it writes a
 * notification under that user's noti node, raises their nc counter and opens Main4Activity on the
 * post. The same intent with the user's own uid must ask nothing. A last test expects the update
 * dialog only after the stored ver value goes from 1 to 2.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 10, a friend request from a shared link, and job 9, the server's update check; both on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinkTest extends AppFixture {
    private FirebaseUser me;

    @Before
    public void signedIn() {
        me = signIn("Pat Example", "pat@example.com");
    }

    @Test
    public void linkFromAnotherUserSendsAFriendRequestAndOpensThePost() {
        // Ann starts with nc 2, so the request is expected to raise it by one to 3.
        db("users/T1").setValue(Map.of("name", "Ann", "nc", 2));
        MainActivity main = start(MainActivity.class, link("T1"));
        dialog("Add Friend").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The request is keyed by the sender's uid under T1noti, which is the recipient's uid with
        // noti appended.
        Map<?, ?> request = (Map<?, ?>) read("noti/T1noti/" + me.getUid());
        assertEquals("unread", request.get("read"));
        assertEquals(me.getUid(), request.get("uid"));
        assertEquals("Pat Example", request.get("name"));
        assertEquals("Pat Example sent you a friend request", request.get("distext"));
        assertEquals(3L, read("users/T1/nc"));
        // The post's extras arrive under new names: poid becomes pid and p becomes pic.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Main4Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals("T1", edit.getStringExtra("uid"));
        assertEquals("P1", edit.getStringExtra("pid"));
        assertEquals("/pics/P1.jpg", edit.getStringExtra("pic"));
    }

    @Test
    public void ownLinkAsksNothing() {
        start(MainActivity.class, link(me.getUid()));
        assertNull(dialog("Add Friend"));
    }

    @Test
    public void newerServerVersionAsksForAnUpdate() {
        // With ver at 1 no dialog shows; the value is then raised to 2 while the screen is open,
        // and the idle lets that change reach the running activity.
        db("ver").setValue(1);
        mainScreen();
        assertNull(dialog("Update App!!"));
        db("ver").setValue(2);
        idle();
        assertTrue(dialog("Update App!!").isShowing());
    }

    private Intent link(String uid) {
        return new Intent(app, MainActivity.class).putExtra("uid", uid).putExtra("poid", "P1").putExtra("p", "/pics/P1.jpg");
    }
}
