/*
 * Rebuilds the notification state after a boot. It reads the stored pending alarms: future ones
 * are set again unchanged. Due ones count toward the badge, are collected for posting, and if
 * repeats remain, get their next date and are set again. Stored consumed alarms are merged in by
 * ID. Both stored lists are then replaced: the new pending list holds only alarms that were set
 * again, and the consumed list holds the due and consumed records. Finally the badge is raised and
 * each collected record is posted.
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
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        // Only the boot-completed and quick-boot power-on actions are handled; any other action
        // does nothing.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            return;
        }

        // デバイス再起動時に登録していた通知を再登録する

        SettingsService settingsService = SettingsService.getInstance(applicationContext);
        try {
            Calendar myCalendar = Calendar.getInstance();
            long currentTimeMillisUTC = myCalendar.getTimeInMillis();

            ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
            ArrayList<JSONObject> notificationList = new ArrayList<JSONObject>();

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            JSONArray loadAlarms = settingsService.getAlarmList();
            AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
            int notificationCount = 0;

            // The badge flags are not copied onto the rebuilt intents, so AlarmReceiver sees no
            // noBadge or forceBadge extra when these alarms fire.
            String[] pluginInternalAlarmKeys = new String[] {
                Keys.ID,
                Keys.TITLE,
                Keys.BODY,
                Keys.CONTENT,
                Keys.TYPE,
                Keys.DATE,
                Keys.REPEAT_INTERVAL,
                Keys.REPEAT_NUMBER_OF_TIMES,
                Keys.SOUND,
                Keys.ANDROID_CHANNEL_ID
            };

            int requestCode;

            for (int i = 0; i < loadAlarms.length(); i++) {
                JSONObject loadedAlarm = (JSONObject)loadAlarms.get(i);
                Date alarmTime;
                // A record whose date cannot be read can never fire; it is dropped alone.
                try {
                    alarmTime = dateFormat.parse(loadedAlarm.getString(Keys.DATE));
                } catch (ParseException e) {
                    continue;
                }
                long alarmTimeMillisUTC = alarmTime.getTime();
                // A negative difference means the alarm is still in the future; zero or more means
                // it is due.
                long diff = currentTimeMillisUTC - alarmTimeMillisUTC;

                Intent broadcastIntent = new Intent(applicationContext, AlarmReceiver.class);

                for (String extra : pluginInternalAlarmKeys) {
                    if (loadedAlarm.has(extra)) {
                        broadcastIntent.putExtra(extra, loadedAlarm.getString(extra));
                    }
                }

                if (diff < 0L) {
                    // Same request-code formula as AlarmReceiver, so the alarm set here matches
                    // one set before the reboot for the same ID and date.
                    requestCode = ((int)dateFormat.parse(loadedAlarm.getString(Keys.DATE)).getTime()) / 1000;
                    requestCode = Integer.parseInt(loadedAlarm.getString(Keys.ID)) + requestCode; // for unique key
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext,
                        requestCode, broadcastIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP, alarmTime.getTime(), pendingIntent);

                    // A future alarm stays pending as stored.
                    resultList.add(loadedAlarm);

                    continue;
                }

                // A due alarm raises the badge unless it has noBadge and no forceBadge.
                boolean incrementBadgeNumber = true;

                if (!loadedAlarm.has(Keys.FORCE_BADGE) && loadedAlarm.has(Keys.NO_BADGE) && loadedAlarm.getString(Keys.NO_BADGE) != null) {
                    incrementBadgeNumber = false;
                }

                if (incrementBadgeNumber)
                    notificationCount += 1;

                boolean found = false;

                // Records are merged by ID: a later due record with the same ID replaces the
                // earlier one and takes back its badge increment, so each ID is counted at most
                // once.
                for (int c = 0; c < notificationList.size(); c++) {
                    JSONObject notification = notificationList.get(c);

                    if (notification.getLong(Keys.ID) == loadedAlarm.getLong(Keys.ID)) {
                        found = true;

                        notificationList.set(c, loadedAlarm);

                        if (incrementBadgeNumber)
                            notificationCount -= 1;

                        break;
                    }
                }

                if (!found) {
                    notificationList.add(loadedAlarm);
                }

                // A record without both repeat keys is a one-off reminder: it has no repeat step.
                if (!loadedAlarm.has(Keys.REPEAT_NUMBER_OF_TIMES) || !loadedAlarm.has(Keys.REPEAT_INTERVAL))
                    continue;

                // Both repeat values are stored as strings and parsed here.
                long repeatCount = Long.parseLong(loadedAlarm.getString(Keys.REPEAT_NUMBER_OF_TIMES));
                long repeatInterval = Long.parseLong(loadedAlarm.getString(Keys.REPEAT_INTERVAL));

                // This counts how many whole intervals have passed since the stored date. With
                // interval 60 and an alarm 150 s overdue, 150000 / 60000 = 2.
                long difference = diff / (repeatInterval * 1000L);

                // The next repeat after the ones already due is set and stored; the notification
                // list keeps the due record as it was.
                if (difference < repeatCount) {
                    // Continuing the example with repeatCount 5: the next date is the stored date
                    // plus 3 × 60 s = 180 s, and the remaining count is 5 - 2 - 1 = 2. When
                    // difference reaches repeatCount, the alarm is not added to resultList and is
                    // dropped from the pending list.
                    long repeatOffset = repeatInterval * (difference + 1L) * 1000L; /* 繰り返し間隔をミリ秒に変換 */
                    Date nextAlarmDate = new Date(alarmTime.getTime() + repeatOffset);
                    String newNextAlarmDate = dateFormat.format(nextAlarmDate);

                    String remainingRepeats = String.valueOf(repeatCount - difference - 1L);

                    // The copy through toString leaves the object held in notificationList
                    // unchanged while the new date and count go into the copy.
                    loadedAlarm = new JSONObject(loadedAlarm.toString());
                    broadcastIntent.putExtra(Keys.DATE, newNextAlarmDate);
                    broadcastIntent.putExtra(Keys.REPEAT_NUMBER_OF_TIMES, remainingRepeats);
                    loadedAlarm.put(Keys.DATE, newNextAlarmDate);
                    loadedAlarm.put(Keys.REPEAT_NUMBER_OF_TIMES, remainingRepeats);
                    // The rescheduled record has noBadge, so reading it again at the next boot
                    // does not raise the badge.
                    loadedAlarm.put(Keys.NO_BADGE, true);

                    requestCode = ((int)dateFormat.parse(loadedAlarm.getString(Keys.DATE)).getTime()) / 1000;
                    requestCode = Integer.parseInt(loadedAlarm.getString(Keys.ID)) + requestCode;

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        applicationContext, requestCode, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmDate.getTime(), pendingIntent);

                    resultList.add(loadedAlarm);
                }
            }

            // Previously consumed alarms are added only if no due record with the same ID is
            // already in the list.
            JSONArray loadConsumedAlarms = settingsService.getConsumedAlarmList();

            for (int i = 0; i < loadConsumedAlarms.length(); i++) {
                JSONObject loadedAlarm = (JSONObject)loadConsumedAlarms.get(i);
                boolean isExisting = false;
                for (JSONObject consumedAlarm : notificationList) {
                    if (consumedAlarm.getLong(Keys.ID) == loadedAlarm.getLong(Keys.ID)) {
                        isExisting = true;
                        break;
                    }
                }
                if (!isExisting)
                    notificationList.add(loadedAlarm);
            }

            // Both stored lists are replaced as a whole, so any pending alarm not in resultList is
            // gone after this.
            settingsService.removeAllAlarms();
            settingsService.removeAllConsumedAlarms();
            settingsService.addAlarms(resultList);
            settingsService.addConsumedAlarms(notificationList);

            // Raises the badge only by the count of due, badge-eligible, distinct IDs; consumed
            // records merged from storage add nothing.
            PushPluginBadgeConnector.incrementBadgeNumber(notificationCount, applicationContext);
            Integer numberOfBadges = PushPluginBadgeConnector.getBadgeNumber(applicationContext);
            FakeR fakeR = new FakeR(applicationContext);

            Notification notification;
            Integer notificationId;

            // Every collected record is posted again, including ones that were consumed before the
            // reboot, each under its own ID.
            for (JSONObject loadedAlarm : notificationList) {
                Intent broadcastIntent = new Intent(applicationContext, AlarmReceiver.class);

                for (String extra : pluginInternalAlarmKeys) {
                    if (loadedAlarm.has(extra)) {
                        broadcastIntent.putExtra(extra, loadedAlarm.getString(extra));
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && numberOfBadges != null && numberOfBadges >= 0) {
                    broadcastIntent.putExtra(Keys.BADGE_NUMBER, numberOfBadges);
                }

                notificationId = Integer.parseInt(broadcastIntent.getStringExtra(Keys.ID));

                notification = NotificationUtils.createNotification(broadcastIntent, applicationContext, fakeR);

                if (notification != null) {
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);
                }
            }
        } catch (JSONException e) {
            Log.d("LocalNotification", e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
