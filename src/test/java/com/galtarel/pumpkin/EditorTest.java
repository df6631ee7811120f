/*
 * Drives the new-post editor (Main3Activity), the edit editor (Main4Activity) and the profile
 * picture screen (Main6Activity) under Robolectric by clicking their buttons, then reads back the
 * database paths and stored files they wrote. Each test signs a user in and seeds database values,
 * starts an activity with a generated picture file in its intent, clicks, and calls idle() before
 * any read so the queued work has run. Several tests then follow the started intent, or open the
 * next screen (feed, profile, post viewer), to check that what was written is shown there.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.pumpkin.model.EditPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Jobs 12 to 14: the editor making a new post, an edit of a post, and the profile picture screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppFixture {

    /**
     * Starts the new-post editor with a generated 600x450 picture file passed under the "data1"
     * extra, the image the editor posts in every test below that uses it.
     */
    Main3Activity newPostEditor() throws Exception {
        return start(Main3Activity.class, new Intent(app, Main3Activity.class).putExtra("data1", pictureFile("new.jpg", 600, 450)));
    }

    @Test
    public void newPostReachesFeedProfileAndFriends() throws Exception {
        // The name stored here, "Annie", differs from the sign-in name "Ann", so the "un" field
        // and the grid title further down show that the post takes its name from users/<uid>/name.
        String uid = signIn("Ann", "ann@example.com").getUid();
        db("users/" + uid + "/name").setValue("Annie");
        // With privacy 0 the post is public: the next test shows such a post goes under posts/
        // with no feed/ entries, which is why the feed grid finds it here.
        db("users/" + uid + "/privacy").setValue(0);
        // Seeding "myp" at 2 lets the test check that one publish raises it by exactly one, to 3.
        db("users/" + uid + "/myp").setValue(2);

        Main3Activity editor = newPostEditor();
        ((EditText) editor.findViewById(R.id.bubbleText)).setText("hello");
        // The bubble is added only after text is typed; the new cell becomes the first child of
        // cellFrame and carries that text.
        editor.findViewById(R.id.addText).performClick();
        FrameLayout cells = editor.findViewById(R.id.cellFrame);
        assertEquals("hello", ((TextCell) cells.getChildAt(0)).getText());
        ((EditText) editor.findViewById(R.id.caption)).setText("my caption");
        // Nothing is read before idle(), because the checks below hold only once the save's queued
        // work has run.
        editor.findViewById(R.id.saveEdit).performClick();
        idle();

        // The path joins uid and "posts" with no slash, e.g. "usersposts/abc123posts"; its single
        // key is the new post id, used to find the shared copy under posts/.
        Map<?, ?> mine = (Map<?, ?>) read("usersposts/" + uid + "posts");
        assertEquals(1, mine.size());
        String postid = (String) mine.keySet().iterator().next();
        Map<?, ?> post = (Map<?, ?>) read("posts/" + postid);
        assertEquals("my caption", post.get("cap"));
        assertEquals("Annie", post.get("un"));
        // The post stores its own key as "postid", and "img" names the file that must exist under
        // images/.
        assertEquals(postid, post.get("postid"));
        assertTrue(stored("images/" + post.get("img")));
        assertEquals(3L, read("users/" + uid + "/myp"));

        // The editor closes onto the feed, whose grid shows the post.
        Intent next = shadowOf(editor).getNextStartedActivity();
        // The editor finishes, and the intent it started leads to MainActivity, whose grid row is
        // titled "name : caption".
        assertTrue(editor.isFinishing());
        MainActivity feed = (MainActivity) follow(next);
        RecyclerView grid = feed.findViewById(R.id.recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Annie : my caption", ((TextView) grid.getChildAt(0).findViewById(R.id.post_title)).getText().toString());

        // And the profile lists it.
        Main5Activity profile = start(Main5Activity.class, new Intent(app, Main5Activity.class));
        ListView list = profile.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.name1);
        assertEquals("my caption", title.getText().toString());
        // The profile row's title view carries the post id as its tag.
        assertEquals(postid, title.getTag());
    }

    /** Main3Activity.publish: a public post reaches friends through posts/ only, a private one through their feeds. */
    @Test
    public void friendSeesEachPostOnceWhetherPublicOrPrivate() throws Exception {
        // Bob gets "frnds" 1 and "fc" 0, so a raise of his "fc" to 1 can be seen after Ann posts.
        String bob = signIn("Bob", "bob@example.com").getUid();
        db("users/" + bob).setValue(Map.of("name", "Bob", "frnds", 1, "nc", 0, "fc", 0));
        String ann = signIn("Ann", "ann@example.com").getUid();
        db("users/" + ann).setValue(Map.of("name", "Ann", "privacy", 0));
        db("friends/" + ann + "friends/" + bob + "/status").setValue("9");
        // DAN's status "7" differs from Bob's "9"; the checks below show only Bob gets an "fc"
        // raise and a feed entry, while DAN gets neither.
        db("friends/" + ann + "friends/DAN/status").setValue("7");
        db("friends/" + bob + "friends/" + ann + "/status").setValue("9");

        Main3Activity editor = newPostEditor();
        ((EditText) editor.findViewById(R.id.caption)).setText("public");
        editor.findViewById(R.id.saveEdit).performClick();
        idle();
        // A public post gives one entry under posts/ and no feed/ node at all, yet Bob's "fc"
        // still goes from 0 to 1.
        assertEquals(1, ((Map<?, ?>) read("posts")).size());
        assertNull(read("feed"));
        assertEquals(1L, read("users/" + bob + "/fc"));
        assertNull(read("users/DAN/fc"));
        signIn("Bob", "bob@example.com");
        RecyclerView bobsGrid = mainScreen().findViewById(R.id.recycler_view);
        assertEquals(List.of("Ann : public"), FeedTest.titles(bobsGrid));

        signIn("Ann", "ann@example.com");
        // Privacy 1 makes the second post private.
        db("users/" + ann + "/privacy").setValue(1);
        editor = newPostEditor();
        ((EditText) editor.findViewById(R.id.caption)).setText("private");
        editor.findViewById(R.id.saveEdit).performClick();
        idle();
        // posts/ still holds just the first post, while feed/ gets one node, Bob's, holding the
        // private one.
        assertEquals(1, ((Map<?, ?>) read("posts")).size());
        assertEquals(1, ((Map<?, ?>) read("feed")).size());
        assertEquals(1, ((Map<?, ?>) read("feed/" + bob + "feed")).size());
        // Bob's open feed, told by his raised fc, fetches again.
        assertEquals(List.of("Ann : private", "Ann : public"), FeedTest.titles(bobsGrid));
    }

    @Test
    public void bubblesNeedTextCycleFontsAndDeleteByHandle() throws Exception {
        signIn("Ann", "ann@example.com");
        Main3Activity editor = newPostEditor();
        FrameLayout cells = editor.findViewById(R.id.cellFrame);
        editor.findViewById(R.id.addText).performClick();
        // With the bubble text empty, addText only shows this toast and adds no cell.
        assertEquals("Type some text first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cells.getChildCount());

        ((EditText) editor.findViewById(R.id.bubbleText)).setText("hi");
        editor.findViewById(R.id.addText).performClick();
        TextCell cell = (TextCell) cells.getChildAt(0);
        // "Font" goes through all eight fonts, each found among the assets, then starts over.
        List<String> fonts = new ArrayList<>();
        // Nine clicks over eight fonts: the first eight families are all different and the ninth
        // equals the first, which proves the cycle wraps after eight.
        for (int i = 0; i < 9; i++) {
            editor.findViewById(R.id.addFont).performClick();
            // The family name is read through the Robolectric shadow of the typeface of the
            // bubble's main TextView.
            fonts.add(shadowOf(((TextView) cell.getMainView()).getTypeface()).getFontDescription().getFamilyName());
        }
        assertEquals(8, new HashSet<>(fonts).size());
        assertEquals(fonts.get(0), fonts.get(8));

        // The handle is found by its tag "iv_delete": ACTION_DOWN alone leaves the cell in place,
        // and only the following ACTION_UP removes it.
        View delete = cell.findViewWithTag("iv_delete");
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, cells.getChildCount());
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0, cells.getChildCount());
    }

    @Test
    public void failedUploadTellsAndWritesNothing() throws Exception {
        String uid = signIn("Ann", "ann@example.com").getUid();
        // "myp" starts at 2 so the test can show a failed save leaves it unchanged.
        db("users/" + uid + "/myp").setValue(2);
        // A plain file where Storage's images folder should be.
        File storage = new File(app.getFilesDir(), "firebase-storage");
        storage.mkdirs();
        // createNewFile must return true, so the blocking file is new for this test rather than
        // left over from another.
        assertTrue(new File(storage, "images").createNewFile());

        Main3Activity editor = newPostEditor();
        editor.findViewById(R.id.saveEdit).performClick();
        idle();
        // After the failure the toast is shown, the progress dialog is closed, the editor stays
        // open, nothing is written under usersposts or posts, and "myp" is still 2.
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.progressDialog.isShowing());
        assertFalse(editor.isFinishing());
        assertNull(read("usersposts"));
        assertNull(read("posts"));
        assertEquals(2L, read("users/" + uid + "/myp"));
    }

    @Test
    public void editIsSavedAndShownAmongThePostsEdits() throws Exception {
        String url = store("images/p1.jpg", Files.readAllBytes(new File(pictureFile("p1.jpg", 300, 300)).toPath()));
        db("usersposts/own1posts/p1").setValue(new EditPost("cap", "Owner", "own1", null, url, "p1.jpg", "p1", -1L, 0, 4));
        signIn("Bob", "bob@example.com");

        // The signed-in Bob edits a post owned by "own1": the intent carries the post's picture
        // URL, the post id, the owner uid and the edited picture under "imgsvd".
        Intent edit = new Intent(app, Main4Activity.class).putExtra("pic", url).putExtra("pid", "p1").putExtra("uid", "own1")
                .putExtra("imgsvd", pictureFile("saved.jpg", 300, 300));
        Main4Activity editor = start(Main4Activity.class, edit);
        assertEquals("Save", ((TextView) editor.findViewById(R.id.saveEdit)).getText().toString());
        editor.findViewById(R.id.saveEdit).performClick();
        idle();
        assertTrue(editor.isFinishing());

        // Edits are kept under "edits/edit" plus the post id, here "edits/editp1"; the one entry's
        // key equals its own "postid", and its "un" is the editor, Bob, not the owner.
        Map<?, ?> edits = (Map<?, ?>) read("edits/editp1");
        assertEquals(1, edits.size());
        String key = (String) edits.keySet().iterator().next();
        Map<?, ?> saved = (Map<?, ?>) edits.get(key);
        assertEquals(key, saved.get("postid"));
        assertEquals("Bob", saved.get("un"));
        assertTrue(stored("edits/" + saved.get("img")));
        // Saving one edit raises the owner's "ecount" for the post from 4 to 5.
        assertEquals(5L, read("usersposts/own1posts/p1/ecount"));

        // The viewer of the post, opened from the feed (which has cached its posts), shows it after the post itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.posts), "[]").apply();
        Intent view = new Intent(app, Main2Activity.class).putExtra("p", url).putExtra("pid", "p1").putExtra("uid", "own1")
                .putExtra("t", "Owner : cap").putExtra("imagePath", "p1.jpg");
        Main2Activity viewer = start(Main2Activity.class, view);
        // The viewer lists the post itself first and the one edit second, with the edit's "purl";
        // textView6 reads "1" with one edit saved.
        assertEquals(2, viewer.entries.size());
        assertEquals(saved.get("purl"), viewer.entries.get(1).get("purl"));
        assertEquals("1", ((TextView) viewer.findViewById(R.id.textView6)).getText().toString());
    }

    /** Main4Activity.publish: the streak it writes must outlive the feed still open under the editor. */
    @Test
    public void editsOfAFriendsPostKeepAStreakThatTheOpenFeedLeaves() throws Exception {
        String bob = signIn("Bob", "bob@example.com").getUid();
        db("users/" + bob).setValue(Map.of("name", "Bob", "frnds", 0, "nc", 0, "fc", 0));
        // The main screen is opened first so that it stays open beneath each editor started below.
        mainScreen();
        // An edit of FRED's post F1; no "pic" extra is given here.
        Intent edit = new Intent(app, Main4Activity.class).putExtra("pid", "F1").putExtra("uid", "FRED")
                .putExtra("imgsvd", pictureFile("saved.jpg", 300, 300));
        // Each save adds one to Bob's streak with FRED (1, then 2) and sets its time.
        for (long count = 1; count <= 2; count++) {
            start(Main4Activity.class, edit).findViewById(R.id.saveEdit).performClick();
            idle();
            assertEquals(count, read("streaks/" + bob + "streaks/FRED/count"));
            assertNotNull(read("streaks/" + bob + "streaks/FRED/time"));
        }

        // An edit of Bob's own post keeps no streak with himself.
        start(Main4Activity.class, edit.putExtra("uid", bob)).findViewById(R.id.saveEdit).performClick();
        idle();
        // With the owner uid set to Bob himself, nothing is written under his own uid in his
        // streaks.
        assertNull(read("streaks/" + bob + "streaks/" + bob));
    }

    @Test
    public void profilePictureIsSetOrLeftAlone() throws Exception {
        String uid = signIn("Ann", "ann@example.com").getUid();
        // Seeding "prof" with "old" shows that cancelling leaves it unchanged.
        db("users/" + uid + "/prof").setValue("old");
        Intent pick = new Intent(app, Main6Activity.class).putExtra("prof", pictureFile("me.jpg", 400, 300));

        Main6Activity screen = start(Main6Activity.class, pick);
        // Cancel finishes the screen without touching "prof".
        screen.findViewById(R.id.cancelProf).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("old", read("users/" + uid + "/prof"));

        screen = start(Main6Activity.class, pick);
        screen.findViewById(R.id.setProf).performClick();
        idle();
        assertEquals("Profile picture updated", ShadowToast.getTextOfLatestToast());
        assertTrue(((String) read("users/" + uid + "/prof")).startsWith("http://"));
        // The profile it returns to loads the picture from that URL.
        Main5Activity profile = (Main5Activity) follow(shadowOf(screen).getNextStartedActivity());
        // The wait passes once the drawable is a bitmap with width*3 == height*4, the 4:3 shape of
        // the 400x300 picture; for example 200x150 gives 600 on both sides.
        ImageView shown = profile.findViewById(R.id.profpic);
        // (the 400x300 picture, sampled down to the view)
        waitUntil("the new profile picture", () -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() * 3 == ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() * 4);
    }
}
