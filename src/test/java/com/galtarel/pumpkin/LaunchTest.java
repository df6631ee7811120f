/*
 * Drives the splash and intro activities under Robolectric to check how a launch reaches the intro
 * and then MainActivity. The shared link from sharedLink must reach the intro as uid, poid and p
 * extras. That holds whether the user declines the permission dialog, grants it, or grants it from
 * the app settings screen. Other tests check that a splash resumed twice opens one intro, and that
 * finishing or skipping the intro stores firstLaunchSplash false, so the next intro goes straight
 * on. Waits mix shadow-looper idling with real sleeps because the splash waits on its own thread.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;

/** Jobs 1 and 2: the splash screen and the intro pager. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppFixture {

    /** A link as the post viewer's share makes it. */
    static Intent sharedLink() throws Exception {
        String inner = "https://www.app.example/Ann/?uid=U1&poid=P1&pic=" + URLEncoder.encode("http://pic.example/a.jpg", "utf-8");
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://links.app.example/?link=" + URLEncoder.encode(inner, "utf-8") + "&apn=com.galtarel.pumpkin"));
    }

    /**
     * The next activity must be the intro and carry uid, poid and the decoded picture URL under
     * the key p.
     */
    static void assertLinkPassedOn(Intent next) {
        assertEquals(intro.class.getName(), next.getComponent().getClassName());
        assertEquals("U1", next.getStringExtra("uid"));
        assertEquals("P1", next.getStringExtra("poid"));
        assertEquals("http://pic.example/a.jpg", next.getStringExtra("p"));
    }

    @Test
    public void splashPassesSharedLinkOnToIntro() throws Exception {
        splash splash = Robolectric.buildActivity(splash.class, sharedLink()).setup().get();

        // First launch: after 12 s the permission dialog shows; the user declines and goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_logo).getVisibility());
        // The negative button declines; the splash is expected to go on to the intro anyway.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertLinkPassedOn(shadowOf(splash).getNextStartedActivity());
        // The splash finishes itself after handing over, so Back cannot return to it.
        assertTrue(splash.isFinishing());
    }

    /** onRequestPermissionsResult: granting the permissions keeps the link's extras too. */
    @Test
    public void grantedPermissionsKeepTheSharedLink() throws Exception {
        splash splash = Robolectric.buildActivity(splash.class, sharedLink()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The shadow only records the request; the result is delivered by hand with the same code
        // 77 and grants of 0, PackageManager.PERMISSION_GRANTED, for all three permissions.
        assertEquals(77, shadowOf(splash).getLastRequestedPermission().requestCode);
        grantCapturePermissions();
        splash.onRequestPermissionsResult(77, CAPTURE_PERMISSIONS, new int[]{0, 0, 0});
        assertLinkPassedOn(shadowOf(splash).getNextStartedActivity());
    }

    /** The settings route: back from granting the permissions there, the splash goes on to the intro. */
    @Test
    public void backFromSettingsTheSplashGoesOn() throws Exception {
        ActivityController<splash> splash = Robolectric.buildActivity(splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Results of -1, PERMISSION_DENIED, lead to a second dialog whose positive button is
        // expected to open the app details settings screen.
        splash.get().onRequestPermissionsResult(77, CAPTURE_PERMISSIONS, new int[]{-1, -1, -1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash.get()).getNextStartedActivity().getAction());
        // Clearing drops the settings intent, so the later peek can only see what the splash
        // starts after coming back.
        shadowOf(splash.get()).clearNextStartedActivities();

        grantCapturePermissions();
        // A pause then resume stands in for returning from the settings screen.
        splash.pause().resume();
        idle();
        Thread.sleep(13000); // the splash thread waits 14 s on a first launch
        // The splash thread runs in real time, not on the shadow looper, so the test polls until a
        // started activity appears.
        waitUntil("intro started", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(intro.class.getName(), next.getComponent().getClassName());
    }

    /** A splash resumed twice, as when the screen goes off and on, opens the intro once. */
    @Test
    public void splashResumedTwiceOpensOneIntro() throws Exception {
        // With firstLaunchSplash false the splash takes its short wait and shows no permission
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLaunchSplash", false).apply();
        ActivityController<splash> splash = Robolectric.buildActivity(splash.class).setup();
        idle();
        // The short real sleep lets the first splash thread start before the second resume starts
        // another.
        Thread.sleep(500);
        splash.pause().resume();
        idle();
        Thread.sleep(3000); // both splash threads wait 1.8 s
        idle();
        // Each getNextStartedActivity call pops one intent, so one non-null result followed by
        // null proves that exactly one intro was started.
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull("a second intro", shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void introPagesEndInStartAndAreRemembered() {
        Intent withLink = new Intent(app, intro.class).putExtra("uid", "U1").putExtra("poid", "P1").putExtra("p", "pic");
        intro intro = start(intro.class, withLink);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        Button next = intro.findViewById(R.id.next);
        assertEquals(3, pager.getAdapter().getCount());

        // Two clicks move the pager from page 0 to page 2, the last of the three.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("start", next.getText().toString());
        assertEquals(View.GONE, intro.findViewById(R.id.skip).getVisibility());

        // On the last page the same button leaves for MainActivity and stores firstLaunchSplash
        // false. Reading the flag with a default of true means a missing key fails.
        next.performClick();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("P1", main.getStringExtra("poid"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstLaunchSplash", true));

        // Remembered: the intro now goes straight on.
        intro again = start(intro.class, new Intent(app, intro.class));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void skipLeavesTheIntroForGood() {
        intro intro = start(intro.class, new Intent(app, intro.class));
        intro.findViewById(R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstLaunchSplash", true));
    }
}
