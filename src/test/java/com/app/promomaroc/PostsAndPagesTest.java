/*
 * Robolectric tests that start activities from intents, wait through TestUtil.waitFor for
 * asynchronous loading from AppConfig.siteUrl, and then inspect the result: the HTML handed to the
 * description WebView, view texts, drawables, dialogs, toasts and started intents. The private
 * helpers share one flow. open builds a PagesActivity or subclass intent with post_id and
 * post_title, and loaded waits until the WebView has received its data. startApp walks from the
 * splash to MainActivity. rows, layout and tap drive RecyclerViews with real measure, layout and
 * touch events, and refresh calls a SwipeRefreshLayout's listener by reflection. Each test calls
 * TestUtil.startStub first; the drawer test also runs its own server process with edited data.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.promomaroc.activities.ExternalPageActivity;
import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.PagesActivity;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.activities.SplashActivity;
import com.app.promomaroc.app.AppConfig;
import com.google.android.material.navigation.NavigationView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Post view, bookmarks, protected posts, pages and their links, web pages and images. */
@RunWith(RobolectricTestRunner.class)
public class PostsAndPagesTest {

    @Test
    public void postShowsItsDetailsContentCommentsAndShares() throws Exception {
        TestUtil.startStub();
        // open passes the id as both post_id and post_title, so the title shown before loading is
        // the id itself.
        PostViewActivity post = open(PostViewActivity.class, "P116");
        // The details strip holds the category, author and publish date, in that order.
        assertEquals(List.of("Deals", "By Sara Amrani", "Published May 16, 2024"),
                TestUtil.texts(post.findViewById(R.id.post_details)));
        // The content is checked in the HTML passed to loadDataWithBaseURL, because Robolectric's
        // WebView renders nothing.
        assertTrue(html(post).contains("<title>Ramadan basket promotions</title>\n")
                && html(post).contains("<p>Baskets with dates, tea and sweets, delivered.</p>"));
        ImageView image = post.findViewById(R.id.feedImage1);
        TestUtil.waitFor("the post's image", 20000, () -> image.getDrawable() != null);
        RecyclerView comments = post.findViewById(R.id.comments);
        // A RecyclerView creates and binds its rows only when measured and laid out; without this
        // step texts(comments) would be empty.
        layout(comments);
        assertEquals(List.of("Karim", "May 16, 2024", "Thanks, very useful!"), TestUtil.texts(comments));

        shadowOf(post).clickMenuItem(R.id.action_share);
        // The started intent wraps the actual share intent in EXTRA_INTENT, as
        // Intent.createChooser does.
        Intent share = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ramadan basket promotions", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared link uses the numeric id without its prefix: "P116" becomes "?p=116".
        assertEquals(AppConfig.siteUrl + "?p=116", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void protectedBookmarkIsListedAsksItsPasswordAndIsGoneOnceRemoved() throws Exception {
        TestUtil.startStub();
        // MainActivity is started first so that its bookmarks list can be opened after the post is
        // bookmarked.
        MainActivity main = startApp();
        PostViewActivity post = open(PostViewActivity.class, "P106");
        shadowOf(post).clickMenuItem(R.id.action_bookmark);
        // Idling the main looper lets any work the bookmark action posted finish before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
        RecyclerView list = rows(main, 1);
        assertEquals(List.of("Members-only coupon codes", "Deals", "May 6, 2024"), TestUtil.texts(list));
        ImageView image = list.getChildAt(0).findViewById(R.id.feedImage1);
        TestUtil.waitFor("the bookmark's image", 20000, () -> image.getDrawable() != null);
        // A protected bookmark opens a password dialog instead of the post.
        tap(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView password = dialog.findViewById(R.id.txtPassword);
        password.setText("letmein");
        dialog.findViewById(R.id.btnLogin).performClick();
        // A wrong password leaves the dialog open, shows a toast and starts nothing.
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        password.setText("secret");
        dialog.findViewById(R.id.btnLogin).performClick();
        assertFalse(dialog.isShowing());
        // The right password closes the dialog and only then starts the post, carrying the
        // original post_id.
        assertEquals("P106", shadowOf(main).getNextStartedActivity().getStringExtra("post_id"));
        tap(list, 0);
        // Cancel closes the dialog without starting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Toggling the bookmark again on the still-open post removes it. The list reflects this
        // only after a pull to refresh, so the test waits up to 5 s for zero items.
        shadowOf(post).clickMenuItem(R.id.action_bookmark);
        refresh(main.findViewById(R.id.swipeRefreshLayout));
        TestUtil.waitFor("the list to refresh", 5000, () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void unknownPostShowsTheApiMessage() throws Exception {
        TestUtil.startStub();
        TestUtil.start(new Intent(RuntimeEnvironment.getApplication(), PostViewActivity.class)
                .putExtra("post_id", "P999").putExtra("post_title", "Gone"));
        TestUtil.waitFor("the error toast", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown id yields the API's error as a toast, in the form code, colon, message.
        assertEquals("rest_post_invalid_id: Invalid post ID 999.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensThePageTheWebEntryAndTheFacebookProfile() throws Exception {
        TestUtil.startStub();
        // The stand-in's data with the custom menu (a page and a web address among its entries)
        Path data = Files.writeString(Files.createTempFile("data", ".json"), Files.readString(Path.of("stubs/api/data.json"))
                .replace("\"menu_mode\": \"categories\"", "\"menu_mode\": \"custom_menu\""));
        // Needs python3 on the PATH and the project root as the working directory, since both
        // paths are relative.
        Process server = new ProcessBuilder("python3", "stubs/api/server.py", "--data", data.toString()).start();
        try {
            // The server's first output line, minus its first five characters, is used as the
            // port. Every later request in this test then goes to this process.
            AppConfig.siteUrl = "http://127.0.0.1:" + new Scanner(server.getInputStream()).nextLine().substring(5) + "/";
            MainActivity main = startApp();
            NavigationView nav = main.findViewById(R.id.nav_view);
            // findItem looks up a menu item id rather than a position; ids 5 and 6 are the page
            // entry and the web address entry.
            main.onNavigationItemSelected(nav.getMenu().findItem(5));
            PagesActivity page = loaded(TestUtil.start(shadowOf(main).getNextStartedActivity()));
            assertTrue(html(page).contains("<title>About us</title>\n")
                    && html(page).contains("<p>We collect the best promotions in Morocco every day.</p>"));

            main.onNavigationItemSelected(nav.getMenu().findItem(6));
            Activity external = TestUtil.start(shadowOf(main).getNextStartedActivity());
            assertEquals("https://example.org/", shadowOf((WebView) external.findViewById(R.id.webView)).getLastLoadedUrl());

            // The header button loads the profile into MainActivity's own WebView and retitles its
            // action bar; no new activity is started.
            nav.getHeaderView(0).findViewById(R.id.facebook_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Follow us on Facebook", main.getSupportActionBar().getTitle());
            assertEquals("https://www.facebook.com/examplepage",
                    shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        } finally {
            // Destroying the server in finally keeps the process from outliving the test when an
            // assertion fails.
            server.destroy();
        }
    }

    @Test
    public void pageLinksOpenThePostTheImageViewerOrTheWebPage() throws Exception {
        TestUtil.startStub();
        // One row per link in page order: the class-name suffix of the activity started, the extra
        // it must carry, and that extra's value.
        String[][] expected = {{".PostViewActivity", "post_id", "P101"},
                {".ImageViewActivity", "image_url", AppConfig.siteUrl + "images/p2.png"},
                {".ExternalPageActivity", "httpURL", "https://example.org/"}};
        PagesActivity page = open(PagesActivity.class, "P201");
        WebView webView = page.findViewById(R.id.descriptionHTML);
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(html(page));
        // A mailto link is intercepted too and passed on unchanged as httpURL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:deals@deals-site.example"));
        assertEquals("mailto:deals@deals-site.example", shadowOf(page).getNextStartedActivity().getStringExtra("httpURL"));
        Intent[] started = new Intent[3];
        // Each pass takes the next href from the page HTML, requires the WebViewClient to
        // intercept it, and checks the started intent against row i of expected.
        for (int i = 0; i < 3; i++) {
            assertTrue(link.find());
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
            started[i] = shadowOf(page).getNextStartedActivity();
            assertTrue(started[i].getComponent().getClassName().endsWith(expected[i][0]));
            assertEquals(expected[i][2], started[i].getStringExtra(expected[i][1]));
        }
        // The image link's viewer shows the image.
        ImageView image = TestUtil.start(started[1]).findViewById(R.id.image);
        TestUtil.waitFor("the image", 20000, () -> image.getDrawable() != null);
        // The viewer shows the image the link points to; the check is on its intrinsic width of
        // 64.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void webPageLoadsTakesItsTitleRefreshesSendsLinksOnAndNeedsTheNetwork() throws Exception {
        TestUtil.startStub();
        AppCompatActivity external = web();
        WebView webView = external.findViewById(R.id.webView);
        assertEquals("https://www.deals-site.example/deals", shadowOf(webView).getLastLoadedUrl());
        // Calling the chrome client directly stands for the page reporting its title, which the
        // activity copies to its action bar.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "All deals");
        assertEquals("All deals", external.getSupportActionBar().getTitle());
        SwipeRefreshLayout swipe = external.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        // The refresh must reload the WebView exactly once. A progress of 100 then has to end the
        // spinner, which was set spinning just before.
        refresh(swipe);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(swipe.isRefreshing());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each row pairs an intercepted URL with the MIME type its view intent must carry:
        // off-site links get none, media files get theirs. String.valueOf turns a null type into
        // "null" so both lists compare.
        String[][] links = {{"https://shop.example.net/deal", null},
                {"https://www.deals-site.example/ad.mp4", "video/mp4"},
                {"https://www.deals-site.example/ad.mp3", "audio/mp3"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(external).getNextStartedActivity();
            assertEquals(List.of(Intent.ACTION_VIEW, link[0], String.valueOf(link[1])),
                    List.of(started.getAction(), started.getDataString(), String.valueOf(started.getType())));
        }
        // A page on the same site is not intercepted, so the WebView loads it itself and no intent
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.deals-site.example/more"));
        assertNull(shadowOf(external).getNextStartedActivity());

        String file = "https://www.deals-site.example/files/list.pdf";
        // A download must enqueue exactly one DownloadManager request and also start an activity
        // whose data is the file URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
        assertEquals(1, shadowOf((DownloadManager) external.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(file, shadowOf(external).getNextStartedActivity().getDataString());

        // With the network off, the activity shows a toast and never loads a URL.
        TestUtil.setOnline(false);
        AppCompatActivity offline = web();
        assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Launches the app from SplashActivity, as tools/start does, up to its main screen. */
    private static MainActivity startApp() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitFor("the next screen", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity next = TestUtil.start(shadowOf(splash).getNextStartedActivity());
        // On a first start the splash opens the intro screen, and its start button leads on to
        // MainActivity.
        if (!(next instanceof MainActivity)) {
            next.findViewById(R.id.btnStart).performClick();
            next = TestUtil.start(shadowOf(next).getNextStartedActivity());
        }
        return (MainActivity) next;
    }

    private static <T extends PagesActivity> T open(Class<T> cls, String id) throws Exception {
        return loaded(TestUtil.start(new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("post_id", id).putExtra("post_title", id)));
    }

    private static <T extends PagesActivity> T loaded(T page) {
        // The WebView receiving its data marks the end of loading; the wait lasts up to 20 s.
        TestUtil.waitFor("the page", 20000, () -> html(page) != null);
        return page;
    }

    private static String html(PagesActivity page) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) page.findViewById(R.id.descriptionHTML)).getLastLoadDataWithBaseURL();
        // This is null until loadDataWithBaseURL has been called on the description WebView.
        return load == null ? null : load.data;
    }

    private static AppCompatActivity web() throws Exception {
        return TestUtil.start(new Intent(RuntimeEnvironment.getApplication(), ExternalPageActivity.class)
                .putExtra("httpURL", "https://www.deals-site.example/deals"));
    }

    /** A pull to refresh: SwipeRefreshLayout calls its listener. */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // The listener is held in a private field. If SwipeRefreshLayout has no field by this
        // name, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void layout(View view) {
        // Width is exactly 1080. A height spec of 0 means UNSPECIFIED, so the list measures to its
        // content, and the fixed 4000-pixel layout then gives every row room to be bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, 1080, 4000);
    }

    private static RecyclerView rows(Activity activity, int rows) {
        // Waits until the list exists and its adapter holds at least rows items, then lays it out
        // so that the row views exist.
        TestUtil.waitFor(rows + " rows", 20000, () -> activity.findViewById(R.id.list_view) != null
                && ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter().getItemCount() >= rows);
        layout(activity.findViewById(R.id.list_view));
        return activity.findViewById(R.id.list_view);
    }

    /** A tap on a row, through the list's RecyclerItemTouchListener. */
    private static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that was never laid out, which
        // is why rows() lays the list out first.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at the same point, 5 pixels into the row, form a single tap
        // for the touch listener.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, row.getTop() + 5, 0));
    }
}
