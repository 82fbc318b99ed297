/*
 * Tracks live activities in one shared stack in the order they were added. The most recently added
 * activity that has not yet been removed counts as the current one.
 */
package com.evbedor.category;

import android.app.Activity;

import java.util.Stack;

/**
 * 记录打开的 Activity，栈顶为当前 Activity
 */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public Activity currentActivity() {
        // Returns null when no activity is registered.
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }
}
