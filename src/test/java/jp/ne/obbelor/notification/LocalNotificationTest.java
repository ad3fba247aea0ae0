/*
 * Checks that LocalNotificationSender's static calls create a notification channel, schedule one
 * exact wake-up alarm per request code whose broadcast carries the text, post the notification
 * when that alarm fires, and cancel by code. startPlayer gives each test a fresh activity, whose
 * onCreate sets UnityPlayer.currentActivity, along with the shadow of its AlarmManager. That
 * shadow lets a test read and fire alarms without waiting for them.
 */
package jp.ne.obbelor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import jp.ne.obbelor.lostkiss_google.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private UnityPlayerActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void startPlayer() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The alarm shadow is taken from the same activity's service, so it sees exactly the
        // alarms that the sender sets through it.
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void registerNotificationChannelCreatesTheChannel() {
        LocalNotificationSender.registerNotificationChannel("news", "News");

        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void scheduleSetsOneExactAlarmAndTheSameCodeReplacesIt() {
        // Bracketing the call between two clock reads means a delay of 60 must put the trigger
        // between before + 60 000 and now + 60 000 ms, which shows the delay is seconds added to
        // the wall clock.
        long before = System.currentTimeMillis();
        LocalNotificationSender.schedule("news", "Title", "Body", 7, 60);
        // Reusing code 7 must leave one alarm whose intent holds the second call's text, so the
        // same code replaces the alarm rather than adding one.
        LocalNotificationSender.schedule("news", "New title", "New body", 7, 60);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Allow-while-idle together with WINDOW_EXACT requires an exact alarm that may fire even
        // while the device idles.
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        // getSavedIntent exposes the Intent inside the alarm's PendingIntent, which is where the
        // extras SUBJECT, BODY, REQUEST_CODE and CHANNEL_ID are checked.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("New title", intent.getStringExtra("SUBJECT"));
        assertEquals("New body", intent.getStringExtra("BODY"));
        assertEquals(7, intent.getIntExtra("REQUEST_CODE", 0));
        assertEquals("news", intent.getStringExtra("CHANNEL_ID"));
    }

    @Test
    public void firedAlarmPostsTheNotificationUnderItsRequestCode() {
        LocalNotificationSender.registerNotificationChannel("news", "News");
        LocalNotificationSender.schedule("news", "Title", "Body", 7, 60);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs what the fired alarm queued on the main looper, so the notification is
        // posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is looked up by id 7, the request code, so a later notification with
        // the same code would take its place.
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("news", n.getChannelId());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body is expected as the text, the big text and the ticker alike.
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Body", n.tickerText.toString());
        // FLAG_AUTO_CANCEL means tapping the notification dismisses it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The tap intent must open UnityPlayerActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        LocalNotificationSender.schedule("news", "Title", "Body", 7, 60);
        LocalNotificationSender.schedule("news", "Other", "Other body", 8, 120);
        // Code 7 (60 s) triggers before code 8 (120 s), so the earliest alarm peeked here is the
        // PendingIntent for code 7.
        PendingIntent cancelled = alarms.peekNextScheduledAlarm().operation;

        LocalNotificationSender.cancel(7);

        assertTrue(shadowOf(cancelled).isCanceled());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm that remains must be code 8, which shows that cancel(7) matched by request
        // code alone.
        assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }
}
