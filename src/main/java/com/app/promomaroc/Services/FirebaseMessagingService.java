/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into at most one
 * system notification. A message with a notification payload goes through showNotification using
 * that payload's title and body. A data-only message is built from its data keys, by
 * showChannelNotification on API 26 and later or by showLegacyNotification before that. A post_id
 * entry in the data routes the tap to PostViewActivity; otherwise the tap opens the main or splash
 * screen. Every path posts to the same channel id, and each new token triggers a subscription to
 * the global topic.
 */
package com.app.promomaroc.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.base.lib.util.AppUtils;

import com.app.promomaroc.R;
import com.app.promomaroc.activities.MainActivity;
import com.app.promomaroc.activities.MainTabModeActivity;
import com.app.promomaroc.activities.PostViewActivity;
import com.app.promomaroc.activities.SplashActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService  {
    private static final String TAG = FirebaseMessagingService.class.getSimpleName();
    /**
     * Cached system NotificationManager, filled in by getNotificationManager on first use.
     */
    private NotificationManager notificationManager;

    /**
     * Posts a notification for a message that carries its own notification payload. The tap target
     * starts as MainActivity and switches to PostViewActivity when the data map contains post_id.
     */
    private void showNotification(String title, String body, Map<String,String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        if(Boolean.TRUE.equals(false)){
            intent = new Intent(this, MainTabModeActivity.class);
        }

        // data => post if post_id
        if(data.size()>0 && data.containsKey("post_id")){
            intent = new Intent(this, PostViewActivity.class);
            // The id is prefixed with P before it reaches PostViewActivity, so post_id 42 with
            // post_title Hello arrives as extras post_id=P42 and post_title=Hello.
            intent.putExtra("post_id", "P"+data.get("post_id"));
            intent.putExtra("post_title", data.get("post_title"));
        }

        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an already running instance of the
        // target in its task, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so the tap launches the target
        // a single time.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // build notification
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the device's default notification sound, and autoCancel removes the notification
        // once tapped. The channel id must match the channel registered below on API 26 and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "blogpress_notification_01" )
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification is shown only if its channel exists, so the channel
        // is registered before notify. Registering the same id again does not create a duplicate
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel("blogpress_notification_01", getString(R.string.notification_channel_default), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The id is the current time in milliseconds cast to int, which keeps only the low 32 bits
        // and can be negative. Two notifications posted in the same millisecond share an id, and
        // the second replaces the first.
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }


    /**
     * Show Legacy Notification (below SDK 26)
     * */
    private void showLegacyNotification(Map<String,String> data){

        // Create an explicit intent for an Activity in your app
        PendingIntent pendingIntent;
        // Builds a data-only notification for releases below API 26 and posts nothing when the
        // data map is empty. TaskStackBuilder places the tapped intent on top of a back stack made
        // from the manifest-declared parents of intent_class.
        TaskStackBuilder notificationManager = TaskStackBuilder.create(this);

        // Serves as both the PendingIntent request code and the notification id, so notifications
        // posted at distinct milliseconds get distinct PendingIntents.
        int intent_id = (int) System.currentTimeMillis();

        if(data.size()>0){

            Intent intent = new Intent(this, MainActivity.class);
            Class intent_class;

            // With a post, the target is PostViewActivity and the parent chain is taken from
            // MainActivity. FLAG_ACTIVITY_NEW_TASK lets the stack start even when the app has no
            // running task.
            if(data.containsKey("post_id")){ // if notification has post
                intent = new Intent(this, PostViewActivity.class);
                intent.putExtra("post_id", "P"+data.get("post_id"));
                intent.putExtra("post_title", data.get("post_title"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                if(Boolean.TRUE.equals(false)){
                    intent_class = MainTabModeActivity.class;
                }else{
                    intent_class = MainActivity.class;
                }

            }else{ // opp... if not have post , just go to home, no need post intent data
                // Without a post the intent still targets MainActivity, but the parent chain is
                // taken from SplashActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_class = SplashActivity.class;
            }

            // addParentStack adds only the parents declared for intent_class, not intent_class
            // itself, underneath the tapped intent.
            notificationManager.addParentStack(intent_class); // Adds the parent stack of the activity
            notificationManager.addNextIntent(intent); // Adds the Intent to the top of the stack

            pendingIntent = notificationManager.getPendingIntent(intent_id, PendingIntent.FLAG_ONE_SHOT);
            // Title and message come from the data keys title and message, passed through
            // AppUtils.fromHtml and converted to plain strings.
            String title = AppUtils.fromHtml(data.get("title")).toString();
            String message = AppUtils.fromHtml(data.get("message")).toString();


            // NotificationCompat ignores the channel id below API 26, so the priority set further
            // down decides how prominently the notification appears.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "blogpress_notification_01");

            builder.setAutoCancel(true);
            builder.setColor(Color.WHITE);
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.drawer_icon));
            builder.setContentText(message);
            // Big text style
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(title);
            // The expanded view repeats the same text: the message as big text, and the title as
            // both the expanded title and the summary line.
            bigTextStyle.setSummaryText(title);
            builder.setStyle(bigTextStyle);

            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // notificationId is a unique int for each notification that you must define
            mNotificationManager.notify(intent_id, builder.build());

        }
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Show Notification with Channel
     * SDK 26 and above only
     * */
    private void showChannelNotification(Map<String,String> data){

        // Create an explicit intent for an Activity in your app
        PendingIntent pendingIntent;
        // Follows the same flow as showLegacyNotification, but also registers the channel before
        // notify, as API 26 and later require. It is called only when SDK_INT is at least 26,
        // because NotificationChannel does not exist on older releases.
        TaskStackBuilder notificationManager = TaskStackBuilder.create(this);

        int intent_id = (int) System.currentTimeMillis();

        if(data.size()>0){

            Intent intent = new Intent(this, MainActivity.class);
            Class intent_class;

            if(data.containsKey("post_id")){ // if notification has post
                intent = new Intent(this, PostViewActivity.class);
                intent.putExtra("post_id", "P"+data.get("post_id"));
                intent.putExtra("post_title", data.get("post_title"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                if(Boolean.TRUE.equals(false)){
                    intent_class = MainTabModeActivity.class;
                }else{
                    intent_class = MainActivity.class;
                }

            }else{ // opp... if not have post , just go to home, no need post intent data
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_class = SplashActivity.class;
            }

            notificationManager.addParentStack(intent_class); // Adds the parent stack of the activity
            notificationManager.addNextIntent(intent); // Adds the Intent to the top of the stack

            pendingIntent = notificationManager.getPendingIntent(intent_id, PendingIntent.FLAG_ONE_SHOT);
            String title = AppUtils.fromHtml(data.get("title")).toString();
            String message = AppUtils.fromHtml(data.get("message")).toString();

            // set chanel
            String NOTIFICATION_CHANNEL_ID = "blogpress_notification_01";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.notification_channel_default), importance);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
            // hidden.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Once a channel id exists on a device, creating it again does not change its
            // lock-screen visibility, so edits to this setting reach only devices that have not
            // created the channel yet.
            getNotificationManager().createNotificationChannel(notificationChannel);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "blogpress_notification_01");

            builder.setAutoCancel(true);
            builder.setColor(Color.WHITE);
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.drawer_icon));
            builder.setContentText(message);
            // Big text style
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.setSummaryText(title);
            builder.setStyle(bigTextStyle);

            // On API 26 and later the channel's importance governs how the notification is
            // displayed; this priority matters on older releases.
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setContentIntent(pendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // notificationId is a unique int for each notification that you must define
            mNotificationManager.notify(intent_id, builder.build());

        }
    }


    /**
     * Subscribe to global topic
     * */
    private void subscribeToGlobalTopic(String s){
        // Subscribes this app instance to the FCM topic global so that messages sent to that topic
        // reach it. The call is asynchronous and its result is not observed.
        FirebaseMessaging.getInstance().subscribeToTopic("global");
    }


    /**
     * On message received
     * */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The two branches below depend on whether getNotification() is null, so one message
        // yields at most one notification. A message with neither a notification payload nor data
        // is only logged.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The data map is passed along so that a post_id in it still opens the post.
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }


        // Show notification
        // if notification is null and data is not null

        if(remoteMessage.getNotification()==null && remoteMessage.getData().size()>0){

            // The SDK check selects the builder, because NotificationChannel exists only on API 26
            // and later.
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            Map<String,String> data_notif = remoteMessage.getData();

            if (currentapiVersion >= Build.VERSION_CODES.O){
                // api 26 above
                showChannelNotification(data_notif);

            } else{
                // until api 26
                showLegacyNotification(data_notif);

            }
        }

    }

    /**
     * Called when FCM issues a new registration token. It logs the token and subscribes again to
     * the global topic.
     */
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        // subscribe to global topic
        subscribeToGlobalTopic(s);
    }
}
