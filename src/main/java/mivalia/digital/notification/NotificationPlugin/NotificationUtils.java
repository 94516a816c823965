/*
 * Builds the Android Notification shown for a fired reminder from the extras of the alarm intent.
 * It needs title, body and type extras and returns null if any is missing. On Android O and later
 * it chooses a channel, creating a default one first if the app has none, and may set a badge
 * number. On older versions it applies the requested sound directly. Tapping the notification
 * opens NotificationHandlerActivity with the reminder's extras copied over.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class NotificationUtils {

    public static Notification createNotification(Intent parameter, Context context, FakeR fakeR) throws ClassNotFoundException {
        NotificationCompat.Builder builder = null;
        // Returns null for a null intent or one missing title, body or type. Callers must handle
        // that and show nothing.
        if (parameter != null && parameter.hasExtra("title")
                && parameter.hasExtra("body")
                && parameter.hasExtra("type")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // create default notification channel if no channel exists
                if (notificationManager.getNotificationChannels().size() == 0) {
                    createDefaultNotificationChannel(context);
                }

                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                String channelId = null;

                // find the channel
                String notificationChannelId = parameter.getStringExtra("android_channel_id");
                // Uses the requested channel only if it already exists. An unknown or absent
                // channel id falls back to the first channel the system returns.
                if (notificationChannelId != null) {
                    for (NotificationChannel channel : channels) {
                        if (notificationChannelId.equals(channel.getId())) {
                            channelId = channel.getId();
                        }
                    }
                }

                // fallback use first channel
                if (channelId == null) {
                    channelId = channels.get(0).getId();
                }

                builder = new NotificationCompat.Builder(context, channelId);

                // set icon badge number
                if(parameter.hasExtra(Keys.BADGE_NUMBER)) {
                    int badgeNumber = parameter.getIntExtra(Keys.BADGE_NUMBER, -1);
                    if (badgeNumber >= 0) {
                        builder.setNumber(badgeNumber);
                    }
                }
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            String title = parameter.getStringExtra("title");
            String body = parameter.getStringExtra("body");

            Intent newIntent = new Intent(context, NotificationHandlerActivity.class);
            // String extras passed on to the handler activity. "sound" is not included.
            String[] keys = new String[] { "id", "title", "body", "content", "type", "date", "repeatInterval", "repeatNrOfTimes", "android_channel_id"};
            for (String key : keys) {
                if (parameter.hasExtra(key)) {
                    String extra = parameter.getStringExtra(key);
                    newIntent.putExtra(key, extra);
                }
            }
            // Marks the intent as coming from a user tap on the notification.
            newIntent.putExtra("selected", true);
            // One pending intent per alarm ID, so a tap opens the reminder that was tapped.
            PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(parameter.getStringExtra("id")), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Icons are looked up by resource type and name through fakeR. Lollipop and later
                // use the white status-bar logo tinted blue, and older versions use the app icon
                // with no tint.
                builder.setSmallIcon(fakeR.getId("mipmap", "ic_stat_logo_white"));
                builder.setColor(Color.rgb(65, 160, 215));
            } else {
                builder.setSmallIcon(fakeR.getId("mipmap", "icon"));
                builder.setColor(Color.TRANSPARENT);
            }

            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setCategory(Notification.CATEGORY_SYSTEM);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setVibrate(new long[]{500, 500});
            builder.setLights(Color.RED, 3000, 3000);

            // From O onward a notification's sound comes from its channel, so the sound extra is
            // used only on older versions. "default" maps to the system notification tone, and any
            // other value names a raw resource in this app's package.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (parameter.hasExtra("sound")) {
                    final String soundUri = parameter.getStringExtra("sound");
                    if ("default".equals(soundUri)) {
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    } else {
                        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundUri));
                    }
                }
            }

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Only called when the app has no channels. Android keeps a channel's settings once it is
     * created, so changes here affect new installs only.
     */
    private static void createDefaultNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "hpDefaultChannel";
        CharSequence name = "Erinnerungen";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
        channel.enableVibration(true);

        notificationManager.createNotificationChannel(channel);
    }
}
