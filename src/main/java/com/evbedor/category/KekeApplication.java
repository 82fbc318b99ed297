/*
 * Application object that stores itself in a static field so getInstance and getContext can reach
 * it. On creation it also loads the saved user id and gives the notification service to
 * AlermReceiver's static field.
 */
package com.evbedor.category;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.evbedor.category.receiver.AlermReceiver;
import com.evbedor.category.utils.SPUtil;

public class KekeApplication extends Application {

    private static KekeApplication instance;

    /**
     * 当前登录用户的 id，启动时从 "set_user_id" 读出
     */
    public String userId;

    public static KekeApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userId = SPUtil.get("set_user_id", "");
        AlermReceiver.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
