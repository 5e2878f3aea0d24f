/*
 * Turns incoming push messages into in-app broadcasts or system notifications. onMessageReceived
 * drops a message when the push preference is off or it lacks a notification body. processMessage
 * then sends an ordered broadcast, limited to this app's package, carrying title, body and news
 * id. If no receiver sets RESULT_OK, the final receiver calls showNotification. That posts the
 * message in the posts channel, adds a group summary on API 24 and above, and attaches a tap
 * intent opening MainActivity with the same data. On API 26 and above the channel must already
 * exist, which createChannels provides.
 */
package com.meldenex.carwrapper.android.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.MainActivity;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FcmMessageService extends FirebaseMessagingService {
    private static final Logger LOG = Logger.getLogger(FcmMessageService.class.getName());

    /**
     * Each message is posted with its message id as tag under this id, so distinct messages stack
     * while a repeated message id replaces its earlier notification; the summary always reuses id
     * 2 and replaces itself.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID_GROUP = 2;
    private static final String CHANNEL_POSTS = "posts";
    private static final String GROUP_KEY = "group";
    /**
     * Used both as the key in the push data and as the extra name on the broadcast and tap
     * intents.
     */
    private static final String DATA_NEWS_ID = "newsId";

    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left untouched, so changed name or description strings do not
            // reach devices that already have it.
            if (notificationManager.getNotificationChannel(CHANNEL_POSTS) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_POSTS, context.getString(R.string.channel_posts), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(context.getString(R.string.channel_posts_description));
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        if (!App.get(this).getPrefs().getPushMessages()) return;

        // Data-only messages have no notification part and are ignored here, as are messages with
        // an empty body.
        if (message.getNotification() == null || TextUtils.isEmpty(message.getNotification().getBody())) {
            return;
        }

        processMessage(message);
    }

    private void processMessage(RemoteMessage message) {
        final long newsId = getNewsId(message);

        // setPackage restricts the broadcast to this app's own receivers.
        Intent intent = new Intent(MainActivity.ACTION_NOTIFICATION)
                .setPackage(getPackageName())
                .putExtra(MainActivity.EXTRA_NOTIFICATION_TITLE, message.getNotification().getTitle())
                .putExtra(MainActivity.EXTRA_NOTIFICATION_MESSAGE, message.getNotification().getBody())
                .putExtra(DATA_NEWS_ID, newsId);

        // Show a system notification only if no receiver marked the broadcast as handled
        sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The initial result code is RESULT_CANCELED. With no receiver setting
                // RESULT_OK, the notification is shown.
                if (getResultCode() != Activity.RESULT_OK) {
                    showNotification(message, newsId);
                }
            }
        }, null, Activity.RESULT_CANCELED, null, null);

    }

    private void showNotification(RemoteMessage message, long newsId) {
        String title = message.getNotification().getTitle();
        String text = message.getNotification().getBody();

        PendingIntent contentIntent = createNotificationIntent(title, text, newsId);

        // Without a title, the body stands in for ticker and title.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_POSTS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setGroup(GROUP_KEY)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setDefaults(Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setTicker(title != null ? title : text)
                        .setContentTitle(title != null ? title : text)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // The group summary is posted only on API 24 and above, where grouped notifications are
        // bundled; GROUP_ALERT_CHILDREN keeps the summary silent so only the message itself
        // alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification summaryNotification = new NotificationCompat.Builder(this, CHANNEL_POSTS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setGroup(GROUP_KEY)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .build();
            notificationManager.notify(NOTIFICATION_ID_GROUP, summaryNotification);
        }

        // A null message id leaves the tag null, and such messages then replace each other under
        // id 1.
        notificationManager.notify(message.getMessageId(), NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Caption and text are cut to their first 50 characters for the URI only; a 120-character body
     * keeps characters 0 to 49, while the extras carry the full strings.
     */
    private PendingIntent createNotificationIntent(String caption, String message, long newsId) {
        String shortCaption = caption == null ? "" : caption;
        if (shortCaption.length() > 50) shortCaption = shortCaption.substring(0, 50);
        String shortMessage = message == null ? "" : message;
        if (shortMessage.length() > 50) shortMessage = shortMessage.substring(0, 50);

        // Request code 0 is shared, but the data URI takes part in PendingIntent matching, so
        // messages that differ in title, text or news id get separate intents. Identical ones
        // reuse one intent, and FLAG_UPDATE_CURRENT refreshes its extras. NEW_TASK is needed to
        // start an activity from a service, and CLEAR_TOP with SINGLE_TOP hands the intent to an
        // existing MainActivity at the top through onNewIntent.
        return PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).setData(Uri.parse("cwr://main?title=" + shortCaption + "&content=" + shortMessage + "&news=" + newsId)).putExtra(MainActivity.EXTRA_NOTIFICATION_TITLE, caption).putExtra(MainActivity.EXTRA_NOTIFICATION_MESSAGE, message).putExtra(DATA_NEWS_ID, newsId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * A missing key and an unparsable value both give 0: "42" gives 42, while "abc" or a null
     * value logs a warning and gives 0.
     */
    private static long getNewsId(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null && data.containsKey(DATA_NEWS_ID)) {
            try {
                return Long.parseLong(data.get(DATA_NEWS_ID));
            } catch (NumberFormatException e) {
                LOG.log(Level.WARNING, "Invalid news id value", e);
                return 0;
            }
        } else {
            return 0;
        }
    }
}
