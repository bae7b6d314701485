/*
 * Robolectric tests of how SplashActivity picks the next screen and what it does when offline.
 * nextScreen waits for an activity start and peeks at it without consuming it, offlineSplash turns
 * the network off before building the splash, and dialog returns the newest dialog as an
 * AlertDialog. The offline cases are covered both after an earlier online run of the app through
 * MainScreenTest.startApp and without one. The last test checks that the intro appears on the
 * first start and that a second splash goes straight to MainActivity.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.app.promomaroc.activities.IntroScreen;
import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashOfflineTest {

    private static String nextScreen(Activity splash) {
        TestUtil.waitFor("the next screen", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Peeking leaves the intent queued, so a later getNextStartedActivity still returns it, as
        // the intro test relies on.
        return shadowOf(splash).peekNextStartedActivity().getComponent().getClassName();
    }

    private static Activity offlineSplash() {
        TestUtil.setOnline(false);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineWithCachedCategoriesOpensTheMainScreenAfterThreeSeconds() throws Exception {
        TestUtil.startStub();
        MainScreenTest.startApp();
        Activity splash = offlineSplash();
        // Nothing is started at 2900 ms, but something is after another 100 ms, which pins the
        // delay to between 2.9 and 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineWithoutCacheAsksAgainOnRecheckAndExitCloses() throws Exception {
        TestUtil.startStub();
        Activity splash = offlineSplash();
        AlertDialog first = dialog();
        assertTrue(TestUtil.texts(first.getWindow().getDecorView()).contains("No internet connection"));
        // The positive button rechecks the connection. Since the device is still offline, a new
        // dialog must replace the first one.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle();
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing() && !first.isShowing());
        // The negative button exits, so the splash must be finishing afterwards.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainScreenTest.idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void introIsShownOnTheFirstStartOnly() throws Exception {
        TestUtil.startStub();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(IntroScreen.class.getName(), nextScreen(splash));
        Activity intro = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        intro.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // A second splash built within the same test goes straight to MainActivity, so the fact
        // that the intro was seen outlives the intro activity.
        assertEquals(MainActivity.class.getName(), nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }
}
