/*
 * Drives the main screen's Home page and its lists as a user would. startApp runs the splash,
 * waits for it to launch its next screen and starts that MainActivity, online or offline. Helpers
 * pick drawer entries or toolbar menu items, flush pending fragment transactions, and wait for a
 * view to show. They also measure and lay out the shown RecyclerView at 1080 by 600, so its rows
 * are bound and can be read or tapped. TestUtil.setOnline and TestUtil.answerWith change the
 * network state and answers between steps, so one test can walk through errors, empty feeds,
 * caches and rechecks.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.activities.SplashActivity;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndListsTest {
    /** A returning user's start: the splash against the stand-in, then the screen it opens, Home. */
    private static MainActivity startApp(boolean online) throws Exception {
        TestUtil.startStub();
        // With the intro off, the splash's next screen is MainActivity rather than IntroScreen,
        // which the cast on TestUtil.start's return relies on.
        AppController.getInstance().getPreferencesHelper().setShowIntro(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next activity asynchronously. Peeking leaves the intent queued so
        // getNextStartedActivity below can still consume it.
        TestUtil.waitFor("the splash", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Connectivity is set only once the splash has handed over, so in the offline case only
        // the main screen sees no network.
        TestUtil.setOnline(online);
        MainActivity main = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        if (online) {
            // Home is ready when its wrapper holds its two section views. Offline there is nothing
            // to wait for.
            TestUtil.waitFor("Home", 20000, () -> sections(main).getChildCount() == 2);
        }
        return main;
    }

    private static String title(MainActivity main) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private static ViewGroup sections(Activity main) {
        return main.findViewById(R.id.grid_view_wrapper);
    }

    /**
     * Returns the text colour of the i-th slider indicator dot, the only way the test can tell the
     * active dot from the others.
     */
    private static int dot(Activity main, int i) {
        return ((TextView) ((ViewGroup) main.findViewById(R.id.layout_dots)).getChildAt(i)).getCurrentTextColor();
    }

    @Test
    public void homeShowsTheSliderAndTheSectionsAndOpensTheirPosts() throws Exception {
        MainActivity main = startApp(true);
        assertEquals("Home", title(main));
        ViewPager pager = main.findViewById(R.id.view_pager);
        // A slide's texts are title, category, author line, then a publish date that is checked
        // only by its shape, not its exact day.
        List<String> page = TestUtil.texts(pager.getChildAt(0));
        assertEquals(List.of("Ramadan basket promotions", "Deals", "By Sara Amrani"), page.subList(0, 3));
        assertTrue(page.get(3), page.get(3).matches("Published \\w+ \\d+, 2024"));
        // Tapping a slide starts the post view with that post's id in the post_id extra.
        pager.getChildAt(0).performClick();
        assertEquals("P116", shadowOf(main).getNextStartedActivity().getStringExtra("post_id"));
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.layout_dots)).getChildCount());
        assertEquals(main.getColor(R.color.viewpager_active), dot(main, 0));
        // Without smooth scrolling the page switches at once, so the dot colours are already
        // updated when the asserts run.
        pager.setCurrentItem(2, false);
        assertEquals(main.getColor(R.color.viewpager_active), dot(main, 2));
        assertEquals(main.getColor(R.color.viewpager_inactive), dot(main, 0));
        // The first section's texts start with its header and More button, then its post titles.
        assertEquals(List.of("Deals", "More", "Ramadan basket promotions", "Furniture outlet opening"),
                TestUtil.texts(sections(main).getChildAt(0)).subList(0, 4));
        assertEquals("Electronics", TestUtil.texts(sections(main).getChildAt(1)).get(0));
        // Deals' fifth post, 106, is protected: it shows a lock and asks for the password.
        View locked = ((ViewGroup) sections(main).getChildAt(0).findViewById(R.id.recycler_view)).getChildAt(4);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.icon_lock).getVisibility());
        locked.performClick();
        // Nothing was started, so the tap on the locked row stopped before navigation.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The section's category button replaces Home with that category's list and retitles the
        // bar.
        sections(main).getChildAt(1).findViewById(R.id.btnCategory).performClick();
        assertEquals("TV trade-in offer", TestUtil.texts(shown(main)).get(0));
        assertEquals("Electronics", title(main));
    }

    @Test
    public void homeOfflineOffersRecheckThenShowsTheLastAnswer() throws Exception {
        MainActivity main = startApp(false);
        // Offline, Home shows a snackbar whose action rechecks the network, and its sections stay
        // empty.
        View recheck = shownView(main, R.id.snackbar_action);
        assertEquals(0, sections(main).getChildCount());
        TestUtil.setOnline(true);
        recheck.performClick();
        TestUtil.waitFor("Home", 20000, () -> sections(main).getChildCount() == 2);
        // Going offline before a new MainActivity starts proves Home is rebuilt from the last
        // stored answer. Both sections and the slider come back without the network.
        TestUtil.setOnline(false);
        MainActivity again = TestUtil.start(new Intent(main, MainActivity.class));
        assertEquals(2, sections(again).getChildCount());
        assertEquals("Ramadan basket promotions", TestUtil.texts(again.findViewById(R.id.view_pager)).get(0));
    }

    private static void select(MainActivity main, int menuId) {
        // Calls the activity's navigation handler directly with the drawer item for menuId. The
        // title checks below show that -1 opens Recently Added.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(menuId));
        // Fragment transactions are committed asynchronously. Running them now puts the new page
        // in the frame before the caller looks for it.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private static void openMenu(MainActivity main, int id) {
        // Drives the toolbar's options handler with the item found by id, as if it were tapped.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    private static View shownView(MainActivity main, int id) {
        main.getSupportFragmentManager().executePendingTransactions();
        // Polls until the view exists and isShown is true, so a view that is attached but hidden,
        // or sits in a hidden parent, does not count.
        TestUtil.waitFor("the view " + id, 20000, () -> main.findViewById(id) != null && main.findViewById(id).isShown());
        return main.findViewById(id);
    }

    /** The shown list with its rows, laid out 600 px high. */
    private static RecyclerView shown(MainActivity main) {
        RecyclerView list = (RecyclerView) shownView(main, R.id.list_view);
        // Rows arrive from network callbacks, so the adapter is polled before layout.
        TestUtil.waitFor("the rows", 20000, () -> list.getAdapter().getItemCount() > 0);
        // An explicit exact measure and layout binds view holders for the rows that fit in 600 px,
        // which row() and tap() read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out positions have a holder. A position outside the 600 px window returns null
        // here and the caller fails.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position) {
        // Touches 10 px inside the row's top-left. A down and then an up 50 ms later go through
        // the list's touch handling as a tap, not through performClick.
        int y = row(list, position).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static void waitForToast(String text) {
        TestUtil.waitFor("the toast " + text, 20000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting clears the latest toast, so a later wait for the same text needs a fresh
        // toast.
        ShadowToast.reset();
    }

    @Test
    public void recentPagesToTheLastPageAndRefreshRestarts() throws Exception {
        MainActivity main = startApp(true);
        select(main, -1);
        RecyclerView list = shown(main);
        assertEquals("Recently Added", title(main));
        assertEquals(List.of("Ramadan basket promotions", "Deals"), TestUtil.texts(row(list, 0)).subList(0, 2));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.icon_lock).getVisibility());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // Each poll scrolls far down to trigger the next page load. The list is complete once 19
        // rows are in and the refresh spinner has stopped.
        TestUtil.waitFor("the last page", 20000, () -> {
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 19 && !swipe.isRefreshing();
        });
        List<String> texts = TestUtil.texts(list);
        // The texts near the end carry the fourth page's marker, which proves loading went past
        // the first pages.
        assertEquals(List.of("Page 4", "Weekend coffee deals"), texts.subList(texts.size() - 4, texts.size() - 2));
        // Scrolling up and back to the end must not start another load once the last page is in.
        list.scrollBy(0, -500);
        list.scrollBy(0, 100000);
        assertFalse(swipe.isRefreshing());
        // SwipeRefreshLayout has no public getter for its listener. The test reads the private
        // mListener field by reflection and fires it like a pull-down, so a rename of that field
        // in the library breaks this test.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // A refresh empties the adapter at once, then page 1 loads again.
        assertEquals(0, list.getAdapter().getItemCount());
        TestUtil.waitFor("page 1 again", 20000, () -> TestUtil.texts(list).contains("Ramadan basket promotions"));
    }

    @Test
    public void drawerOpensTaxonomyAndTagLists() throws Exception {
        MainActivity home = startApp(true);
        // The splash saved the site's custom menu; in the custom_menu mode the drawer shows it.
        AppController.getInstance().getPreferencesHelper().setMenuMode("custom_menu");
        // A new MainActivity is needed for the drawer to be rebuilt in the new mode.
        MainActivity main = TestUtil.start(new Intent(home, MainActivity.class));
        TestUtil.waitFor("Home", 20000, () -> sections(main).getChildCount() == 2);
        select(main, 4);
        assertEquals("Laptop back-to-school bundle", TestUtil.texts(shown(main)).get(9));
        // The title check shows that entry 4 opens the Weekend list.
        assertEquals("Weekend", title(main));
        select(main, 3);
        assertEquals("Smartwatch flash sale", TestUtil.texts(shown(main)).get(6));
    }

    @Test
    public void listStylePicksTheRowLayoutAndTheImage() throws Exception {
        MainActivity main = startApp(true);
        // Every answer becomes a one-post feed whose description is 'Long text', so each row style
        // can be told apart by its content.
        TestUtil.answerWith(200, "{'total_pages': 1, 'feed': [{'id': 7, 'name': 'A', 'category': 'B', 'image_big': 'http://127.0.0.1:9/',"
                + " 'image': null, 'profilePic': '', 'timeStamp': '1', 'description': 'Long text', 'url': null,"
                + " 'is_protected': false, 'post_password': ''}]}");
        // Each style is stored in preferences and the list is reopened. Small hides the image,
        // large adds the description, and title-overlay makes the row a FrameLayout.
        for (String style : List.of("small", "large", "title-overlay")) {
            AppController.getInstance().getPreferencesHelper().setFeedViewStyle(style);
            select(main, -1);
            View row = row(shown(main), 0);
            // The style name is each assert's message, so a failure tells which style broke.
            assertEquals(style, style.equals("small") ? View.GONE : View.VISIBLE, row.findViewById(R.id.feedImage1).getVisibility());
            assertEquals(style, style.equals("large"), TestUtil.texts(row).contains("Long text"));
            assertEquals(style, style.equals("title-overlay"), row instanceof FrameLayout);
        }
    }

    @Test
    public void offlineListsShowTheirCacheElseOfferRecheck() throws Exception {
        MainActivity main = startApp(true);
        select(main, -1);
        // Loading the recent list once while online stores its answer for the offline pass.
        shown(main);
        TestUtil.setOnline(false);
        // Offline, the recent list comes back from that cache. Entry 3 was never loaded, so it
        // falls back to the recheck snackbar.
        select(main, -1);
        assertEquals("Ramadan basket promotions", TestUtil.texts(shown(main)).get(0));
        select(main, 3);
        View recheck = shownView(main, R.id.snackbar_action);
        TestUtil.setOnline(true);
        // Once online again, the recheck loads the list that failed.
        recheck.performClick();
        assertEquals("TV trade-in offer", TestUtil.texts(shown(main)).get(0));
    }

    @Test
    public void errorKeyHttpErrorNullFeedAndOfflineAuthors() throws Exception {
        MainActivity main = startApp(true);
        // Drawer entry 5 ends on the no-result view.
        select(main, 5);
        shownView(main, R.id.pbNoResult);
        TestUtil.setOnline(false);
        // Offline, the authors list shows the no-internet view.
        openMenu(main, R.id.menu_authors);
        shownView(main, R.id.pbNoInternet);
        TestUtil.setOnline(true);
        // An answer whose feed is null also ends on the no-result view.
        TestUtil.answerWith(200, "{'feed': null}");
        openMenu(main, R.id.menu_authors);
        shownView(main, R.id.pbNoResult);
        // An answer carrying an error key is shown as a toast with its text, both for the recent
        // list and for Home.
        TestUtil.answerWith(200, "{'error': 'Site closed'}");
        select(main, -1);
        waitForToast("Site closed");
        select(main, 0);
        waitForToast("Site closed");
        // An HTTP error's body is shown as code, colon, message. The loader must be hidden again
        // after each failure, for both the category list and the authors list.
        TestUtil.answerWith(404, "{'code': 'rest_category_invalid', 'message': 'No category.'}");
        select(main, 2);
        waitForToast("rest_category_invalid: No category.");
        assertEquals(View.GONE, main.findViewById(R.id.pbLoader).getVisibility());
        openMenu(main, R.id.menu_authors);
        waitForToast("rest_category_invalid: No category.");
        assertEquals(View.GONE, main.findViewById(R.id.pbLoader).getVisibility());
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        MainActivity main = startApp(true);
        select(main, -1);
        RecyclerView list = shown(main);
        // answerWith moves AppConfig.siteUrl, so the real address is kept here to be restored
        // after the failure.
        String site = AppConfig.siteUrl;
        TestUtil.answerWith(500, "{'code': 'down', 'message': 'Down.'}");
        // Scrolling to the end asks for the next page, which now fails with 500, and the toast
        // shows the body's code and message.
        TestUtil.waitFor("the error", 20000, () -> {
            list.scrollBy(0, 100000);
            return "down: Down.".equals(ShadowToast.getTextOfLatestToast());
        });
        // Row count after the failure. The later wait needs the count to grow past it.
        int rows = list.getAdapter().getItemCount();
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        AppConfig.siteUrl = site;
        // With the address restored, scrolling up and back down must ask for the failed page again
        // and append it.
        TestUtil.waitFor("the next page", 20000, () -> {
            list.scrollBy(0, -100);
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() > rows;
        });
    }

    @Test
    public void answersReachingScreensAlreadyLeftAreDropped() throws Exception {
        // Started offline, so the MainActivity built below also starts offline and shows the
        // recheck snackbar.
        startApp(false);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        View recheck = shownView(left.get(), R.id.snackbar_action);
        TestUtil.setOnline(true);
        // Recheck and the recent-list selection leave requests in flight, and the activity is
        // destroyed before they answer.
        recheck.performClick();
        select(left.get(), -1);
        left.pause().stop().destroy();
        // Waits 1.5 s of wall time inside TestUtil.waitFor, capped at 5 s, so answers arriving for
        // the destroyed screen have time to come in. The test passes if none of them throws.
        long end = System.currentTimeMillis() + 1500;
        TestUtil.waitFor("the other answers", 5000, () -> System.currentTimeMillis() > end);
    }

    @Test
    public void emptyImageFieldsAndASliderTheServerCountsOtherwise() throws Exception {
        MainActivity main = startApp(true);
        // All image fields are empty. One object serves as the post, the author, the comment
        // holder and each feed entry, so every screen below reads the same answer.
        String entry = "'id': 7, 'ID': 7, 'name': 'A', 'author': 'B', 'category': 'C', 'num_of_posts': '1', 'image_big': '', 'image': '',"
                + " 'avatar': '', 'profilePic': '', 'timeStamp': '1', 'description': '1', 'register_since': '1', 'url': null,"
                + " 'is_protected': false, 'post_password': ''";
        // total_items says 1 while the feed holds two entries. The slider follows the feed and
        // shows two slides.
        TestUtil.answerWith(200, "{" + entry + ", 'total_items': 1, 'total_pages': 1, 'story_content': 'S', 'comments': [{'author': 'K',"
                + " 'content': 'c', 'timeStamp': '1', 'profilePic': ''}], 'feed': [{" + entry + "}, {" + entry + "}]}");
        select(main, 0);
        TestUtil.waitFor("the slides", 20000, () -> ((ViewPager) main.findViewById(R.id.view_pager)).getChildCount() == 2);
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.layout_dots)).getChildCount());
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        select(main, -1);
        // An empty image string hides the row's image view.
        assertEquals(View.GONE, row(shown(main), 0).findViewById(R.id.feedImage1).getVisibility());
        // Back returns to Home, which must rebuild its slider with both slides.
        main.onBackPressed();
        TestUtil.waitFor("Home again", 20000, () -> main.findViewById(R.id.layout_dots) != null
                && ((ViewGroup) main.findViewById(R.id.layout_dots)).getChildCount() > 0);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        openMenu(main, R.id.menu_authors);
        assertEquals(View.GONE, row(shown(main), 0).findViewById(R.id.feedImage1).getVisibility());
        // The post screen is started directly with the post extras. Its comment's empty profilePic
        // must hide the avatar.
        Activity post = TestUtil.start(new Intent(main, PostViewActivity.class).putExtra("post_id", "P7").putExtra("post_title", "A"));
        RecyclerView comments = post.findViewById(R.id.comments);
        TestUtil.waitFor("the comment", 20000, () -> comments.getAdapter() != null);
        // A height spec of 0 is UNSPECIFIED mode with size 0, so the comment list measures to its
        // content.
        comments.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        comments.layout(0, 0, 1080, 600);
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.profilePic).getVisibility());
    }

    @Test
    public void authorsListOpensAnAuthorsPosts() throws Exception {
        MainActivity main = startApp(true);
        // The authors list is reached from the toolbar menu, not the drawer.
        openMenu(main, R.id.menu_authors);
        RecyclerView authors = shown(main);
        assertEquals("Authors", title(main));
        List<String> first = TestUtil.texts(row(authors, 0));
        assertEquals(List.of("Sara Amrani", "7 posts"), first.subList(0, 2));
        // The third text is a date, checked only by its year.
        assertTrue(first.get(2), first.get(2).endsWith("2023"));
        assertEquals(View.VISIBLE, row(authors, 0).findViewById(R.id.feedImage1).getVisibility());
        // Tapping an author replaces the list with that author's posts, titled with the possessive
        // form of the name.
        tap(authors, 0);
        assertEquals("Summer beach packages", TestUtil.texts(shown(main)).get(3));
        assertEquals("Sara Amrani's posts", title(main));
        // Back pops the author's posts. The pending transaction runs before the title is read.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Authors", title(main));
    }

    @Test
    public void searchListsTheMatches() throws Exception {
        MainActivity main = startApp(true);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Submitting with true fires the query listener, which opens the results list.
        search.setQuery("coffee", true);
        List<String> found = TestUtil.texts(shown(main));
        assertEquals("Search Results for: coffee", title(main));
        // Each row yields three texts here, so indices 0, 3 and 6 are the titles of the first
        // three rows.
        assertEquals(List.of("Coffee machine clearance", "Half price on kitchen knives", "Weekend coffee deals"),
                List.of(found.get(0), found.get(3), found.get(6)));
        // A query with no match ends on the no-result view.
        search.setQuery("zebra", true);
        shownView(main, R.id.pbNoResult);
    }
}
