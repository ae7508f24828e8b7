package com.briberia.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging service
 */
public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * Channel IDs are fixed strings. From Android O on, the system keeps each channel under its
     * ID, so changing an ID makes a separate channel in the system settings.
     */
    private static final String CHANEL_INFO_ID = "INFO";
    private static final String CHANEL_GIFTS_ID = "GIFTS";
    private static final String CHANEL_REQUESTS_ID = "REQUESTS";
    /**
     * Every notification is posted under this one ID, so a new message replaces the one still
     * shown instead of adding another.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 3121982;

    /**
     * Called by Firebase Cloud Messaging when a message is received.
     *
     * @param message the received message
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        // Any failure while building the notification is only logged, so a malformed message never
        // propagates out of this callback.
        try {
            createNotification(message);
        } catch (Exception ex) {
            Logger.debug("Exception in generating notification", ex);
        }
    }

    /**
     * Called by Firebase Cloud Messaging when a new token for specific application on this device is created.
     *
     * @param token the new token
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        Logger.debug("On new fcm token");
        // The token is stored before the broadcast goes out, so receivers that read preferences
        // see the new value.
        new Prefs(getApplicationContext()).updateFcmToken(token);
        Intent intent = new Intent(Const.FCM_TOKEN_UPDATED_BROADCAST_EVENT);
        // Limiting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Utility method - extracts the integer value from data map of firebase message.
     *
     * @param data         Data map from remote message
     * @param key          The key of value
     * @param defaultValue Default value
     * @return Corresponding integer value
     */
    private static int getIntFromMap(final Map<String, String> data, final String key, final int defaultValue) {
        int result = defaultValue;

        // A missing key and a value that is not a base-10 int both give defaultValue. For example,
        // "12a" is logged and the default is returned.
        String val = data.get(key);
        if (val != null) {
            try {
                result = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                Logger.debug("Bad format for int field " + key + ": " + val, ex);
            }
        }

        return result;
    }

    /**
     * Utility method - extracts the string value from data map of firebase message.
     *
     * @param data         Data map from remote message
     * @param key          The key of value
     * @param defaultValue Default value
     * @return Corresponding string value
     */
    private static String getStringFromMap(final Map<String, String> data, final String key, final String defaultValue) {
        String result = defaultValue;
        // A key that is present with a null value returns null, not defaultValue.
        if (data.containsKey(key)) {
            result = data.get(key);
        }

        return result;
    }

    /**
     * Utility method - extracts the boolean value from data map of firebase message.
     *
     * @param data         Data map from remote message
     * @param key          The key of value
     * @param defaultValue Default value
     * @return Corresponding boolean value
     */
    private static boolean getBooleanFromMap(final Map<String, String> data, final String key, final boolean defaultValue) {
        boolean result = defaultValue;
        String val = data.get(key);
        if (val != null) {
            // Any value other than "true", ignoring case, yields false rather than defaultValue.
            // For example, "yes" and "1" both give false.
            result = Boolean.parseBoolean(val);
        }

        return result;
    }

    /**
     * Returns the type of the notification.
     *
     * @param data The data map of firebase message.
     * @return Corresponding notification type, or null for an unknown type
     */
    private static NotificationType getTypeFromMap(final Map<String, String> data) {
        NotificationType result = null;
        // A message without a type counts as INFO. A type that does not exactly match a
        // NotificationType constant name, case included, gives null and the message is dropped.
        String fieldValue = data.get(FcmConstants.PARAM_TYPE);
        if (fieldValue == null) {
            result = NotificationType.INFO;
        } else {
            try {
                result = NotificationType.valueOf(fieldValue);
            } catch (IllegalArgumentException ex) {
                // unknown type, result stays null
            }
        }

        return result;
    }

    /**
     * Returns the channel ID for the notification type.
     * @param type the notification type.
     * @return the channel ID for notification type.
     */
    private String getChannelId(NotificationType type) {
        // This must map each type to the same ID that getNotificationChannel creates for it, or
        // the notification goes to a channel that was never created.
        String channelId;
        if (type == NotificationType.GIFT_GOLD) {
            channelId = CHANEL_GIFTS_ID;
        } else if (type == NotificationType.GAME_REQUEST) {
            channelId = CHANEL_REQUESTS_ID;
        } else {
            channelId = CHANEL_INFO_ID;
        }
        return channelId;
    }

    /**
     * Creates notification channel.
     * @param type notification type.
     * @return the NotificationChannel for notification type.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel(NotificationType type) {
        String channelId, channelName, channelDescription;
        // GAME_REQUEST gets high importance; gifts and info use the default.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (type == NotificationType.GIFT_GOLD) {
            channelName = getString(R.string.not_channel_gifts_name);
            channelDescription = getString(R.string.not_channel_gifts_description);
            channelId = CHANEL_GIFTS_ID;
        } else if (type == NotificationType.GAME_REQUEST) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            channelId = CHANEL_REQUESTS_ID;
            channelName = getString(R.string.not_channel_requests_name);
            channelDescription = getString(R.string.not_channel_requests_description);
        } else {
            channelId = CHANEL_INFO_ID;
            channelName = getString(R.string.not_channel_info_name);
            channelDescription = getString(R.string.not_channel_info_description);
        }
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        return notificationChannel;
    }

    /**
     * Generates notification based on received message.
     *
     * @param message the received message
     */
    private void createNotification(final RemoteMessage message) {
        if (message == null) {
            Logger.debug("Received empty fcm message!");
            return;
        }

        final Map<String, String> data = message.getData();
        final NotificationType type = getTypeFromMap(data);

        if (type == null) {
            Logger.debug("Ignoring notification of unknown type " + data.get(FcmConstants.PARAM_TYPE));
        } else {
            String title = data.get(FcmConstants.PARAM_TITLE);
            String text = data.get(FcmConstants.PARAM_MESSAGE);

            switch (type) {
                case GIFT_GOLD:
                    final String amount = data.get(FcmConstants.PARAM_AMOUNT);
                    if (amount != null) {
                        // The gold amount replaces the "%1" placeholder in the localized title.
                        // Without an amount, the title and text from the message are kept.
                        title = getString(R.string.not_gift_gold_title).replace("%1", amount);
                        text = getString(R.string.not_gift_gold_message);
                    }
                    break;
                case GAME_REQUEST:
                    // With a player name, the title becomes that name and the text becomes the
                    // localized request message. Otherwise the message's own title and text stay.
                    if (data.containsKey(FcmConstants.PARAM_PLAYER_NAME)) {
                        title = getStringFromMap(data, FcmConstants.PARAM_PLAYER_NAME, title);
                        text = getString(R.string.not_game_request_message);
                    }
                    break;
                default:
                    break;
            }

            final Intent resultIntent = new Intent(this, MainActivity.class);

            // Every data entry is copied as a string extra, so MainActivity can read the whole
            // payload from this one bundle.
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> mapEntry : data.entrySet()) {
                bundle.putString(mapEntry.getKey(), mapEntry.getValue());
            }
            resultIntent.putExtra(FcmConstants.ANDROID_NOTIFICATION_BUNDLE, bundle);

            // The stack builder object will contain an artificial back stack for
            // the started Activity. This ensures that navigating backward from
            // the Activity leads out of your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
            // always hold the latest message's data. FLAG_IMMUTABLE is required for PendingIntents
            // from Android 12 on.
            PendingIntent resultPendingIntent
                    = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Context context = getBaseContext();

            NotificationCompat.Builder notificationBuilder
                    = new NotificationCompat.Builder(context, getChannelId(type))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLocalOnly(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(resultPendingIntent);

            if (data.containsKey(FcmConstants.PARAM_CONTENT_INFO)) {
                notificationBuilder.setContentInfo(data.get(FcmConstants.PARAM_CONTENT_INFO));
            }

            // A negative ID means no sound was chosen and falls back to challenge_received. This
            // applies both when the key is absent and when the lookup result is negative.
            int soundId = -1;

            if (data.containsKey(FcmConstants.PARAM_SOUND_ID)) {
                soundId = Sounds.getSoundResource(getIntFromMap(data, FcmConstants.PARAM_SOUND_ID, -1));
            }

            Uri soundUri;

            if (soundId < 0) {
                soundId = R.raw.challenge_received;
            }
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
            notificationBuilder.setSound(soundUri);

            // The LED is on for 750 ms and off for 1500 ms. From Android O on, the channel's light
            // color applies instead.
            notificationBuilder.setLights(Color.RED, 750, 1500);

            // droid_not_color is parsed as a signed decimal ARGB int. For example, "-65536" is
            // 0xFFFF0000, opaque red, the same as the default.
            notificationBuilder.setColor(getIntFromMap(data, FcmConstants.PARAM_COLOR, Color.RED));

            // Ongoing, only-alert-once and subtext are set only when the message carries the key;
            // otherwise the builder's defaults stay.
            if (data.containsKey(FcmConstants.PARAM_ONGOING)) {
                notificationBuilder.setOngoing(getBooleanFromMap(data, FcmConstants.PARAM_ONGOING, false));
            }
            if (data.containsKey(FcmConstants.PARAM_ONLY_ALERT_ONCE)) {
                notificationBuilder.setOnlyAlertOnce(getBooleanFromMap(data, FcmConstants.PARAM_ONLY_ALERT_ONCE, false));
            }
            if (data.containsKey(FcmConstants.PARAM_SUBTEXT)) {
                notificationBuilder.setSubText(data.get(FcmConstants.PARAM_SUBTEXT));
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            // From Android O on, sound, light color and importance come from the channel. Once a
            // channel exists, the system keeps those settings and later calls only update its name
            // and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = getNotificationChannel(type);
                channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.setLightColor(getIntFromMap(data, FcmConstants.PARAM_COLOR, Color.RED));
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(MESSAGE_NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
