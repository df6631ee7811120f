/*
 * Tests Main5Activity, the signed-in user's profile, through its post list in listView1. The count
 * myp is cached in preferences, and the list is fetched again only when the database value grows;
 * otherwise the cached myposts JSON is shown. A row opens the post viewer, shares a link through a
 * chooser, or deletes the post with its copy in posts, its edits and their stored images. The
 * privacy button flips privacy from 0 to 1. Further tests cover a row made after the Friends
 * screen opened, working offline from the cache, and having no signed-in user.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtarel.pumpkin.model.EditPost;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 16: my profile (Main5Activity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppFixture {

    @Test
    public void listsOpensSharesAndDeletesMyPostsAndMakesMePrivate() throws Exception {
        String me = signIn("Me", "me@mail.example").getUid();
        db("users/" + me).setValue(Map.of("name", "Me", "uid", me, "myp", 1, "privacy", 0));
        String url = store("images/a.png", new byte[]{1});
        // The post exists in usersposts and posts, and an edit under edits/edit<postid>, each with
        // a stored image, so the delete below can show that all of them go.
        db("usersposts/" + me + "posts/P1").setValue(new EditPost("sunset", "Me", me, null, url, "a.png", "P1", -1, 4, 2));
        db("posts/P1").setValue(new EditPost("sunset", "Me", me, null, url, "a.png", "P1", -1, 4, 2));
        db("edits/editP1/E1").setValue(new EditPost("", "Fred", "FRED", null, store("edits/e1.png", new byte[]{2}), "e1.png", "E1", -2, 0, 0));

        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        ListView list = profile.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        // The profile caches myp as a string, so 1 in the database reads back as "1".
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.myp), null));
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("sunset", ((TextView) row.findViewById(R.id.name1)).getText().toString());

        // Child 0 of the row opens the viewer; pos is passed as the string "0", not an int.
        row.getChildAt(0).performClick();
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("p"));
        assertEquals("P1", viewer.getStringExtra("pid"));
        assertEquals("0", viewer.getStringExtra("pos"));
        assertTrue(viewer.getBooleanExtra("fromMyProf", false));

        // privacy goes from 0 to 1, and the label follows to "Private".
        profile.findViewById(R.id.privacyButton).performClick();
        idle();
        assertEquals(1L, read("users/" + me + "/privacy"));
        assertEquals("Private", ((TextView) profile.findViewById(R.id.privacyTextView)).getText().toString());

        row.findViewById(R.id.sharePost).performClick();
        idle();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The share text must be the fixed prefix plus a generated link whose last part is word
        // characters only.
        assertTrue(text, text.matches("Edit my pic : https://pumpkin-links\\.example/\\w+"));

        // Deleting empties the list and removes both post records, the edits node and both images.
        row.findViewById(R.id.deletePost).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(read("usersposts/" + me + "posts/P1"));
        assertNull(read("posts/P1"));
        assertNull(read("edits/editP1"));
        assertFalse(stored("images/a.png"));
        assertFalse(stored("edits/e1.png"));
    }

    /** FeedListAdapter: a row the profile makes after the Friends screen opened still shares from the profile. */
    @Test
    public void rowMadeAfterTheFriendsScreenOpenedShares() throws Exception {
        String me = signIn("Me", "me@mail.example").getUid();
        db("users/" + me).setValue(Map.of("name", "Me", "uid", me, "myp", 1));
        db("usersposts/" + me + "posts/P1").setValue(new EditPost("sunset", "Me", me, null, store("images/a.png", new byte[]{1}), "a.png", "P1", -1, 0, 0));
        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        // The Friends screen is opened from the intent the profile started; a row the profile
        // makes afterwards must still start its chooser from the profile.
        profile.findViewById(R.id.frnds).performClick();
        follow(shadowOf(profile).getNextStartedActivity());

        ListView list = profile.findViewById(R.id.listView1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.sharePost).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
    }

    @Test
    public void postsAreRefetchedOnlyWhenMypGrowsAndADeletedOneIsNotShownAgain() throws Exception {
        String me = signIn("Me", "me@mail.example").getUid();
        // The cached myp of "1" equals the database value, so the profile shows the cached myposts
        // list instead of the two posts in the database.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.myp), "1")
                .putString(app.getString(R.string.myposts), "[{time:'-1',title:'cached',edits:'0',hearts:'1500',purl:'u',pic:'c.png',postid:'C1'}]").apply();
        db("users/" + me).setValue(Map.of("name", "Me", "myp", 1));
        db("usersposts/" + me + "posts/P1").setValue(new EditPost("one", "Me", me, null, "u1", "1.png", "P1", -1, 0, 0));
        db("usersposts/" + me + "posts/P2").setValue(new EditPost("two", "Me", me, null, "u2", "2.png", "P2", -2, 0, 0));

        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        ListView list = profile.findViewById(R.id.listView1);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("cached", ((TextView) row.findViewById(R.id.name1)).getText().toString());
        // Hearts of 1500 are shown as "1.5K".
        assertEquals("1.5K", ((TextView) row.findViewById(R.id.heartst2)).getText().toString());

        // Raising myp to 2 triggers the fetch; the list then holds both posts, with "two" (times
        // -2) first.
        db("users/" + me + "/myp").setValue(2);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        row = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("two", ((TextView) row.findViewById(R.id.name1)).getText().toString());

        row.findViewById(R.id.deletePost).performClick();
        idle();
        // The deleted post must not come back, so 1 of the 2 rows remains.
        assertEquals("rows left", 1, list.getAdapter().getCount());
    }

    @Test
    public void openedOfflineItStillOpensTogglesSharesAndDeletesMyPosts() throws Exception {
        String me = signIn("Me", "me@mail.example").getUid();
        db("usersposts/" + me + "posts/P1").setValue(new EditPost("one", "Me", me, null, "u1", "1.png", "P1", -1, 0, 0));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.myposts),
                "[{time:'-1',title:'one',edits:'0',hearts:'0',purl:'u1',pic:'1.png',postid:'P1'}]").apply();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline; online is kept so it can be
        // restored later.
        shadowOf(network).setActiveNetworkInfo(null);
        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        ListView list = profile.findViewById(R.id.listView1);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);

        row.getChildAt(0).performClick();
        // Offline, the row still opens the viewer and passes my uid.
        assertEquals(me, shadowOf(profile).getNextStartedActivity().getStringExtra("uid"));
        profile.findViewById(R.id.privacyButton).performClick();
        // The privacy write is read back straight away, with no idle, while offline.
        assertEquals(1L, read("users/" + me + "/privacy"));

        // The network is restored before sharing and deleting.
        shadowOf(network).setActiveNetworkInfo(online);
        row.findViewById(R.id.sharePost).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
        row.findViewById(R.id.deletePost).performClick();
        idle();
        assertNull(read("usersposts/" + me + "posts/P1"));
    }

    @Test
    public void withNoUserItShowsTheDefaultProfile() {
        // With no user the profile shows an empty name and "Public".
        FirebaseAuth.getInstance().signOut();
        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        assertEquals("", ((TextView) profile.findViewById(R.id.nameuser)).getText().toString());
        assertEquals("Public", ((TextView) profile.findViewById(R.id.privacyTextView)).getText().toString());
    }
}
