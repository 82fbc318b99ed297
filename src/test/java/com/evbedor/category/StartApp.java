/*
 * Prints the view tree of the launcher activity as indented text, so the start-up screen can be
 * inspected without a device. It finds the launcher class from the manifest at runtime instead of
 * naming MainActivity, and prints only the application and activity names plus the visible views.
 */
package com.evbedor.category;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app (not one of the tests): Robolectric starts the application,
 * then the launcher activity from the manifest, and this prints what that activity shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The name comes from the manifest, so the cast cannot be checked at compile time.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted to the main looper during start-up, so posted text or visibility
        // changes appear in the printout.
        ShadowLooper.idleMainLooper();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        // android.R.id.content is the frame that holds the layout passed to setContentView.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Covers subclasses too, so Button and EditText also print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, e.g. a TextView inside a LinearLayout at the root
                // prints with four spaces before it.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
