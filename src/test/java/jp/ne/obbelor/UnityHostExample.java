/*
 * Runs the notification and sound plugin calls end to end under Robolectric and prints what each
 * step left behind. The activity is built first, and its onCreate sets
 * UnityPlayer.currentActivity. Each System property, such as channel, code, delay or sound,
 * overrides a default. Alarms are fired by hand and the main looper is idled so that queued work
 * runs at once. The SoundPool shadow, read from SoundPlayer's private mSoundPool field, supplies
 * the playing, stopped and paused state that is printed.
 */
package jp.ne.obbelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import device.ShadowDeviceSoundPool;
import jp.ne.obbelor.notification.LocalNotificationSender;
import jp.ne.obbelor.unityplugin.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the engine's part (starts UnityPlayerActivity) and the game's part (the calls its
 * C# scripts make), then prints what the app did. Run with {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so currentActivity is set
        // before any plugin call.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        String channel = System.getProperty("channel", "news");
        // A non-numeric -Dcode or -Ddelay makes parseInt throw NumberFormatException, which fails
        // the run.
        int code = Integer.parseInt(System.getProperty("code", "1"));

        LocalNotificationSender.registerNotificationChannel(channel, System.getProperty("channelName", "News"));
        // The last argument is a delay in seconds: the default 60 puts the trigger about 60 000 ms
        // ahead, as LocalNotificationTest checks.
        LocalNotificationSender.schedule(channel, System.getProperty("title", "Hello"),
                System.getProperty("body", "Your stamina is full."), code, Integer.parseInt(System.getProperty("delay", "60")));
        // The alarm service's part: the alarm fires and the broadcast is delivered.
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Only one alarm is pending here, so the earliest one peeked is the alarm just scheduled,
        // and firing it sends its PendingIntent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs whatever the fired alarm queued on the main looper, so the notification list below
        // reflects the delivered broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("posted: id=" + posted.getId() + " channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // A different request code keeps this alarm apart from the first, and the one-hour delay
        // keeps it pending until it is cancelled.
        LocalNotificationSender.schedule(channel, "Later", "Cancelled before it fires.", code + 1, 3600);
        System.out.print("alarms scheduled: " + alarms.getScheduledAlarms().size());
        LocalNotificationSender.cancel(code + 1);
        System.out.println(", after cancel: " + alarms.getScheduledAlarms().size());

        SoundPlayer player = new SoundPlayer(activity);
        player.SoundInit(2);
        // The pool is private, so it is read by reflection after SoundInit, and its shadow is cast
        // to ShadowDeviceSoundPool.
        ShadowDeviceSoundPool pool = Shadow.extract(ReflectionHelpers.<SoundPool>getField(player, "mSoundPool"));
        int id = player.loadSound(System.getProperty("sound", "click.wav"));
        System.out.println("loadSound: id=" + id + ", missing asset: id=" + player.loadSound("missing.wav"));
        // ShadowDeviceSoundPool reports each load through a message posted to the main looper;
        // without this idle every play below would find the sample unloaded.
        shadowOf(Looper.getMainLooper()).idle();
        player.setVolume(0.5f);
        // With SoundInit(2) the third play goes past the limit, and SoundPlayerTest expects the
        // oldest stream to be stopped, so the print shows two playing and one stopped.
        for (int i = 0; i < 3; i++) {
            player.playSound(id, 0);
        }
        System.out.println("played 3 times: playing=" + pool.getPlayingStreams() + " stopped=" + pool.getStoppedStreams());
        player.stopSound(id);
        System.out.println("stopSound: playing=" + pool.getPlayingStreams().keySet() + " stopped=" + pool.getStoppedStreams());
        player.autoPause();
        System.out.print("autoPause: paused=" + pool.isPaused());
        player.autoResume();
        System.out.println(", autoResume: paused=" + pool.isPaused());
        player.unloadSound(id);
        // The second unload finds nothing to remove, and the play that follows gets stream 0 from
        // the shadow because the sample has left loadedSamples.
        player.unloadSound(id);
        player.playSound(id, 0);
        System.out.println("unloadSound twice, then playSound: playing=" + pool.getPlayingStreams().keySet());
        player.releaseSound();
        System.out.println("releaseSound: playing=" + pool.getPlayingStreams().keySet() + " stopped=" + pool.getStoppedStreams());
        // Prints the plugin's messages, such as those for the missing asset and the repeated
        // unload.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SoundPluginUnity")) {
            System.out.println("log: " + item.msg);
        }
    }
}
