/*
 * Robolectric tests that drive the app through its screens and check what it reports to Firebase
 * Analytics. A shadow replaces FirebaseAnalytics's logEvent and setCurrentScreen, appends a
 * readable string for each call to the shared EVENTS and SCREENS lists, and then runs the
 * library's own method through a reflector. Before each test, TestUtil.startStub runs and both
 * lists are cleared. Each test then opens MainActivity as a new user would and waits up to ten
 * seconds for exact expected strings, because screens and loads finish asynchronously.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.app.promomaroc.activities.ExternalPageActivity;
import com.app.promomaroc.activities.ImageViewActivity;
import com.app.promomaroc.activities.PagesActivity;
import com.app.promomaroc.activities.SplashActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.RecordingAnalytics.class)
public class AnalyticsTest {
    /**
     * CopyOnWriteArrayList lets waitFor's contains checks run alongside appends without a
     * concurrent modification error.
     */
    static final List<String> SCREENS = new CopyOnWriteArrayList<>();
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** Notes each call the app makes on Firebase Analytics, then hands it on to the real library. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        @RealObject FirebaseAnalytics real;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // The TreeMap sorts parameters by key, so the string is stable: a search for coffee
            // logs "search{search_term=coffee}".
            TreeMap<String, Object> map = new TreeMap<>();
            for (String key : params.keySet()) {
                map.put(key, params.get(key));
            }
            EVENTS.add(name + map);
            // After recording, the call goes on to the real FirebaseAnalytics, so the app behaves
            // as it would without the shadow.
            reflector(Library.class, real).logEvent(name, params);
        }

        @Implementation
        protected void setCurrentScreen(Activity activity, String screenName, String screenClass) {
            // Stores only the name when name and class are equal, otherwise "name/class". The
            // expected lists hold bare names such as "ContactActivity", so the app passes the same
            // value for both.
            SCREENS.add(screenName.equals(screenClass) ? screenName : screenName + "/" + screenClass);
            reflector(Library.class, real).setCurrentScreen(activity, screenName, screenClass);
        }
    }

    @ForType(FirebaseAnalytics.class)
    interface Library {
        @Direct void logEvent(String name, Bundle params);
        @Direct void setCurrentScreen(Activity activity, String screenName, String screenClass);
    }

    @Before
    public void setUp() throws Exception {
        // The lists are static and shared by every test, so they are cleared here after the stub
        // starts and before anything is logged.
        TestUtil.startStub();
        SCREENS.clear();
        EVENTS.clear();
    }

    private static void waitFor(List<String> log, String entry) {
        // Polls for up to 10000 ms until the exact string appears in the given log.
        TestUtil.waitFor(entry, 10000, () -> log.contains(entry));
    }

    /** Opens the app from its launcher and passes the intro, as a new user does. */
    private static Activity openMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // SplashActivity starts its next screen asynchronously, so the test polls with peek, which
        // leaves the intent queued for getNextStartedActivity.
        TestUtil.waitFor("the intro", 10000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity intro = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        // Clicking start saves show_intro as false and queues MainActivity's intent, which
        // TestUtil.start then launches.
        intro.findViewById(R.id.btnStart).performClick();
        Activity main = TestUtil.start(shadowOf(intro).getNextStartedActivity());
        // The FeaturedFragment screen log marks the main screen as ready before the test goes on.
        waitFor(SCREENS, "FeaturedFragment");
        return main;
    }

    /**
     * Selects the drawer item with that id through the menu, without opening the drawer view.
     */
    private static void drawer(Activity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void everyScreenLogsItsView() throws Exception {
        Activity main = openMain();
        // Each step visits one screen in turn, so SCREENS must match the expected order exactly,
        // and any extra or missing log fails the final assertEquals.
        shadowOf(main).clickMenuItem(R.id.menu_authors);
        waitFor(SCREENS, "AuthorsFragment");
        shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
        waitFor(SCREENS, "BookmarksFragment");
        drawer(main, -1);
        waitFor(SCREENS, "PostGridFragment");
        // According to the expected list, the floating button opens the screen logged as
        // ContactActivity, and the settings item opens SettingsActivity.
        main.findViewById(R.id.fab).performClick();
        TestUtil.start(shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        TestUtil.start(shadowOf(main).getNextStartedActivity());
        // These activities are launched directly with their extras. The image URL is built from
        // the base address startStub returns.
        TestUtil.start(new Intent(main, PagesActivity.class).putExtra("post_id", "P201").putExtra("post_title", "About us"));
        TestUtil.start(new Intent(main, ExternalPageActivity.class).putExtra("httpURL", "https://example.org/"));
        TestUtil.start(new Intent(main, ImageViewActivity.class).putExtra("image_url", TestUtil.startStub() + "images/p2.png"));
        assertEquals(Arrays.asList("SplashActivity", "IntroScreen", "MainActivity", "FeaturedFragment",
                "AuthorsFragment", "BookmarksFragment", "PostGridFragment", "ContactActivity", "SettingsActivity",
                "PagesActivity", "ExternalPageActivity", "ImageViewActivity"), SCREENS);
    }

    @Test
    public void searchLogsTheTermAndItsResults() throws Exception {
        Activity main = openMain();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("coffee", true);
        TestUtil.waitFor("the results", 10000,
                () -> TestUtil.texts(main.findViewById(R.id.frame_container)).contains("Weekend coffee deals"));
        // Exactly two events must be logged from openMain onward: the search and its results view,
        // both carrying the term.
        assertEquals(Arrays.asList("search{search_term=coffee}", "view_search_results{search_term=coffee}"), EVENTS);
    }

    @Test
    public void listActionsLogTheirSource() throws Exception {
        Activity main = openMain();
        drawer(main, -1);
        // Going by the expected strings, the recent list logs an empty label, and a category logs
        // its name as the action with the label "View".
        waitFor(EVENTS, "Recent View{action=Recently Added, label=}");
        drawer(main, 2);
        waitFor(EVENTS, "Category View{action=Deals, label=View}");
        shadowOf(main).clickMenuItem(R.id.menu_authors);
        waitFor(SCREENS, "AuthorsFragment");
        RecyclerView authors = main.findViewById(R.id.list_view);
        // All three author rows must be laid out before the touch reaches the first one.
        TestUtil.waitFor("the authors", 10000, () -> authors.getChildCount() == 3);
        long t = SystemClock.uptimeMillis();
        // A DOWN then an UP at (10, 10), 50 ms apart, makes a tap on the first row. The expected
        // event carries that author's posts as the action and 2 as the label.
        authors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        authors.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(EVENTS, "Author View{action=Sara Amrani's posts, label=2}");
    }
}
