/*
 * Checks the start-up path under Robolectric: the application instance, the manifest launcher, and
 * the launcher activity becoming current and visible.
 */
package com.evbedor.category;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsThenTheLauncherActivity() {
        // Robolectric creates the manifest application before the test runs;
        // KekeApplication.getInstance must return that same object.
        assertSame(RuntimeEnvironment.getApplication(), KekeApplication.getInstance());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start, resume and makes the window visible, so layout and visibility
        // checks below are meaningful.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertSame(activity, AppManager.getInstance().currentActivity());
        // isShown is true only if the view and all its ancestors are visible and attached.
        assertTrue(activity.findViewById(R.id.main_content).isShown());
    }
}
