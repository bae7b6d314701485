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
        System.out.println("API stand-in: " + TestUtil.startStub());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitFor("the splash to open the next screen", 20000,
                () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity next = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        if (next.getClass().getSimpleName().equals("IntroScreen")) {
            System.out.println("Intro: " + TestUtil.texts(next.getWindow().getDecorView()));
            next.findViewById(R.id.btnStart).performClick();
            next = TestUtil.start(shadowOf(next).getNextStartedActivity());
        }
        final Activity main = next;
        TestUtil.waitFor("the featured posts", 20000, () -> main.findViewById(R.id.view_pager) != null
                && TestUtil.texts(main.findViewById(R.id.grid_view_wrapper)).size() > 0);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Toolbar title: " + ((AppCompatActivity) main).getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder drawer = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            drawer.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + drawer);
        System.out.println("Featured slider: " + TestUtil.texts(main.findViewById(R.id.view_pager)));
        System.out.println("Sections: " + TestUtil.texts(main.findViewById(R.id.grid_view_wrapper)));
    }
}
