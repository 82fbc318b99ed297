/*
 * Checks with Robolectric that the reminder path posts the expected notifications and that both
 * WeChat callback activities finish as soon as they are launched. Each notification test triggers
 * the code, reads the posted notification back from the shadow NotificationManager by its id, then
 * checks its title, text, flags and the activity its content intent opens.
 */
package com.evbedor.category.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evbedor.category.MainActivity;
import com.evbedor.category.R;
import com.evbedor.category.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Reads the notification posted under this id from Robolectric's shadow of the app's
     * NotificationManager. If nothing was posted under that id it gives null, and the caller's
     * first assertion then fails with a NullPointerException.
     */
    private static Notification posted(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Unwraps the content PendingIntent to the Intent it was built from and returns that intent's
     * target class name, so the intent must name an explicit component.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void theAlarmBroadcastPostsTheStudyReminder() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, AlermReceiver.class));
        // Broadcast delivery is queued on the main looper, so it must be idled first; without
        // this, nothing has been posted yet when posted(0) runs.
        ShadowLooper.idleMainLooper();
        Notification reminder = posted(0);
        assertEquals("示例应用学习提醒", shadowOf(reminder).getContentTitle());
        assertEquals("学习时间到了，要加油哦~~~", shadowOf(reminder).getContentText());
        assertEquals("学习时间到了...", reminder.tickerText);
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), opens(reminder));
    }

    @Test
    public void showActivityNotificationPostsTheGivenIconTitleAndText() {
        AlermReceiver.showActivityNotification("Main", 0, R.mipmap.ic_launcher, "标题", "内容",
                LoginActivity.class, RuntimeEnvironment.getApplication(), true);
        // The test expects this call to post under 10001111, so the notification is read back
        // under that id.
        Notification notification = posted(10001111);
        assertEquals(R.mipmap.ic_launcher, notification.icon);
        assertEquals("标题", shadowOf(notification).getContentTitle());
        assertEquals("内容", shadowOf(notification).getContentText());
        assertEquals(LoginActivity.class.getName(), opens(notification));
    }

    @Test
    public void bothWeChatCallbacksStartAndFinish() {
        Activity voa = Robolectric.buildActivity(com.evbedor.voa.wxapi.WXEntryActivity.class).setup().get();
        Activity low = Robolectric.buildActivity(com.evbedor.voa.low.wxapi.WXEntryActivity.class).setup().get();
        // setup() drives each activity through create, start and resume. Both must have called
        // finish() by then for this single assertion to pass.
        assertTrue(voa.isFinishing() && low.isFinishing());
    }
}
