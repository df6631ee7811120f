/*
 * Checks the feedback screen, Main7Activity: online, a rating and text are saved under rev/<uid>
 * and the screen closes; offline, opening it shows a toast, and sending writes nothing and leaves
 * it open.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 17: feedback (Main7Activity). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppFixture {

    @Test
    public void ratingAndTextAreStoredUnderTheUser() {
        String me = signIn("Me", "me@mail.example").getUid();
        Main7Activity feedback = start(Main7Activity.class, new Intent(app, Main7Activity.class));
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.reviews)).setText("Lovely");
        feedback.findViewById(R.id.sendrev).performClick();
        idle();

        Map<?, ?> review = (Map<?, ?>) read("rev/" + me);
        // Compared through Number.doubleValue with zero tolerance, so a stored 4 or 4.0 both pass.
        assertEquals(4.0, ((Number) review.get("rat")).doubleValue(), 0);
        assertEquals("Lovely", review.get("re"));
        // The stamp must be two digits, dash, two digits, dash, four digits, a space, hh:mm, a
        // space, then one word with no spaces.
        assertTrue(String.valueOf(review.get("dateTime")).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d \\S+"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void offlineSendDoesNothing() {
        String me = signIn("Me", "me@mail.example").getUid();
        // The network is removed before the screen starts, which is why the toast appears on
        // opening.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Main7Activity feedback = start(Main7Activity.class, new Intent(app, Main7Activity.class));
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(2);
        feedback.findViewById(R.id.sendrev).performClick();
        idle();
        assertNull(read("rev/" + me));
        assertFalse(feedback.isFinishing());
    }
}
