/*
 * Exercises MainActivity's feed grid: before each test Pat is signed in and one public post, P1 by
 * Ann, is written under posts/. Each test sets Pat's user record through user(friends, feedCount),
 * adds any feed posts, hearts or streaks, opens the main screen, and checks the grid titles, the
 * JSON cached in shared preferences, the heart counts, or the streak nodes. The static helpers
 * build posts, read the grid's titles in sorted order, find a row by title and tap it; EditorTest
 * uses titles too.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtarel.pumpkin.model.EditPost;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 5: the feed grid of MainActivity, its offline cache, refresh and taps; then the rules it loads by. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppFixture {
    /**
     * Set before each test; its uid builds every path for Pat's user record, feed and streaks.
     */
    private FirebaseUser me;
    /**
     * Default shared preferences, where the feed keeps its cached posts under R.string.posts and
     * the fu and feedc keys.
     */
    private SharedPreferences prefs;

    @Before
    public void signedIn() {
        me = signIn("Pat Example", "pat@example.com");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Gives the grid the title "Ann : Sunset" in every test.
        db("posts/P1").setValue(post("P1", "Ann", "Sunset"));
    }

    @Test
    public void postsAndFriendsFeedFillTheGridAndATapOpensThePost() throws Exception {
        // "frnds" 1 and "fc" 1, with F1 in Pat's feed, make the grid load both P1 and F1.
        user(1, 1);
        db("feed/" + me.getUid() + "feed/F1").setValue(post("F1", "Bob", "Cat"));
        MainActivity main = mainScreen();
        RecyclerView grid = main.findViewById(R.id.recycler_view);

        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of("Ann : Sunset", "Bob : Cat"), titles(grid));
        // The cache holds both shown posts as a JSON array.
        assertEquals(2, new JSONArray(cached(R.string.posts)).length());

        View bob = row(grid, "Bob : Cat");
        tap(grid, bob);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("Bob : Cat", open.getStringExtra("t"));
        // Each extra comes from F1's fields as built by post(): url, id, owner uid and image path,
        // plus the row's adapter position as a string.
        assertEquals("/nonexistent/F1.jpg", open.getStringExtra("p"));
        assertEquals("F1", open.getStringExtra("pid"));
        assertEquals("uid-Bob", open.getStringExtra("uid"));
        assertEquals("F1.jpg", open.getStringExtra("imagePath"));
        assertEquals(String.valueOf(grid.getChildAdapterPosition(bob)), open.getStringExtra("pos"));
    }

    @Test
    public void cachedPostsShowOffline() {
        user(0, 0);
        // This first open fills the cache; the posts are then removed and the network is made
        // absent.
        mainScreen();
        db("posts").removeValue();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        MainActivity offline = mainScreen();
        assertEquals(List.of("Ann : Sunset"), titles(offline.findViewById(R.id.recycler_view)));
    }

    @Test
    public void seenFeedShowsFromCacheUntilPulledToRefresh() throws Exception {
        user(1, 1);
        // With "fu" set to "yes", "feedc" set to "1" next to "fc" 1, and an empty cached list, the
        // grid opens empty: it shows the cache rather than loading P1.
        prefs.edit().putString(app.getString(R.string.fu), "yes").putString(app.getString(R.string.feedc), "1")
                .putString(app.getString(R.string.posts), "[]").apply();
        MainActivity main = mainScreen();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        assertEquals(List.of(), titles(grid));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(List.of("Ann : Sunset"), titles(grid));
    }

    /** loadUserPosts: a user without friends gets the public posts only, whatever the feed holds. */
    @Test
    public void friendlessUserGetsOnlyPublicPosts() {
        // "frnds" 0 with "fc" 3: the feed entry F1 is still not shown.
        user(0, 3);
        db("feed/" + me.getUid() + "feed/F1").setValue(post("F1", "Bob", "Cat"));
        MainActivity main = mainScreen();
        assertEquals(List.of("Ann : Sunset"), titles(main.findViewById(R.id.recycler_view)));
    }

    /** incrementHearts: the public post counts only while the user has no friends; the owner's copy always. */
    @Test
    public void heartsCountOnPublicPostOnlyForFriendlessUser() {
        user(0, 0);
        db("usersposts/uid-Annposts/P1").setValue(post("P1", "Ann", "Sunset"));
        MainActivity main = mainScreen();
        // With no friends, a heart of 3 raises both the public copy and the owner's copy to 3.
        main.incrementHearts("P1", "uid-Ann", 3);
        idle();
        assertEquals(3L, read("posts/P1/hrts"));
        assertEquals(3L, read("usersposts/uid-Annposts/P1/hrts"));

        db("users/" + me.getUid() + "/frnds").setValue(1);
        // idle() lets the new "frnds" value arrive before the next increment; after it, only the
        // owner's copy rises, from 3 to 5.
        idle();
        main.incrementHearts("P1", "uid-Ann", 2);
        idle();
        assertEquals(3L, read("posts/P1/hrts"));
        assertEquals(5L, read("usersposts/uid-Annposts/P1/hrts"));
    }

    /** hclick: the heart tapped in a feed row counts for that row's post, not the first row's. */
    @Test
    public void heartCountsForItsOwnRow() {
        user(0, 0);
        db("usersposts/uid-Bobposts/F2").setValue(post("F2", "Bob", "Dog"));
        MainActivity main = mainScreen();
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        for (String id : new String[]{"F1", "F2"}) {
            items.add(new HashMap<>(Map.of("un", "Bob", "title", id, "uid", "uid-Bob", "purl", "/nonexistent/" + id, "postid", id)));
        }
        // Two rows for F1 and F2 are built through FeedListAdapter and shown, so hclick can act on
        // a real view in the second row.
        FeedListAdapter adapter = new FeedListAdapter(main, items, 1);
        LinearLayout rows = new LinearLayout(main);
        rows.addView(adapter.getView(0, null, rows));
        rows.addView(adapter.getView(1, null, rows));
        main.addContentView(rows, new ViewGroup.LayoutParams(100, 100));

        // Child 4 of the second row is clicked; only F2's "hrts" becomes 1.
        main.hclick(((ViewGroup) rows.getChildAt(1)).getChildAt(4));
        idle();
        assertEquals(1L, read("usersposts/uid-Bobposts/F2/hrts"));
    }

    /** loadFeedPosts: a later change to the posts (here a heart given in the feed) must not show a post twice. */
    @Test
    public void heartInTheFeedShowsNoPostTwice() throws Exception {
        user(0, 0);
        MainActivity main = mainScreen();
        // After the heart, the grid still shows P1 once and the cache still holds one post.
        main.incrementHearts("P1", "uid-Ann", 1);
        idle();
        assertEquals(List.of("Ann : Sunset"), titles(main.findViewById(R.id.recycler_view)));
        assertEquals(1, new JSONArray(cached(R.string.posts)).length());
    }

    /** loadStreaks/checkStreak: a streak older than three days is removed on the server, a live one stays. */
    @Test
    public void expiredStreakIsRemovedOnTheServer() throws Exception {
        user(0, 0);
        // 4 * 86,400,000 ms is four days, past the three-day limit, while Bob's streak is stamped
        // now and stays.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86_400_000L;
        db("streaks/" + me.getUid() + "streaks/uid-Ann").setValue(Map.of("time", fourDaysAgo, "count", 5));
        db("streaks/" + me.getUid() + "streaks/uid-Bob").setValue(Map.of("time", System.currentTimeMillis(), "count", 2));

        mainScreen();
        assertNull(read("streaks/" + me.getUid() + "streaks/uid-Ann"));
        assertEquals(2L, read("streaks/" + me.getUid() + "streaks/uid-Bob/count"));
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    private String cached(int key) {
        return prefs.getString(app.getString(key), null);
    }

    private void user(int friends, int feedCount) {
        // Writes the whole user record, with "nc" at 0 and the given "frnds" and "fc".
        db("users/" + me.getUid()).setValue(Map.of("name", "Pat Example", "frnds", friends, "nc", 0, "fc", feedCount));
    }

    static EditPost post(String id, String name, String caption) {
        // For example, post("F1", "Bob", "Cat") gives uid "uid-Bob", url "/nonexistent/F1.jpg" and
        // image path "F1.jpg", which the tap test expects as extras.
        return new EditPost(caption, name, "uid-" + name, "prof-" + name, "/nonexistent/" + id + ".jpg", id + ".jpg", id,
                -1000L, 0, 0);
    }

    /** The captions of the grid's rows, in order. */
    static List<String> titles(RecyclerView grid) {
        // idle() runs first so that pending loads have bound their rows before they are read.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            SquareLayout row = (SquareLayout) grid.getChildAt(i);
            // Each row must hold its image at child 0 and its title at child 1.
            assertTrue(row.getChildAt(0) instanceof ImageView);
            titles.add(((TextView) row.getChildAt(1)).getText().toString());
        }
        // Sorting makes the comparison independent of grid order, e.g. "Ann : private" comes
        // before "Ann : public".
        titles.sort(null);
        return titles;
    }

    static View row(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((TextView) ((SquareLayout) grid.getChildAt(i)).getChildAt(1)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        // Fails the test when no shown row has that title.
        throw new AssertionError("no row " + title);
    }

    /** A finger put down on the row and lifted again. */
    static void tap(RecyclerView grid, View row) {
        // The centre of the row in the grid's coordinates, where the touch is sent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The lift comes 50 ms after the press, at the same point, and idle() then runs whatever
        // the tap started.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
