/*
 * Smoke tests that start the app under Robolectric. The splash screen must render its version
 * label. Each activity the package manager reports from the manifest must start without finishing
 * itself, and the splash is the one activity exempt from that check.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.app.promomaroc.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashStartsAndShowsTheVersion() throws Exception {
        TestUtil.startStub();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.AppVersion)).getText().toString());
    }

    @Test
    public void everyActivityInTheManifestStarts() throws Exception {
        TestUtil.startStub();
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count pins the manifest, so adding or removing an activity fails here first and this
        // number must move with it.
        assertEquals(10, activities.length);
        for (ActivityInfo info : activities) {
            // Each activity gets the post, title, address and image extras, so screens that read
            // those keys find values at start.
            Intent intent = new Intent().setClassName(context, info.name)
                    .putExtra("post_id", "P101").putExtra("post_title", "A post")
                    .putExtra("httpURL", "http://127.0.0.1:9/").putExtra("image_url", "http://127.0.0.1:9/a.png");
            // MainActivity is started with an empty intent instead, so it opens on its default
            // screen.
            if (info.name.endsWith(".MainActivity")) {
                intent = new Intent().setClassName(context, info.name);
            }
            Activity activity = TestUtil.start(intent);
            // The activity name is the assertion message, so a failure names the screen that
            // closed itself.
            assertFalse(info.name, activity.isFinishing() && !info.name.endsWith("SplashActivity"));
        }
    }
}
