/*
 * Exercises the Notif screen: accepting a friend request from a notification row, clearing all
 * notifications, and keeping the row count and nc right afterwards. The message helper builds
 * unread notifications with a given times value.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galtarel.pumpkin.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

/** Job 18: the notifications screen (Notif). */
@RunWith(RobolectricTestRunner.class)
public class NotifTest extends AppFixture {

    static Message message(String text, String type, String uid, String name, long times) {
        Message m = new Message(text, type, uid, name, uid.toLowerCase() + "@mail.example", "", "unread");
        m.setTimes(times);
        return m;
    }

    @Test
    public void addsBackAndClears() {
        String me = signIn("Me", "me@mail.example").getUid();
        db("users/FRED").setValue(Map.of("name", "Fred", "uid", "FRED", "frnds", 2, "nc", 0));
        // The click on row 0 below is expected to accept Fred's request, so Fred's row, with times
        // -2, must come first.
        db("noti/" + me + "noti/FRED").setValue(message("Fred sent you a friend request", "fr", "FRED", "Fred", -2));
        db("noti/" + me + "noti/GINA").setValue(message("Gina edited your pic", "ed", "GINA", "Gina", -1));

        Notif notif = start(Notif.class, new Intent(app, Notif.class));
        ListView list = notif.findViewById(R.id.listView4);
        assertEquals(2, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // Child 2 of the row accepts the request, which writes a status "9" entry on both users'
        // friends nodes.
        row.getChildAt(2).performClick();
        idle();

        Map<?, ?> them = (Map<?, ?>) read("friends/" + me + "friends/FRED");
        assertEquals("9", them.get("status"));
        assertEquals("Fred", them.get("name"));
        Map<?, ?> mine = (Map<?, ?>) read("friends/FREDfriends/" + me);
        assertEquals("9", mine.get("status"));
        assertEquals(me, mine.get("uid"));
        // My frnds goes from unset to 1 and Fred's goes from 2 to 3. Fred's nc rises from 0 to 1
        // for the "ed" notification sent back to him.
        assertEquals(1L, read("users/" + me + "/frnds"));
        assertEquals(3L, read("users/FRED/frnds"));
        assertEquals(1L, read("users/FRED/nc"));
        assertEquals("ed", read("noti/FREDnoti/" + me + "/nn"));
        assertEquals("unread", read("noti/FREDnoti/" + me + "/read"));
        // The handled request is removed from my notifications.
        assertNull(read("noti/" + me + "noti/FRED"));

        // button3 clears all my notifications and resets nc to 0.
        notif.findViewById(R.id.button3).performClick();
        idle();
        assertNull(read("noti/" + me + "noti"));
        assertEquals(0L, read("users/" + me + "/nc"));
    }

    /** FeedListAdapter: an empty list still goes into a list view. */
    @Test
    public void emptyListCanBeShown() {
        signIn("Me", "me@mail.example");
        Notif notif = start(Notif.class, new Intent(app, Notif.class));
        ListView list = notif.findViewById(R.id.listView4);
        // An empty list must give a count of 0 without throwing.
        list.setAdapter(new FeedListAdapter(notif, new ArrayList<>(), 4));
        assertEquals(0, list.getCount());
    }

    @Test
    public void theListShowsWhatIsLeftAndAClearedCountCountsAgain() {
        String me = signIn("Me", "me@mail.example").getUid();
        db("noti/" + me + "noti/FRED").setValue(message("Fred sent you a friend request", "fr", "FRED", "Fred", -2));
        db("noti/" + me + "noti/GINA").setValue(message("Gina sent you a friend request", "fr", "GINA", "Gina", -1));
        Notif notif = start(Notif.class, new Intent(app, Notif.class));
        ListView list = notif.findViewById(R.id.listView4);
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(2).performClick();
        idle();
        // Accepting one of two requests must leave one row, not a stale or doubled list.
        assertEquals("rows left", 1, list.getAdapter().getCount());

        notif.findViewById(R.id.button3).performClick();
        idle();
        // After the clear nc is 0 again, so one increment must read back as 1.
        notif.incrementNotificationCount(me);
        assertEquals(1L, read("users/" + me + "/nc"));
    }
}
