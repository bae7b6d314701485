/*
 * Checks the app's shared helpers. These cover the AppUtils bookmark store and response cache;
 * text, hash and link rules; dialogs; the forced Arabic locale; Volley's image loader with
 * BitmapLruCache; RecyclerItemTouchListener on a comment list; NetworkChecker; and two fragment
 * pager adapters. Tests that need a host activity build SettingsActivity through settings(), and
 * tests that read posts or images from the backend call TestUtil.startStub first. Static AppConfig
 * switches changed inside a test are set back before it ends.
 */
package com.app.promomaroc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.fragment.app.*;
import androidx.recyclerview.widget.*;
import androidx.viewpager.widget.ViewPager;

import app.base.lib.model.Feed;
import app.base.lib.util.*;
import app.ui.adapters.*;

import com.android.volley.toolbox.ImageLoader;
import com.app.promomaroc.activities.SettingsActivity;
import com.app.promomaroc.app.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;
import java.time.Duration;
import java.util.*;

/** The app's library pieces called as their callers call them: local store, AppUtils, list helpers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * The Robolectric application serves as the context for the bookmark store and the cache.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Records each tap and long press the row listener reports, in order.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Down time of the current gesture, kept between touch() calls so the UP carries the same down
     * time as its DOWN.
     */
    private long down;

    private static AppCompatActivity settings() throws Exception {
        TestUtil.startStub();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The post/{id}/ answer, as PostViewActivity hands it to saveOrUpdate. */
    private static JSONObject post(int id) throws Exception {
        // Fetches outside Volley with a plain URLConnection, sending the same Basic authorization
        // header the app sends.
        URLConnection c = new URL(AppConfig.apiUrl() + "post/" + id + "/").openConnection();
        c.setRequestProperty("Authorization", AppUtils.getBasicAuthHeader());
        // The \A delimiter makes the Scanner return the whole body as one token.
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    private String bookmarkIds() {
        String ids = "";
        // Walks queryAll's cursor in its own order, appending each post_id followed by a space.
        for (Cursor c = AppUtils.queryAll(ctx); c.moveToNext(); ) {
            ids += c.getString(c.getColumnIndex("post_id")) + " ";
        }
        return ids;
    }

    @Test
    public void bookmarksAreStoredOnceListedNewestFirstAndRemoved() throws Exception {
        TestUtil.startStub();
        // Post 101 is saved twice but listed once. The order 106, 104, 101 is not the save order,
        // because 101's second save leaves it last.
        for (int id : new int[]{101, 106, 101, 104}) {
            AppUtils.saveOrUpdate(ctx, post(id));
        }
        JSONObject broken = post(102);
        // A post without its author is not stored, as 102's absence from the listing shows.
        broken.remove("author");
        AppUtils.saveOrUpdate(ctx, broken); // skipped
        assertEquals("106 104 101 ", bookmarkIds());
        // Saving an existing id updates that entry in place, so the name changes while the listing
        // keeps one 101.
        AppUtils.saveOrUpdate(ctx, post(101).put("name", "Renamed"));
        assertEquals("Renamed", AppUtils.loadJson(ctx, "101").get("name"));
        JSONObject saved = AppUtils.loadJson(ctx, "106");
        // The stored post keeps its id, name, millisecond timeStamp and protection flag. The
        // password is stored as the md5 of the plain text.
        assertEquals("106 Members-only coupon codes 1714996800000 true " + AppUtils.md5("secret"), saved.get("id") + " "
                + saved.get("name") + " " + saved.get("timeStamp") + " " + saved.get("is_protected") + " " + saved.get("password"));
        // removeEntry deletes by post_id, after which loadJson returns null and the listing drops
        // it.
        AppUtils.removeEntry(ctx, "106");
        assertNull(AppUtils.loadJson(ctx, "106"));
        assertEquals("104 101 ", bookmarkIds());
    }

    @Test
    public void cachedBodiesAreReadBackAndReplaced() {
        // Cache entries are keyed by URL together with a type name.
        String url = AppConfig.apiUrl() + "latest/1";
        assertEquals("", AppUtils.lookupValue(ctx, url, "cache"));
        AppUtils.saveValue(ctx, url, "{\"feed\":1}", "cache");
        assertEquals("{\"feed\":1}", AppUtils.lookupValue(ctx, url, "cache"));
        // A second save for the same URL and type replaces the stored body.
        AppUtils.saveValue(ctx, url, "{\"feed\":2}", "cache");
        assertEquals("{\"feed\":2}", AppUtils.lookupValue(ctx, url, "cache"));
        // The same URL under another type is a separate, still missing entry.
        assertEquals("", AppUtils.lookupValue(ctx, url, "other"));
    }

    @Test
    public void textHelpers() {
        // md5 returns 32 lowercase hex digits.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", AppUtils.md5("secret"));
        assertEquals("004bb90ea71d90d052e24141252fa580", AppUtils.md5("p1284"));
        Spanned html = AppUtils.fromHtml("<b>Deals</b> &amp; more");
        assertEquals("Deals & more", html.toString());
        // The bold span covers Deals, characters 0 to 5, and the &amp; entity is decoded to a
        // plain ampersand.
        assertEquals(5, html.getSpanEnd(html.getSpans(0, 1, StyleSpan.class)[0]));
        // Digits are grouped in threes with commas.
        assertEquals("1,234,567", AppUtils.formatNumber(1234567));
        // The header is Basic followed by base64 of user:secret. Decoding the part after that
        // prefix recovers the configured pair.
        assertEquals("API_USER:API_SECRET", new String(Base64.decode(AppUtils.getBasicAuthHeader().split("Basic ")[1], 0)));
    }

    @Test
    public void socialAndInternalAddressesStayInsideOthersGoOut() {
        // Social pages and the site's own domain open inside the app, and other hosts open
        // outside.
        assertFalse(AppUtils.shouldOpenExternally("https://www.facebook.com/dealsite"));
        assertFalse(AppUtils.shouldOpenExternally("https://twitter.com/dealsite"));
        assertFalse(AppUtils.shouldOpenExternally("https://www.deals-site.example/?p=101"));
        assertTrue(AppUtils.shouldOpenExternally("https://example.org/"));
        // internalDomains is static, so it is saved here and put back for later tests.
        String[] domains = AppConfig.internalDomains;
        AppConfig.internalDomains = new String[]{"deals-site.example", "127.0.0.1"};
        // Once the local host is in the list, an address with a port on that host stays inside.
        assertFalse(AppUtils.shouldOpenExternally("http://127.0.0.1:8080/?p=101"));
        assertTrue(AppUtils.shouldOpenExternally("https://example.org/"));
        AppConfig.internalDomains = domains;
    }

    @Test
    public void alertAndProgressDialogsShowTheirTexts() throws Exception {
        AppUtils.showAlert(settings(), "No connection", "Check your network");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestUtil.texts(alert.getWindow().getDecorView()).containsAll(List.of("No connection", "Check your network", "OK")));
        // The positive button dismisses the alert. The wait lets the dismissal run before the
        // check.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor("the alert to close", 2000, () -> !alert.isShowing());

        AppCompatDialog progress = AppUtils.showProgressDialog(settings(), "Deals", "Loading...");
        progress.show();
        assertTrue(TestUtil.texts(progress.getWindow().getDecorView()).contains("Loading..."));
    }

    @Test
    public void arabicLocaleOnlyWhenConfigAsks() throws Exception {
        // forceArabicLocale changes the JVM default Locale, which outlives the activity, so the
        // default is saved and restored.
        Locale before = Locale.getDefault();
        assertEquals(View.LAYOUT_DIRECTION_LTR, settings().getResources().getConfiguration().getLayoutDirection());
        AppConfig.forceArabicLocale = true;
        // The flag is read while the activity starts, so turning it off straight after leaves this
        // activity's right-to-left configuration in place.
        Activity activity = settings();
        AppConfig.forceArabicLocale = false;
        Locale arabic = Locale.getDefault();
        Locale.setDefault(before);
        assertEquals("ar", arabic.getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void imageLoaderKeepsImagesInTheBitmapCacheSizedInKilobytes() throws Exception {
        TestUtil.startStub();
        ImageLoader loader = AppController.getInstance().getImageLoader();
        String url = AppConfig.siteUrl + "images/p101.png";
        ImageView first = new ImageView(ctx), again = new ImageView(ctx);
        loader.get(url, ImageLoader.getImageListener(first, 0, 0));
        // The first fetch goes over the network and arrives in a later callback.
        TestUtil.waitFor("the image", 10000, () -> first.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
        loader.get(url, ImageLoader.getImageListener(again, 0, 0));
        assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap()); // from the cache, at once

        BitmapLruCache cache = new BitmapLruCache();
        // Worked size: 64 × 64 pixels × 2 bytes = 8192 bytes, and 8192 / 1024 = 8, so size()
        // reports 8 for this single image.
        cache.putBitmap(url, bitmap);
        assertEquals(64 * 2 * 64 / 1024, cache.size()); // KB of a 64x64 RGB_565 bitmap
    }

    @Test
    public void rowTapsAndLongPressesReportTheirPosition() throws Exception {
        List<Feed> comments = new ArrayList<>();
        for (String author : new String[]{"Karim", "Leila", "Omar"}) {
            Feed comment = new Feed();
            comment.setAuthor(author);
            comment.setContent("Thanks");
            comment.setTimeStamp("1714559400000");
            comments.add(comment);
        }
        AppCompatActivity activity = settings();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        // CommentAdapter binds each Feed's author into R.id.author, which the listener reads back.
        rv.setAdapter(new CommentAdapter(activity, comments));
        rv.addOnItemTouchListener(new RecyclerItemTouchListener(activity, new RecyclerItemTouchListener.ItemClickListener() {
            public void onItemClick(View view, int position) {
                seen.add("tap " + position + " " + ((TextView) view.findViewById(R.id.author)).getText());
            }

            public void onItemLongClick(View view, int position) {
                seen.add("long " + position + " " + ((TextView) view.findViewById(R.id.author)).getText());
            }
        }));
        activity.setContentView(rv);
        // Idling the main looper lets the RecyclerView attach and lay out its three rows before
        // touches are sent.
        shadowOf(Looper.getMainLooper()).idle();
        // A down and an up on row 1 in quick succession read as a tap.
        touch(rv, MotionEvent.ACTION_DOWN, 1);
        touch(rv, MotionEvent.ACTION_UP, 1);
        touch(rv, MotionEvent.ACTION_DOWN, 2);
        // Holding row 2 for the long-press timeout plus 100 ms fires the long press before the up.
        // The up adds no tap, as the two recorded entries show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(rv, MotionEvent.ACTION_UP, 2);
        assertEquals(List.of("tap 1 Leila", "long 2 Omar"), seen);
    }

    private void touch(RecyclerView rv, int action, int row) {
        long now = SystemClock.uptimeMillis();
        // An UP reuses the stored down time, so the pair forms one gesture.
        down = action == MotionEvent.ACTION_DOWN ? now : down;
        // Touches at x 50, 5 px below the row's top, which lands inside that row.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, now, action, 50, rv.getChildAt(row).getTop() + 5, 0));
    }

    @Test
    public void networkCheckerFollowsTheNetwork() {
        NetworkChecker checker = new NetworkChecker(AppController.getInstance());
        TestUtil.setOnline(true);
        assertTrue(checker.isOnline());
        TestUtil.setOnline(false);
        assertFalse(checker.isOnline());
    }

    @Test
    public void pagerAdaptersServeTheirFragmentsAndTitles() throws Exception {
        AppCompatActivity activity = settings();
        MainPagerAdapter main = new MainPagerAdapter(activity.getSupportFragmentManager());
        main.addFragment(new Fragment(), "Latest");
        main.addFragment(new Fragment(), "Deals");
        served(activity, main, "Deals");
        // A new settings activity gives the second adapter a fresh FragmentManager.
        activity = settings();
        TitledFragmentAdapter titled = new TitledFragmentAdapter(activity.getSupportFragmentManager());
        titled.addFragment(new Fragment(), "Featured");
        titled.addFragment(new Fragment(), "Electronics");
        served(activity, titled, "Electronics");
    }

    /** In a pager the current page is resumed, its neighbour only added. */
    private static void served(AppCompatActivity activity, FragmentPagerAdapter adapter, String title) {
        ViewPager pager = new ViewPager(activity);
        // FragmentPagerAdapter names its fragments after the pager's view id, so the pager needs
        // an id before the adapter is set.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(1);
        // Idling lets the adapter commit its fragments. The default offscreen limit of 1 keeps
        // page 0 alive beside page 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, adapter.getPageTitle(1));
        assertTrue(adapter.getItem(1).isResumed());
        assertTrue(adapter.getItem(0).isAdded() && !adapter.getItem(0).isResumed());
    }
}
