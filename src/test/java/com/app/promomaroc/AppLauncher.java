/*
 * Runs as a JUnit test and prints instead of asserting. It starts TestUtil's stub and launches
 * SplashActivity, then follows whatever activity the splash starts, clicking through the intro if
 * that is what opened. It waits up to 20 seconds for the featured pager and some grid text. It
 * then builds one block with the main screen's class, toolbar title, drawer item titles, slider
 * texts and section texts.
 */
package com.app.promomaroc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.app.promomaroc.activities.SplashActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (tools/start), not a test: starts the API stand-in, launches the app
 * from its launcher, SplashActivity, passes the intro as a user would, and prints what the main
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // printed as one block at the end, after Robolectric's own messages (CloseGuard etc.)
        StringBuilder out = new StringBuilder("\n===== tools/start: the app's main screen =====\n");
        // The address returned by startStub is printed as the API address.
        out.append("API stand-in: ").append(TestUtil.startStub()).append('\n');
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitFor("the splash to open the next screen", 20000,
                () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity next = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        // The intro is handled only if the splash opened it; otherwise the started activity is
        // taken as the main screen.
        if (next.getClass().getSimpleName().equals("IntroScreen")) {
            out.append("Intro: ").append(TestUtil.texts(next.getWindow().getDecorView())).append('\n');
            next.findViewById(R.id.btnStart).performClick();
            next = TestUtil.start(shadowOf(next).getNextStartedActivity());
        }
        final Activity main = next;
        // Waits for the pager and for at least one text in grid_view_wrapper, so the printed
        // sections do not come from an unfinished load.
        TestUtil.waitFor("the featured posts", 20000, () -> main.findViewById(R.id.view_pager) != null
                && TestUtil.texts(main.findViewById(R.id.grid_view_wrapper)).size() > 0);
        out.append("Screen: ").append(main.getClass().getSimpleName()).append('\n');
        // The cast is needed because getSupportActionBar exists only on AppCompatActivity.
        out.append("Toolbar title: ").append(((AppCompatActivity) main).getSupportActionBar().getTitle()).append('\n');
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder drawer = new StringBuilder();
        // Joins drawer titles with " | " and no separator before the first, so three items give "A
        // | B | C".
        for (int i = 0; i < menu.size(); i++) {
            drawer.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        }
        out.append("Drawer: ").append(drawer).append('\n');
        out.append("Featured slider: ").append(TestUtil.texts(main.findViewById(R.id.view_pager))).append('\n');
        out.append("Sections: ").append(TestUtil.texts(main.findViewById(R.id.grid_view_wrapper))).append('\n');
        System.out.println(out.append("=====").toString());
    }
}
