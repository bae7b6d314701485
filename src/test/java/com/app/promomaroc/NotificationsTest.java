/*
 * Robolectric tests that feed messages straight into the app's FirebaseMessagingService and check
 * what the shadow NotificationManager recorded: the channel, the title and text extras, and the
 * intent a tap would start. Each test builds a RemoteMessage from key/value pairs through receive,
 * then reads the single posted notification through only, shown and tap. The cases are data
 * messages with and without a post, an empty message, the path taken below Android 8,
 * notification-payload messages, a token refresh and the scheduled job service. setUp calls
 * TestUtil.startStub before creating the service, because the first test follows the tap into
 * PostViewActivity, which loads the post.
 */
package com.app.promomaroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.app.promomaroc.Services.FirebaseJobService;
import com.app.promomaroc.Services.FirebaseMessagingService;
import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.PostViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Data messages must be posted to this channel id; the pre-Android-8 test instead asserts that
     * no channel with this id exists.
     */
    private static final String CHANNEL = "blogpress_notification_01";
    /**
     * JUnit creates a new instance for each test, so these fields are read from that test's
     * application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private FirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestUtil.startStub();
        // create() runs onCreate; the same service instance then receives every message within one
        // test.
        service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    /** A message as the messaging library delivers it: data keys, and "gcm.*" keys for a notification payload. */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs: ("title", "Hello", "message", "Hi") puts two
        // strings. An odd count throws at i + 1, and no arguments give an empty bundle, which
        // emptyDataMessageShowsNothing relies on.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification only() {
        // Fails when nothing was posted and when more than one notification was posted, so a
        // duplicate post is caught too.
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String shown(Notification n) {
        // String concatenation turns a missing extra into "null", so an absent title or text still
        // shows up in the assertion message.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The intent a tap starts: the top of the notification's pending intent. */
    private static Intent tap(Notification n) {
        // A pending intent may carry several intents. The last one is the activity that ends up on
        // top, and with a single intent this is index 0.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void dataMessageShowsTheNotificationWhoseTapOpensThePost() throws Exception {
        receive("title", "Weekend <b>deals</b>", "message", "Half price coffee", "post_id", "101", "post_title", "Weekend coffee deals");
        assertNotNull(nm.getNotificationChannel(CHANNEL));
        Notification n = only();
        assertEquals(CHANNEL, n.getChannelId());
        assertEquals("Weekend deals / Half price coffee", shown(n));
        assertEquals("P101", tap(n).getStringExtra("post_id"));
        // Starting the tap intent must open PostViewActivity, which then loads the post; the test
        // waits up to 10 s for the author line.
        Activity post = TestUtil.start(tap(n));
        assertEquals(PostViewActivity.class, post.getClass());
        TestUtil.waitFor("the post", 10000, () -> TestUtil.texts(post.getWindow().getDecorView()).contains("By Sara Amrani"));
    }

    @Test
    public void dataMessageWithoutPostOpensTheApp() {
        receive("title", "Hello", "message", "New deals every day");
        Notification n = only();
        assertEquals("Hello / New deals every day", shown(n));
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
        assertNull(tap(n).getStringExtra("post_id"));
    }

    @Test
    public void emptyDataMessageShowsNothing() {
        receive();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void dataMessageBeforeAndroid8TakesTheLegacyPath() {
        // SDK_INT is lowered to N_MR1 so the service takes its branch for versions without
        // channels. The finally block sets it to VANILLA_ICE_CREAM even if receive throws, so
        // later tests run at that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            receive("title", "Old phone", "message", "Still here", "post_id", "102", "post_title", "Kettle");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertNull(nm.getNotificationChannel(CHANNEL));
        Notification n = only();
        assertEquals("Old phone / Still here", shown(n));
        assertEquals("P102", tap(n).getStringExtra("post_id"));
    }

    @Test
    public void notificationMessageIsShown() {
        receive("gcm.n.e", "1", "gcm.notification.title", "Flash sale", "gcm.notification.body", "Today only");
        Notification n = only();
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Flash sale / Today only", shown(n));
        assertEquals(MainActivity.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void notificationMessageWithPostOpensThePost() {
        receive("gcm.n.e", "1", "gcm.notification.title", "Flash sale", "gcm.notification.body", "Today only", "post_id", "104");
        // A post_id data key sent alongside the notification payload still routes the tap to the
        // post, with the same "P" prefix.
        assertEquals("P104", tap(only()).getStringExtra("post_id"));
    }

    @Test
    public void newTokenSubscribesToTheGlobalTopic() {
        service.onNewToken("token-1");
        // The library queues the subscription, then waits for Play services (absent here) to sync it.
        assertEquals(",S!global", app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", ""));
    }

    @Test
    public void scheduledJobRunsAndReportsNoWorkPending() {
        // The intent carries the execute action and a tag, and startCommand(0, 1) delivers it to
        // onStartCommand with flags 0 and start id 1.
        Intent intent = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").putExtra("tag", "sync");
        FirebaseJobService job = Robolectric.buildService(FirebaseJobService.class, intent).create().startCommand(0, 1).get();
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyFCMJobService").get(0).msg);
        // The service must stop itself once the job has run, so nothing keeps it alive afterwards.
        assertTrue(shadowOf(job).isStoppedBySelf());
    }
}
