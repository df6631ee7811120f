/*
 * Tests the background notification job NotificationEventReceiver, with one unread and one read
 * message stored under the signed-in user's noti node. The first test starts the job directly and
 * expects a notification only for the unread message, opening Notif, after which that message is
 * marked read; a message added later must be picked up as well. The second test runs the same
 * class as a WorkManager worker on its own thread and waits for the notification to appear.
 */
package com.galtarel.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.galtarel.pumpkin.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Executors;

/** Job 20: background notifications (NotificationEventReceiver). */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest extends AppFixture {
    String me;
    ShadowNotificationManager notifications;

    @Before
    public void unreadAndReadMessages() {
        me = signIn("Me", "me@mail.example").getUid();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // FRED's message is unread and must be notified; GINA's is already read and must be
        // skipped.
        db("noti/" + me + "noti/FRED").setValue(new Message("Fred sent you a friend request", "fr", "FRED", "Fred", "f@mail.example", "", "unread"));
        db("noti/" + me + "noti/GINA").setValue(new Message("Gina edited your pic", "ed", "GINA", "Gina", "g@mail.example", "", "read"));
    }

    @Test
    public void unreadMessagesArePostedOnceAndMarkedRead() {
        NotificationEventReceiver.startNotifications(app);
        idle();
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Fred", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fred sent you a friend request", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notif.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Posting marks the message read so it is not posted again.
        assertEquals("read", read("noti/" + me + "noti/FRED/read"));

        // HAL's message has an empty sender name, so its notification is expected to be titled
        // Pumpkin instead.
        db("noti/" + me + "noti/HAL").setValue(new Message("Hal added you", "ed", "HAL", "", "h@mail.example", "", "unread"));
        idle();
        assertEquals(2, notifications.size());
        assertEquals("Pumpkin", notifications.getAllNotifications().get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("read", read("noti/" + me + "noti/HAL/read"));
    }

    @Test
    public void theWorkerPostsThemWhenWorkManagerRunsIt() {
        // Robolectric's ApplicationInfo has no process name; on a device the default process is the package's.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).setExecutor(Executors.newSingleThreadExecutor()).build());
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(NotificationEventReceiver.class));
        // The worker runs on the executor's thread rather than the main looper, so the test polls
        // until exactly one notification is posted.
        waitUntil("the worker's notification", () -> notifications.size() == 1);
        assertEquals("read", read("noti/" + me + "noti/FRED/read"));
    }
}
