/*
 * Shows status-bar notifications when a broadcast arrives or when other code calls in. onReceive
 * stores the receiving context in a static field and posts a fixed study reminder that opens
 * MainActivity. The other three static methods form a chain: an activity class becomes an Intent,
 * the Intent becomes a PendingIntent, and that is attached to a notification posted through the
 * shared static notificationManager.
 */
package com.evbedor.category.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbedor.category.MainActivity;
import com.evbedor.category.R;

public class AlermReceiver extends BroadcastReceiver {

    public static final String mainActivityName = "AbsMainActivity";

    /**
     * Each notification from showPendingNotification uses this id, so a new one replaces the
     * previous one still shown; the study reminder uses id 0 and stays separate.
     */
    public static int notificationId = 10001111;

    static Context appContext;

    public static NotificationManager notificationManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept static because showStudyReminder takes no parameters, so this must be set before
        // that method runs.
        appContext = context;

        showStudyReminder();
    }

    public static void showStudyReminder() {

        Notification notification = new Notification();
        CharSequence tickerText = "学习时间到了...";
        CharSequence contentTitle = "示例应用学习提醒";
        CharSequence contentText = "学习时间到了，要加油哦~~~";
        notification.tickerText = tickerText;
        notification.icon = R.mipmap.ic_launcher;
        notification.defaults = Notification.DEFAULT_SOUND;
        // Tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent();
        intent.setClass(appContext, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Action MAIN with the LAUNCHER category makes the tap start MainActivity the way the
        // launcher would.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        notification.contentIntent = pendingIntent;
        NotificationManager nManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // recoverBuilder turns the legacy fields set above into a builder, which then adds the
        // title, text and tap intent.
        notification = Notification.Builder.recoverBuilder(appContext, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pendingIntent).build();
        nManager.notify(0, notification);
    }

    public static void showActivityNotification(String mainActivityName, int priority, int iconId, String contentTitle,
                                                String contentText, Class<? extends Activity> notificationClass, Context context, boolean showIntent) {

        Intent intent = new Intent(context, notificationClass);
        // If the target activity is already on top of its task, it receives the intent instead of
        // a new instance starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        showIntentNotification(mainActivityName, priority, iconId, contentTitle, contentText, intent, context, showIntent);
    }

    public static void showIntentNotification(String mainActivityName, int priority, int iconId, String contentTitle,
                                              String contentText, Intent intent, Context context, boolean showIntent) {
        // Request code 0 is shared across calls, so FLAG_CANCEL_CURRENT cancels any earlier
        // matching PendingIntent and lets this one carry the new intent's extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        showPendingNotification(mainActivityName, priority, iconId, contentTitle, contentText, pendingIntent, context, showIntent);
    }

    public static void showPendingNotification(String mainActivityName, int priority, int iconId, String contentTitle,
                                               String contentText, PendingIntent pendingIntent, Context context, boolean showIntent) {

        Notification notification = new Notification();

        notification.icon = iconId;
        notification.tickerText = contentText;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pendingIntent).build();

        // notificationManager is assigned by KekeApplication when the app starts
        notificationManager.notify(notificationId, notification);
    }
}
