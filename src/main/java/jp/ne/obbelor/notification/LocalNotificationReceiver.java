/*
 * Turns an alarm broadcast into a posted notification. onReceive reads the body, title, request
 * code and channel id extras that LocalNotificationSender.schedule stores. It then builds a
 * notification whose tap opens the app's launch activity, adds the app icon as the large icon when
 * it can be decoded, and posts it using the request code as the notification id.
 */
package jp.ne.obbelor.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String msgBody = intent.getStringExtra("BODY");
        String msgTitle = intent.getStringExtra("SUBJECT");
        // A missing code defaults to 0. The same value serves as the PendingIntent request code
        // and the notification id, so a later notification with the same code replaces the earlier
        // one.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        // On Android O and later this must name a channel created by registerNotificationChannel
        // for the notification to appear.
        String channelId = intent.getStringExtra("CHANNEL_ID");

        PackageManager packageManager = context.getPackageManager();

        PendingIntent contentIntent = createContentIntent(context, packageManager, requestCode);
        
        // The body is used three times: as the collapsed text, as the ticker, and as the big-text
        // style, so long bodies show in full when expanded.
        NotificationCompat.Builder notificationBuilder = createBuilder(context, channelId)
            .setContentIntent(contentIntent)
            .setContentTitle(msgTitle)
            .setContentText(msgBody)
            .setTicker(msgBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody));

        // This is null when the package lookup fails or the icon cannot be decoded as a bitmap; in
        // that case no large icon is set.
        Bitmap largeIcon = createLargeIcon(context, packageManager);
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        NotificationManagerCompat.from(context).notify(requestCode, notificationBuilder.build());
    }

    private static PendingIntent createContentIntent(Context context, PackageManager packageManager, int requestCode) {
        String packageName = context.getPackageName();
        // Resolves the app's launcher activity, so a tap brings the app to the front.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
    
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same request code,
        // replacing its extras.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Bitmap createLargeIcon(Context context, PackageManager packageManager) {
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return BitmapFactory.decodeResource(context.getResources(), appInfo.icon);
    }

    private static NotificationCompat.Builder createBuilder(Context context, String channelId) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Looks up the small icon by name at runtime in the app's own package; getIdentifier
        // returns 0 when no such drawable exists.
        int icon = resources.getIdentifier("notification_icon", "drawable", packageName);

        // setWhen stamps the time of delivery, not of scheduling. setAutoCancel removes the
        // notification when it is tapped.
        return new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true);
    }

}
