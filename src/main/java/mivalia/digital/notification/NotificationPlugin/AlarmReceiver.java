/*
 * Handles an alarm broadcast for one local notification. It copies the intent's string extras into
 * a JSON record and moves that record from the stored pending alarms to the consumed alarms. It
 * then raises the badge and posts the notification unless the app is in the foreground. If repeats
 * remain, it stores the record again as pending with the next date and a count one lower. It then
 * sets an exact alarm that sends a copy of the intent back to this receiver.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        SettingsService settingsService = SettingsService.getInstance(applicationContext);
        // The same keys are used twice: to build the stored record and to copy extras onto the
        // intent used to build the notification.
        String[] pluginInternalAlarmKeys = {
            Keys.ID,
            Keys.TITLE,
            Keys.BODY,
            Keys.CONTENT,
            Keys.TYPE,
            Keys.DATE,
            Keys.REPEAT_INTERVAL,
            Keys.REPEAT_NUMBER_OF_TIMES,
            Keys.NO_BADGE,
            Keys.FORCE_BADGE,
            Keys.SOUND,
            Keys.ANDROID_CHANNEL_ID
        };

        JSONObject newAlarm = new JSONObject();

        try {
            for (String key : pluginInternalAlarmKeys) {
                if (intent.hasExtra(key)) {
                    // Every value is read as a string extra, so the stored ID, date and repeat
                    // fields are strings.
                    newAlarm.put(key, intent.getStringExtra(key));
                }
            }

            boolean incrementBadgeNumber = true;

            // if NOT forceBadge present && NO_BADGE present and not null, do not change badge.

            if (!newAlarm.has(Keys.FORCE_BADGE) && newAlarm.has(Keys.NO_BADGE) && newAlarm.getString(Keys.NO_BADGE) != null) {
                incrementBadgeNumber = false;
            }

            newAlarm.put(Keys.COLD_START, false);
            newAlarm.put(Keys.SELECTED, false);
            newAlarm.put(Keys.NO_BADGE, true);

            ArrayList<JSONObject> tempAlarmList = new ArrayList<>();
            tempAlarmList.add(newAlarm);

            // Stores the record as consumed, then removes the pending entry with the same ID, so
            // the alarm appears in only one list.
            settingsService.addConsumedAlarms(tempAlarmList);

            ArrayList<Integer> alarmIds = new ArrayList<>();
            for (JSONObject alarm : tempAlarmList) {
                // The ID extra must be a decimal integer string.
                int id = Integer.parseInt(alarm.getString(Keys.ID));
                alarmIds.add(id);
            }

            settingsService.removeAlarms(alarmIds);

            // In the foreground neither the badge nor the screen changes; the repeat is still
            // scheduled.
            boolean inForeground = NotificationPlugin.isInForeground();

            // create an object with the current found values
            Intent broadcastIntent = new Intent(applicationContext, AlarmReceiver.class);

            for (String key : pluginInternalAlarmKeys) {
                if (intent.hasExtra(key)) {
                    broadcastIntent.putExtra(key, intent.getStringExtra(key));
                }
            }

            if (incrementBadgeNumber && !inForeground)
                PushPluginBadgeConnector.incrementBadgeNumber(1, applicationContext);

            Integer numberOfBadges = PushPluginBadgeConnector.getBadgeNumber(applicationContext);

            // The badge count is passed to the notification only on API 26 and later, and only
            // when it is known and not negative.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && numberOfBadges != null && numberOfBadges >= 0) {
                broadcastIntent.putExtra(Keys.BADGE_NUMBER, numberOfBadges);
            }

            AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);

            int requestCode;
            Integer notificationId;
            Notification notification;

            FakeR fakeR = new FakeR(context);

            try {
                // Reusing the alarm ID as the notification ID makes a new post for the same ID
                // replace the shown one.
                notificationId = Integer.parseInt(intent.getStringExtra(Keys.ID));

                // In the foreground no notification is built, but repeat scheduling below still
                // runs.
                notification = inForeground ? null : NotificationUtils.createNotification(broadcastIntent, context, fakeR);

                if (notification != null) {
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);
                }
            } catch (ClassNotFoundException e) {
                Log.e("LocalNotification", e.getMessage());
            }

            // A repeat needs both repeat keys and a count above zero; for example, a count of "1"
            // schedules one more alarm whose stored count is 0, and that alarm then schedules
            // nothing.
            if (!intent.hasExtra(Keys.REPEAT_NUMBER_OF_TIMES) || !intent.hasExtra(Keys.REPEAT_INTERVAL))
                return;
            int count = Integer.parseInt(intent.getStringExtra(Keys.REPEAT_NUMBER_OF_TIMES));
            if (count <= 0)
                return;

            // The clone keeps every original extra, including ones not in the key list, for the
            // next firing.
            Intent repeatIntent = (Intent)intent.clone();
            // Dates are UTC timestamps with milliseconds and a literal Z, such as
            // 2000-01-01T00:00:00.000Z.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String storedDate = intent.getStringExtra(Keys.DATE);
            int repeatInterval = Integer.parseInt(intent.getStringExtra(Keys.REPEAT_INTERVAL));
            Date alarmDate = dateFormat.parse(storedDate);
            // The interval is in seconds: an interval of 60 moves the date by 60000 ms from the
            // stored date, not from the current time.
            Date repeatDate = new Date(alarmDate.getTime() + (1000L * repeatInterval));      // milliseconds
            String nextAlarmDate = dateFormat.format(repeatDate);

            // decrement the repeat value
            count--;

            repeatIntent.putExtra(Keys.REPEAT_NUMBER_OF_TIMES, String.valueOf(count));
            repeatIntent.putExtra(Keys.DATE, nextAlarmDate);
            // newAlarm is the element of tempAlarmList, so these updates reach the list that
            // addAlarms stores as pending.
            newAlarm.put(Keys.REPEAT_NUMBER_OF_TIMES, count);
            newAlarm.put(Keys.DATE, nextAlarmDate);
            settingsService.addAlarms(tempAlarmList);
            // The millisecond time is cut to its low 32 bits before dividing. If those bits hold
            // 120000 and the ID is 5, the request code is 120 + 5 = 125.
            // BootCompletedIntentReceiver uses the same formula.
            requestCode = ((int)repeatDate.getTime()) / 1000;
            requestCode = Integer.parseInt(newAlarm.getString(Keys.ID)) + requestCode;
            createAndSetExactAlarm(alarmManager, repeatDate, applicationContext, requestCode, repeatIntent);
        } catch (JSONException e) {
            Log.e("LocalNotification", e.getMessage());
        } catch (ParseException e) {
            Log.e("LocalNotification", "Parse exception");
        }
    }

    /**
     * With FLAG_UPDATE_CURRENT, a PendingIntent that has the same request code and a matching
     * intent keeps its identity, and its extras are replaced. RTC_WAKEUP uses wall-clock time and
     * wakes the device.
     */
    private void createAndSetExactAlarm(AlarmManager alarmManager, Date date, Context context, int requestCode, Intent repeatIntent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
            repeatIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );

        alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent
        );
    }
}
