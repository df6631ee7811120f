/*
 * Covers search_r in two modes. An ACTION_SEARCH intent lists users matching the query, and a
 * plain intent lists my friends entries. On a search row the button sends a friend request, and
 * the query is saved so the suggestions provider offers it. On a friends row the button unfriends
 * or deletes a pending request, depending on its status. Helpers read rows from listView3 and
 * query the provider. Tests also check the count after a repeated request, that lists do not
 * double after a change, and streak counts taken from the cached streaks JSON.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 19: search results and close friends (search_r). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppFixture {
    /**
     * Saved queries are read back from this suggestions URI.
     */
    static final Uri SUGGESTIONS = Uri.parse("content://com.com.example.com.example.suggprov/search_suggest_query");

    static Map<String, Object> user(String uid, String name) {
        return Map.of("uid", uid, "name", name, "email", uid.toLowerCase() + "@mail.example", "prof", "");
    }

    /**
     * The row view is built fresh, with no recycled view, so it reflects the adapter's current
     * data.
     */
    static ViewGroup row(search_r screen, int position) {
        ListView list = screen.findViewById(R.id.listView3);
        return (ViewGroup) list.getAdapter().getView(position, null, list);
    }

    static int rows(search_r screen) {
        return ((ListView) screen.findViewById(R.id.listView3)).getAdapter().getCount();
    }

    /**
     * Passes the typed text as the only selection argument and returns the first suggestion's
     * text, or null when the cursor is null or empty.
     */
    String suggestion(String query) {
        try (Cursor c = app.getContentResolver().query(SUGGESTIONS, null, null, new String[]{query}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) : null;
        }
    }

    @Test
    public void searchListsOthersSendsARequestAndRemembersTheQuery() {
        String me = signIn("Frank", "frank@mail.example").getUid();
        db("users/" + me).setValue(user(me, "Frank"));
        db("users/FRED").setValue(user("FRED", "Fred"));
        db("users/GINA").setValue(user("GINA", "Gina"));

        search_r search = start(search_r.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Fr"));
        // Frank also starts with "Fr", but the signed-in user is left out and Gina does not match,
        // so only Fred is listed.
        assertEquals(1, rows(search));
        ViewGroup fred = row(search, 0);
        Button add = (Button) fred.getChildAt(2);
        // Child 2 of a row is its action button.
        add.performClick();
        idle();

        // After sending, the button reads "Request Sent" and is disabled, so it cannot send twice.
        assertEquals("Request Sent", add.getText().toString());
        assertFalse(add.isEnabled());
        Map<?, ?> request = (Map<?, ?>) read("friends/" + me + "friends/FRED");
        // A sent request is stored with status "7"; my frnds goes to 1, and Fred gets an "fr"
        // notification that raises his nc to 1.
        assertEquals("7", request.get("status"));
        assertEquals("Fred", request.get("name"));
        assertEquals("fr", read("noti/FREDnoti/" + me + "/nn"));
        assertEquals("unread", read("noti/FREDnoti/" + me + "/read"));
        assertEquals(1L, read("users/" + me + "/frnds"));
        assertEquals(1L, read("users/FRED/nc"));
        // The query is saved in the background, so the test polls until the prefix "F" suggests
        // "Fr".
        waitUntil("the saved search", () -> "Fr".equals(suggestion("F")));
    }

    @Test
    public void closeFriendsCanBeUnfriendedAndRequestsDeleted() {
        String me = signIn("Frank", "frank@mail.example").getUid();
        db("users/" + me + "/frnds").setValue(2);
        db("friends/" + me + "friends/HAL").setValue(Map.of("name", "Hal", "uid", "HAL", "status", "7"));
        db("friends/" + me + "friends/JO").setValue(Map.of("name", "Jo", "uid", "JO", "status", "9"));
        db("noti/HALnoti/" + me).setValue(Map.of("nn", "fr", "read", "unread"));

        // Without ACTION_SEARCH the screen lists my friends entries, HAL then JO.
        search_r friends = start(search_r.class, new Intent(app, search_r.class));
        Button hal = (Button) row(friends, 0).getChildAt(2);
        Button jo = (Button) row(friends, 1).getChildAt(2);
        // Status "7" shows "Delete request" and status "9" shows "Unfriend".
        assertEquals("Delete request", hal.getText().toString());
        assertEquals("Unfriend", jo.getText().toString());

        jo.performClick();
        idle();
        // Unfriending removes only JO and lowers frnds from 2 to 1.
        assertNull(read("friends/" + me + "friends/JO"));
        assertEquals(1L, read("users/" + me + "/frnds"));

        hal.performClick();
        idle();
        // Deleting HAL's request removes the last entry, so the whole friends node reads null;
        // HAL's notification also goes, and frnds reaches 0.
        assertNull(read("friends/" + me + "friends"));
        assertNull(read("noti/HALnoti/" + me));
        assertEquals(0L, read("users/" + me + "/frnds"));
    }

    /** addf: a request sent again to a friend already listed counts them once and keeps them a friend. */
    @Test
    public void repeatedRequestCountsTheFriendOnce() {
        String me = signIn("Frank", "frank@mail.example").getUid();
        db("users/FRED").setValue(user("FRED", "Fred"));
        db("users/" + me + "/frnds").setValue(1);
        db("friends/" + me + "friends/FRED").setValue(Map.of("name", "Fred", "uid", "FRED", "status", "9"));

        search_r search = start(search_r.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Fr"));
        row(search, 0).getChildAt(2).performClick();
        idle();
        // Fred is already listed with status "9" and frnds is 1, so sending again must neither
        // raise frnds to 2 nor set the status back to "7".
        assertEquals(1L, read("users/" + me + "/frnds"));
        assertEquals("9", read("friends/" + me + "friends/FRED/status"));
    }

    @Test
    public void listsShowEachUserOnceAfterAChange() {
        String me = signIn("Frank", "frank@mail.example").getUid();
        db("users/" + me).setValue(user(me, "Frank"));
        db("users/FRED").setValue(user("FRED", "Fred"));
        search_r search = start(search_r.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Fr"));
        row(search, 0).getChildAt(2).performClick();
        idle();
        // After the click the row count stays 1, so the list is not filled again on top of itself.
        assertEquals("search rows", 1, rows(search));

        db("friends/" + me + "friends/HAL").setValue(Map.of("name", "Hal", "uid", "HAL", "status", "9"));
        search_r friends = start(search_r.class, new Intent(app, search_r.class));
        row(friends, 0).getChildAt(2).performClick();
        idle();
        // The friends list must likewise show HAL only once after the click changes the data.
        assertEquals("friend rows", 1, rows(friends));
    }

    @Test
    public void friendsWithLiveStreaksShowTheirCount() throws Exception {
        String me = signIn("Frank", "frank@mail.example").getUid();
        db("friends/" + me + "friends/HAL").setValue(Map.of("name", "Hal", "uid", "HAL", "status", "9"));
        // As MainActivity.loadStreaks caches the live ones.
        JSONArray streaks = new JSONArray().put(new JSONObject().put("streaks_uid", "HAL").put("scount", 1500L).put("time", 1L));
        // A count of 1500 for HAL's live streak must show in his row as "1.5K".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.streaks), streaks.toString()).apply();
        search_r friends = start(search_r.class, new Intent(app, search_r.class));
        TextView hal = row(friends, 0).findViewById(R.id.item2_streakcount);
        assertEquals(View.VISIBLE, hal.getVisibility());
        assertEquals("1.5K", hal.getText().toString());
    }
}
