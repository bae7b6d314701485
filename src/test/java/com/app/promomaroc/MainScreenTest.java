/*
 * Tests the main screen's navigation: the drawer header and entries, and custom-menu entries that
 * open other activities. They also cover launch extras, back handling with the exit dialog, the
 * social button, the contact button, the ad banner, the settings style, the AppConfig layout
 * switches and the tabbed MainTabModeActivity. startApp runs the real start path from the splash
 * and passes the intro screen when it appears. For the custom menu, a second Python server is
 * started once per JVM on a rewritten data file, and AppConfig.siteUrl is pointed at it.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.promomaroc.activities.*;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Base address of the custom-menu server, null until the first startCustomMenuApp. It is
     * static so the process starts once for the whole run.
     */
    private static String customSite;

    /** The app's start: the splash loads the menus, the intro is passed, the main screen opens. */
    static Activity startApp() throws Exception {
        // Whether IntroScreen or MainActivity follows the splash depends on the stored intro
        // preference.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitFor("the next screen", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity next = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        // On a first run the splash opens IntroScreen, whose start button leads to the main
        // screen.
        if (next instanceof IntroScreen) {
            next.findViewById(R.id.btnStart).performClick();
            next = TestUtil.start(shadowOf(next).getNextStartedActivity());
        }
        return next;
    }

    /** Starts the app against a second stand-in whose data has menu_mode custom_menu. */
    private static Activity startCustomMenuApp() throws Exception {
        if (customSite == null) {
            // Writes a copy of stubs/api/data.json where only menu_mode differs. The copy is
            // deleted when the JVM exits.
            File data = File.createTempFile("custom", ".json");
            data.deleteOnExit();
            Files.writeString(data.toPath(), Files.readString(new File("stubs/api/data.json").toPath())
                    .replace("\"menu_mode\": \"categories\"", "\"menu_mode\": \"custom_menu\""));
            // A shutdown hook destroys the server process when the JVM ends, because it would
            // outlive the test run otherwise.
            Process p = new ProcessBuilder("python3", "stubs/api/server.py", "--data", data.getPath()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Blocks until the server prints its first line, drops a five-character prefix and
            // uses the rest as the port in the base URL.
            customSite = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().substring(5) + "/";
        }
        // siteUrl is static, so requests built from it go to the custom server from here on.
        AppConfig.siteUrl = customSite;
        return startApp();
    }

    private static Activity startTabs(Activity main) throws Exception {
        // MainTabModeActivity is started directly from the main screen's context rather than
        // through a menu.
        return TestUtil.start(new Intent(main, MainTabModeActivity.class));
    }

    private static void waitText(View view, String text) {
        TestUtil.waitFor(text, 20000, () -> TestUtil.texts(view).contains(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on the first screen asks to exit; Yes closes it. */
    private static void backAndExit(Activity a) {
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestUtil.texts(dialog.getWindow().getDecorView()).contains("Do you want to close the app?"));
        // The positive button confirms exit. Idling runs the click, so finishing has begun before
        // the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    private static Fragment shown(Activity a) {
        // The fragment currently in frame_container, where the main screen puts each page.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String arg(Activity a, String key) {
        // String.valueOf makes a missing argument read as the text "null".
        return String.valueOf(shown(a).getArguments().get(key));
    }

    private static CharSequence title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle();
    }

    private static Menu drawer(Activity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    /** Picks a drawer item and waits for a text of its screen. */
    private static CharSequence open(Activity main, int id, String text) {
        // Goes through the NavigationView's own item listener, which is closer to a real tap than
        // calling the handler directly.
        drawer(main).performIdentifierAction(id, 0);
        idle();
        waitText(main.findViewById(R.id.frame_container), text);
        return title(main);
    }

    private static List<String> drawerTitles(Activity main) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawer(main).size(); i++) {
            out.add(drawer(main).getItem(i).getTitle().toString());
        }
        return out;
    }

    /** Checks the tab titles and that tab i shows texts[i] (null: not checked). */
    private static void checkTabs(Activity tabs, List<String> titles, String... texts) {
        // Tab titles are read as the texts of the tab strip, in order.
        assertEquals(titles, TestUtil.texts(tabs.findViewById(R.id.tabs)));
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                pager.setCurrentItem(i, false);
                waitText(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView(), texts[i]);
            }
        }
    }

    @Test
    public void drawerShowsTheHeaderAndCategoriesAndOpensThem() throws Exception {
        TestUtil.startStub();
        Activity main = startApp();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(List.of("Promo Maroc", "Version 1.0"), TestUtil.texts(header).subList(0, 2));
        assertNotNull(((ImageView) header.findViewById(R.id.appIcon)).getDrawable());
        // Fixed entries come first, then one per category, so Home appears twice: as the fixed
        // first entry and as a category.
        assertEquals(List.of("Home", "Recently Added", "Deals", "Electronics", "Travel", "Home"), drawerTitles(main));
        assertEquals("Recently Added", open(main, -1, "TV trade-in offer"));
        assertEquals("Electronics", open(main, 3, "Smartwatch flash sale"));
        // Entry 0 brings back the featured fragment, which has no single text to wait for, so its
        // type is checked instead.
        drawer(main).performIdentifierAction(0, 0);
        idle();
        assertTrue(shown(main) instanceof app.featured.FeaturedFragment);
    }

    @Test
    public void customMenuEntriesOpenTheirScreensAndTabs() throws Exception {
        Activity main = startCustomMenuApp();
        // The last two custom entries are a page and an outside link. They start activities,
        // checked below, instead of swapping the fragment.
        assertEquals(List.of("Home", "Recently Added", "Deals", "Casablanca", "Weekend", "About us", "Example.org"), drawerTitles(main));
        assertEquals("Casablanca", open(main, 3, "Smartwatch flash sale"));
        assertEquals("TAXONOMY", arg(main, "pageType"));
        assertEquals("Weekend", open(main, 4, "Grocery savings this week"));
        assertEquals("POST_TAG", arg(main, "pageType"));
        // Entries 5 and 6 start other activities, so the title stays on the last list opened,
        // Weekend.
        drawer(main).performIdentifierAction(5, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("P201", page.getStringExtra("post_id"));
        drawer(main).performIdentifierAction(6, 0);
        Intent custom = shadowOf(main).getNextStartedActivity();
        assertEquals(ExternalPageActivity.class.getName(), custom.getComponent().getClassName());
        assertEquals("https://example.org/", custom.getStringExtra("httpURL"));
        assertEquals("Weekend", title(main));
        // In tab mode the custom menu's lists become tabs. Only the last two are checked for
        // content.
        checkTabs(startTabs(main), List.of("Recent", "Deals", "Casablanca", "Weekend"),
                null, null, "Smartwatch flash sale", "Grocery savings this week");
    }

    @Test
    public void launchExtrasOpenThatEntryAndBackGoesBackThenAsksToExit() throws Exception {
        TestUtil.startStub();
        // intent_cat_id and intent_cat_name open that category first, titled by the name.
        Activity main = TestUtil.start(new Intent(startApp(), MainActivity.class)
                .putExtra("intent_cat_id", "4").putExtra("intent_cat_name", "Travel"));
        waitText(main.findViewById(R.id.frame_container), "Train pass discounts");
        assertEquals("Travel", title(main));
        open(main, -1, "TV trade-in offer");
        // Back pops the Recently Added list and returns to the category opened at launch.
        main.onBackPressed();
        idle();
        assertEquals("12", arg(main, "categoryId"));
        // With nothing left on the back stack, back now asks to exit.
        backAndExit(main);
    }

    @Test
    public void socialButtonFabContactAndAdBanner() throws Exception {
        TestUtil.startStub();
        Activity main = startApp();
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.facebook_btn).performClick();
        idle();
        assertEquals("https://www.facebook.com/examplepage", arg(main, "httpURL"));
        assertEquals("Follow us on Facebook", title(main));
        main.onBackPressed();
        idle();
        // Back removes the web fragment, leaving one child in the frame, and returns to Home.
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.frame_container)).getChildCount());
        assertEquals("Home", title(main));
        AdView ad = main.findViewById(R.id.adView);
        assertTrue(ad.getVisibility() == View.VISIBLE && ad.getAdListener() != null);
        // The floating button opens ContactActivity, whose email button builds an ACTION_SENDTO
        // mailto intent.
        main.findViewById(R.id.fab).performClick();
        Activity contact = TestUtil.start(shadowOf(main).getNextStartedActivity());
        assertTrue(contact instanceof ContactActivity);
        contact.findViewById(R.id.btnEmail).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@deals-site.example", mail.getDataString());
    }

    @Test
    public void settingsStyleIsSavedAndUsedByLists() throws Exception {
        TestUtil.startStub();
        Activity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = TestUtil.start(shadowOf(main).getNextStartedActivity());
        // Picking the large style writes it to preferences at once. The main screen's next list
        // uses it without a restart, and only large rows show the description text waited for
        // below.
        settings.findViewById(R.id.styleLarge).performClick();
        assertEquals("large", AppController.getInstance().getPreferencesHelper().getFeedViewStyle());
        open(main, -1, "Food baskets with dates, tea and sweets.");
    }

    @Test
    public void appConfigSwitches() throws Exception {
        TestUtil.startStub();
        Activity main = startApp();
        // The flags are static, so the finally block resets them even when an assert fails,
        // keeping later tests in this JVM unaffected.
        AppConfig.isRtl = true;
        AppConfig.reverseLayout = true;
        try {
            open(main, -1, "TV trade-in offer");
            RecyclerView rows = main.findViewById(R.id.list_view);
            // With isRtl, each row's rtlView is laid out right to left.
            assertEquals(View.LAYOUT_DIRECTION_RTL, rows.getChildAt(0).findViewById(R.id.rtlView).getLayoutDirection());
            shadowOf(main).clickMenuItem(R.id.menu_authors);
            waitText(main.findViewById(R.id.frame_container), "Sara Amrani");
            rows = main.findViewById(R.id.list_view);
            // With reverseLayout, the authors list's LinearLayoutManager is reversed.
            assertTrue(((LinearLayoutManager) rows.getLayoutManager()).getReverseLayout());
            // The default locale is still English before the Arabic flag is set.
            assertEquals("en", Locale.getDefault().getLanguage());
            AppConfig.forceArabicLocale = true;
            // Set before ContactActivity starts, the flag gives that activity an Arabic
            // configuration, so system strings resolve to their Arabic text.
            Activity contact = TestUtil.start(new Intent(main, ContactActivity.class));
            assertEquals("ar", contact.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("حسنًا", contact.getString(android.R.string.ok));
        } finally {
            AppConfig.isRtl = false;
            AppConfig.reverseLayout = false;
            AppConfig.forceArabicLocale = false;
        }
    }

    @Test
    public void tabModeInCategoriesModeHasFeaturedRecentAndACategoryTabEach() throws Exception {
        TestUtil.startStub();
        // In categories mode, Featured and Recent come before one tab per category. Tabs 1 and 2
        // are checked for content.
        checkTabs(startTabs(startApp()), List.of("Featured", "Recent", "Deals", "Electronics", "Travel", "Home"),
                null, "TV trade-in offer", "Furniture outlet opening");
    }

    @Test
    public void tabModeSearchAndBookmarksShowOverTheTabsAndBackReturns() throws Exception {
        TestUtil.startStub();
        Activity tabs = startTabs(startApp());
        View content = tabs.findViewById(R.id.rLayout);
        View tabLayout = tabs.findViewById(R.id.tabs);
        // In tab mode, bookmarks hide the tab strip and show the rLayout content over the pager.
        shadowOf(tabs).clickMenuItem(R.id.menu_bookmarks);
        idle();
        assertTrue(content.getVisibility() == View.VISIBLE && tabLayout.getVisibility() == View.GONE);
        assertTrue(shown(tabs) instanceof app.featured.BookmarksFragment);
        // Back closes the overlay and restores the tabs rather than leaving the activity.
        tabs.onBackPressed();
        assertTrue(content.getVisibility() == View.GONE && tabLayout.getVisibility() == View.VISIBLE);
        ((SearchView) shadowOf(tabs).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("coffee", true);
        waitText(content, "Weekend coffee deals");
        assertEquals(View.GONE, tabLayout.getVisibility());
        tabs.onBackPressed();
        assertEquals(View.VISIBLE, tabLayout.getVisibility());
        // With no overlay open, back asks to exit.
        backAndExit(tabs);
    }
}
