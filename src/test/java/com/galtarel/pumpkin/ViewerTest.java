/*
 * Tests the post viewer Main2Activity against a post stored the way the editor and the feed store
 * it. post writes the post record under both usersposts and posts, stores its picture and caches a
 * feed list in preferences; open starts the viewer on that post and waits until its picture field
 * is set. The tests swipe between a post and its edits, hold the heart button, remove edits,
 * report and share, and let the timer step through the cached feed. drag and hold send raw touch
 * events. Setting picture to null before an action lets a test wait for the next picture to load.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.pumpkin.model.EditPost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Base64;

/** Job 11: the post viewer (Main2Activity). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppFixture {
    /**
     * The same image bytes stand behind every stored post and edit picture.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    String me;
    final String fred = "FRED";

    @Before
    public void signedIn() {
        me = signIn("Me", "me@mail.example").getUid();
    }

    /** Stores the post as the editor publishes it and caches the feed's posts list as MainActivity does. */
    String post(String uid, String name, String id, String... more) throws Exception {
        // store returns the picture's url, which becomes the post's purl and the viewer's p extra.
        String url = store("images/" + id + ".png", PNG);
        EditPost post = new EditPost("cap", name, uid, null, url, id + ".png", id, -1, 0, 0);
        // The owner's copy sits under usersposts/<uid>posts/<id>, with uid and posts joined with
        // no separator.
        db("usersposts/" + uid + "posts/" + id).setValue(post);
        db("posts/" + id).setValue(post);
        JSONArray posts = new JSONArray();
        // The cached feed lists this post first. Each id in more follows as a post by ANN named
        // Ann with title hi, so the viewer has a next post to step to.
        posts.put(new JSONObject().put("un", name).put("title", "cap").put("purl", url).put("uid", uid)
                .put("postid", id).put("imagePath", id + ".png"));
        for (String other : more) {
            posts.put(new JSONObject().put("un", "Ann").put("title", "hi").put("purl", store("images/" + other + ".png", PNG))
                    .put("uid", "ANN").put("postid", other).put("imagePath", other + ".png"));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.posts), posts.toString()).apply();
        return url;
    }

    Main2Activity open(String url, String uid, String name, String id) {
        Intent intent = new Intent(app, Main2Activity.class).putExtra("p", url).putExtra("t", name + " : cap")
                .putExtra("pid", id).putExtra("uid", uid).putExtra("imagePath", id + ".png").putExtra("pos", "0");
        Main2Activity viewer = start(Main2Activity.class, intent);
        // Waiting for the picture field means the viewer has loaded before any assertion runs.
        waitUntil("the picture", () -> viewer.picture != null);
        return viewer;
    }

    /** A quick drag by (dx, dy) over 20 ms. */
    static void drag(View view, float dx, float dy) {
        // All three events share one down time, and the move at 10 ms goes half way. For example,
        // a drag of (-200, 0) passes (300, 400) and ends at (200, 400).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }

    /** Holds the button down for a second; returns the count it then shows. */
    static long hold(Main2Activity viewer, int button, int count) {
        View view = viewer.findViewById(button);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The main looper advances a second with the button still down, so handlers that repeat
        // while it is held run before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        return Long.parseLong(((TextView) viewer.findViewById(count)).getText().toString());
    }

    @Test
    public void swipesToAnEditCountsHeartsAndRemovesTheEdit() throws Exception {
        String url = post(me, "Me", "P1");
        db("edits/editP1/E1").setValue(new EditPost("", "Fred", fred, null, store("edits/e1.png", PNG), "e1.png", "E1", -2, 0, 0));
        Main2Activity viewer = open(url, me, "Me", "P1");
        TextView title = viewer.findViewById(R.id.textView2);
        // textView6 is expected to show one edit for this post.
        assertEquals("1", ((TextView) viewer.findViewById(R.id.textView6)).getText().toString());

        // picture is cleared so the wait below sees the edit's picture, not the post's.
        viewer.picture = null;
        // A left swipe is expected to step from the post to its first edit.
        drag(viewer.findViewById(R.id.myimg), -200, 0);
        waitUntil("the edit's picture", () -> viewer.picture != null);
        assertEquals("Fred", title.getText().toString());
        // The signed-in user owns this post, and the remove button is expected to show on its
        // edit.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.remov).getVisibility());

        long hearts = hold(viewer, R.id.hearts, R.id.heartscount);
        // Holding for a second is expected to add at least five hearts, and the stored hrts count
        // must equal the count shown.
        assertTrue(hearts >= 5);
        assertEquals(hearts, read("usersposts/" + me + "posts/P1/hrts"));

        viewer.findViewById(R.id.remov).performClick();
        idle();
        assertNull(read("edits/editP1/E1"));
        // Removing an edit must delete its record and its picture in Storage, and the viewer must
        // return to the post's own title.
        assertFalse("the edit's picture is still in Storage", stored("edits/e1.png"));
        assertEquals("Me : cap", title.getText().toString());
    }

    @Test
    public void reportsAPostWithoutDeletingItAndSharesAShortLink() throws Exception {
        String url = post(fred, "Fred", "P2");
        db("edits/editP2/E2").setValue(new EditPost("", "Ann", "ANN", null, store("edits/e2.png", PNG), "e2.png", "E2", -2, 0, 0));
        ComponentName sharer = new ComponentName("com.share.example", "Share");
        // An activity registered for ACTION_SEND with any data type lets the share intent resolve
        // in the test package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, send);
        Main2Activity viewer = open(url, fred, "Fred", "P2");

        viewer.findViewById(R.id.overflow_menu).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        idle();
        // A report must leave the post in both database paths and its picture in Storage, and only
        // empty the cached feed list to [].
        assertEquals("P2", read("usersposts/" + fred + "posts/P2/postid"));
        assertEquals("P2", read("posts/P2/postid"));
        assertTrue(stored("images/P2.png"));
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.posts), null));

        viewer.picture = null;
        drag(viewer.findViewById(R.id.myimg), -200, 0);
        viewer.findViewById(R.id.share).performClick();
        idle();
        // While picture is still null after the swipe, pressing share must start nothing.
        assertNull("nothing to share before the picture loads", shadowOf(viewer).getNextStartedActivity());
        waitUntil("the edit's picture", () -> viewer.picture != null);
        viewer.findViewById(R.id.share).performClick();
        idle();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must be the fixed prefix followed by a short link whose last segment is
        // word characters.
        assertTrue(text, text.matches("Edit this pic : https://links\\.app\\.example/\\w+"));
    }

    @Test
    public void theTimerMovesToTheNextPostAndEndsAfterTheLastAndStreaksLiveThreeDays() throws Exception {
        // One day in milliseconds: 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        // FRED's streak is two days old and must show. ANN's is three days and one second old and
        // must be dropped, leaving one saved entry.
        JSONArray streaks = new JSONArray()
                .put(new JSONObject().put("streaks_uid", fred).put("scount", 1500).put("time", System.currentTimeMillis() - 2 * day))
                .put(new JSONObject().put("streaks_uid", "ANN").put("scount", 3).put("time", System.currentTimeMillis() - 3 * day - 1000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.streaks), streaks.toString()).apply();
        Main2Activity viewer = open(post(fred, "Fred", "P1", "P3"), fred, "Fred", "P1");
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.streak).getVisibility());
        // A count of 1500 is expected to show shortened as 1.5K.
        assertEquals("1.5K", ((TextView) viewer.findViewById(R.id.streakcount)).getText().toString());

        viewer.picture = null;
        // 7.3 s of looper time is expected to let the viewer's timer move on to the next cached
        // post, Ann's P3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7300));
        assertEquals("Ann : hi", ((TextView) viewer.findViewById(R.id.textView2)).getText().toString());
        // Ann's expired streak shows nothing on her post.
        assertEquals(View.GONE, viewer.findViewById(R.id.streak).getVisibility());
        String kept = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.streaks), "");
        assertEquals(1, new JSONArray(kept).length());

        waitUntil("the next picture", () -> viewer.picture != null);
        assertFalse(viewer.isFinishing());
        // Another 7.3 s on the last post must finish the viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7300));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void removingOneOfTwoEditsLeavesTheOtherOnce() throws Exception {
        String url = post(me, "Me", "P1");
        db("edits/editP1/E1").setValue(new EditPost("", "Fred", fred, null, store("edits/e1.png", PNG), "e1.png", "E1", -2, 0, 0));
        db("edits/editP1/E2").setValue(new EditPost("", "Ann", "ANN", null, store("edits/e2.png", PNG), "e2.png", "E2", -3, 0, 0));
        Main2Activity viewer = open(url, me, "Me", "P1");
        TextView count = viewer.findViewById(R.id.textView6);
        // Two edits are stored, so the count starts at 2.
        assertEquals("2", count.getText().toString());

        drag(viewer.findViewById(R.id.myimg), -200, 0);
        viewer.findViewById(R.id.remov).performClick();
        idle();
        // Removing one edit must leave a count of exactly 1.
        assertEquals("edits left", "1", count.getText().toString());
    }

    @Test
    public void swipesGoByTheLongerAxisAndNeedMoreThan100Pixels() {
        StringBuilder seen = new StringBuilder();
        View view = new View(app);
        // The listener records each swipe direction as a letter, so the order of the swipes can be
        // checked.
        view.setOnTouchListener(new SwipeTouchListener(app) {
            @Override public void onSwipeLeft() { seen.append('L'); }
            @Override public void onSwipeRight() { seen.append('R'); }
            @Override public void onSwipeUp() { seen.append('U'); }
            @Override public void onSwipeDown() { seen.append('D'); }
        });
        // The longer axis of each move picks the direction, with screen y growing downward. So
        // (-150, 40) is left, (150, -40) right, (40, -150) up and (-40, 150) down. The last two
        // moves cover only 90 pixels and must count as nothing.
        int[][] moves = {{-150, 40}, {150, -40}, {40, -150}, {-40, 150}, {-90, 0}, {0, 90}};
        for (int[] move : moves) {
            drag(view, move[0], move[1]);
        }
        assertEquals("LRUD", seen.toString());
    }
}
