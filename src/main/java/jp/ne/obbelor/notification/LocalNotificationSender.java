/*
 * Schedules and cancels local notifications from Unity. registerNotificationChannel creates the
 * channel on Android O and later. schedule packs the title, body, code and channel into a
 * broadcast PendingIntent for LocalNotificationReceiver and sets an exact wake-up alarm
 * delaySeconds ahead. cancel rebuilds a matching PendingIntent to remove that alarm. All three
 * methods read UnityPlayer.currentActivity, so they need a live activity. The request code links
 * the alarm, the broadcast and the notification id.
 */
package jp.ne.obbelor.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationSender
{
    public static void registerNotificationChannel(String channelId, String channelName) {
        //O未満の場合は何もしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // If a channel with this id already exists, calling this again leaves its importance
        // unchanged.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = UnityPlayer.currentActivity.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
    
    public static void schedule(String channelId, String title, String body, int requestCode, int delaySeconds) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("BODY", body);
        intent.putExtra("SUBJECT", title);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("CHANNEL_ID", channelId);
        
        // Scheduling again with the same request code reuses this PendingIntent, which replaces
        // the earlier alarm and its extras.
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // delaySeconds秒後
        calendar.add(Calendar.SECOND, delaySeconds);
        // For example, if now is 1,000,000 ms and delaySeconds is 90, the trigger is 1,090,000 ms.
        // A delay of zero or less gives a time already past, and the alarm fires promptly.
        long triggerTime = calendar.getTimeInMillis();

        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 時間設定
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, operation);
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, operation);
        }
    }

    public static void cancel(int requestCode) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // PendingIntent matching ignores extras, so this bare intent still matches the one built
        // in schedule when the request code is the same.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(operation);
        // After the alarm is removed, this also invalidates the PendingIntent itself, so the next
        // getBroadcast creates a fresh one.
        operation.cancel();
    }
}
