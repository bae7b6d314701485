/*
 * Drives SplashActivity under Robolectric against local HTTP servers and checks which screen it
 * opens and what it toasts. The first test uses the server from TestUtil.startStub and follows the
 * splash to IntroScreen and then to MainActivity. It reads the navigation drawer, then runs the
 * splash again and expects it to go straight to MainActivity. The other tests point the static
 * AppConfig.siteUrl at one-off servers before each splash. toastOfSplashAgainst then checks that
 * no screen opened and returns the latest toast.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.app.promomaroc.activities.IntroScreen;
import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.SplashActivity;
import com.app.promomaroc.app.AppConfig;
import com.app.promomaroc.app.AppController;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SplashActivity.fetchCategories: the first start and the answers that stop it. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Starts the splash and waits until it finishes; returns it. */
    private static Activity splash() {
        // setup() takes the activity through create, start and resume. The answer comes from
        // another thread, so waitFor pumps the main looper until the splash finishes, failing
        // after 20000 ms.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitFor("the splash to finish", 20000, splash::isFinishing);
        return splash;
    }

    @Test
    public void firstStartPassesTheIntroToTheMainScreenWithTheSiteCategories() throws Exception {
        TestUtil.startStub();
        // Returns the intent the splash started, or null if it started none.
        Intent next = shadowOf(splash()).getNextStartedActivity();
        assertEquals(IntroScreen.class.getName(), next.getComponent().getClassName());
        Activity intro = TestUtil.start(next);
        // Clicking btnStart is what makes the intro start the main screen; TestUtil.start then
        // launches the intent it recorded.
        intro.findViewById(R.id.btnStart).performClick();
        Activity main = TestUtil.start(shadowOf(intro).getNextStartedActivity());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> drawer = new ArrayList<>();
        // Titles are collected in menu order because the comparison below is order-sensitive.
        for (int i = 0; i < menu.size(); i++) {
            drawer.add(menu.getItem(i).getTitle().toString());
        }
        // The whole list must match exactly, in this order.
        assertEquals(List.of("Home", "Recently Added", "Deals", "Electronics", "Travel", "Home"), drawer);
        // the next start skips the intro
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the splash against server, then stops it; checks that no screen opened. */
    private static String toastOfSplashAgainst(HttpServer server) {
        // The finally block stops the server even when an assertion fails, so later tests do not
        // reach it.
        try {
            assertNull(shadowOf(splash()).getNextStartedActivity());
            return ShadowToast.getTextOfLatestToast();
        } finally {
            server.stop(0);
        }
    }

    /**
     * answerWith repoints AppConfig.siteUrl at its own server, replacing the address startStub
     * set.
     */
    @Test
    public void anErrorKeyIsToastedAndNothingIsSavedOrOpened() throws Exception {
        TestUtil.startStub();
        // A 200 answer whose JSON holds an "error" key shows that value word for word as the
        // toast.
        assertEquals("The site is closed today",
                toastOfSplashAgainst(TestUtil.answerWith(200, "{\"error\": \"The site is closed today\"}")));
        // The categories in preferences stay null, so the rejected answer stored nothing.
        assertNull(AppController.getInstance().getPreferencesHelper().getCategories());
    }

    @Test
    public void httpErrorsAndNoAnswerAreToasted() throws Exception {
        TestUtil.startStub();
        // For a 503 with a JSON body, the toast joins code and message as "code: message", here
        // "maintenance: Back soon".
        assertEquals("maintenance: Back soon",
                toastOfSplashAgainst(TestUtil.answerWith(503, "{\"code\": \"maintenance\", \"message\": \"Back soon\"}")));
        // The server is built by hand because answerWith always sends application/json, while this
        // one sends HTML. Port 0 takes any free port.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // A length of 0 makes the body chunked; close() ends it.
            exchange.sendResponseHeaders(502, 0);
            exchange.getResponseBody().write("<h1>Bad gateway</h1>".getBytes());
            exchange.close();
        });
        html.start();
        AppConfig.siteUrl = "http://127.0.0.1:" + html.getAddress().getPort() + "/";
        String plain = toastOfSplashAgainst(html);
        // Only the prefix is checked; the full toast is passed as the failure message.
        assertTrue(plain, plain.startsWith("Status Code: 502"));
        // No server answers at this address, so the request gets no response at all and the toast
        // falls back to the server_unavailable string.
        AppConfig.siteUrl = "http://127.0.0.1:9/";
        assertNull(shadowOf(splash()).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_unavailable),
                ShadowToast.getTextOfLatestToast());
    }
}
