/*
 * Robolectric tests that drive NotificationPlugin's Cordova actions through a Page, then fire
 * AlarmReceiver, BootCompletedIntentReceiver and NotificationHandlerActivity by hand with the
 * intents that were saved. A typical path: schedule stores reminder records in SettingsService and
 * sets alarms, which alarmIntent finds in the shadow AlarmManager by exact trigger time. Firing an
 * alarm's intent then lets each test check the shown notification, the badge, the consumed list
 * and the rescheduled repeat. The plugin's static callback and queue and PushPlugin.pushContext
 * carry over between tests, so the @Before method resets them first. Scheduling finishes
 * asynchronously, so tests wait on the store before they inspect alarms.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.adobe.phonegap.push.PushPlugin;

import de.fenravik.fenravik.MainActivity;
import de.fenravik.fenravik.Page;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    /**
     * A reminder with a single date and no repeat fields; its stored record has no repeatNrOfTimes
     * (see scheduleSetsAnExactAlarmPerDateAndStoresTheRecords).
     */
    private static final String ONE_OFF = "{\"id\":\"11\",\"title\":\"Einnahme\",\"body\":\"Ibuprofen 400\",\"type\":\"intake\","
        + "\"at\":[{\"date\":\"2030-01-31T08:00:00.000Z\"}]}";
    /**
     * Repeats three times, every 3600 seconds; after it fires, the tests expect the next alarm
     * 3600000 ms later with the count lowered from 3 to 2.
     */
    private static final String REPEATING = "{\"id\":\"12\",\"title\":\"Nachfüllen\",\"body\":\"Rezept holen\",\"type\":\"refill\","
        + "\"at\":[{\"date\":\"2030-02-01T08:00:00.000Z\",\"repeatNrOfTimes\":3,\"repeatInterval\":\"3600\"}]}";
    /**
     * The ONE_OFF date as epoch milliseconds (2030-01-31T08:00Z). alarmIntent matches trigger
     * times exactly, so this must change whenever that date changes.
     */
    private static final long ONE_OFF_AT = 1896076800000L;
    /**
     * The REPEATING date, one day (86400000 ms) after ONE_OFF_AT.
     */
    private static final long REPEATING_AT = 1896163200000L;

    private Application app;
    /**
     * Singleton store that holds both the pending reminder records (getAlarmList) and the consumed
     * ones (getConsumedAlarmList).
     */
    private SettingsService settings;
    /**
     * Shadow of the system AlarmManager, read to find the alarms that the plugin set.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    /** The plugin's and the push plugin's state lives as long as the process; each test is a new one. */
    @Before
    public void newProcess() throws Exception {
        // Without this reset, a callback left by an earlier test's init would receive this test's
        // notifications.
        Field callback = NotificationPlugin.class.getDeclaredField("notificationCallbackContext");
        callback.setAccessible(true);
        callback.set(null, null);
        // Empties the queue of notifications that notifyApp receives while no callback is kept, so
        // an earlier test's leftovers are not replayed on init.
        Field queue = NotificationPlugin.class.getDeclaredField("alarms");
        queue.setAccessible(true);
        queue.set(null, new ArrayList<JSONObject>());
        PushPlugin.pushContext = null;
        app = RuntimeEnvironment.getApplication();
        settings = SettingsService.getInstance(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts, so a condition that never
     * holds fails the test instead of hanging it.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Wraps the reminders in one notificationList argument, then waits until the store holds one
     * record per reminder; with ONE_OFF and REPEATING that is 2.
     */
    private Page scheduled(String... reminders) throws Exception {
        Page page = new Page();
        page.exec("NotificationPlugin", "schedule", "[{\"notificationList\":[" + String.join(",", reminders) + "]}]");
        await(() -> settings.getAlarmList().length() == reminders.length);
        return page;
    }

    /**
     * Returns the intent wrapped in the first alarm's PendingIntent whose trigger time equals at;
     * its extras, such as id and repeatNrOfTimes, are strings.
     */
    private Intent alarmIntent(long at) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == at) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        throw new AssertionError("no alarm at " + at);
    }

    /**
     * Joins the records' ids in stored order, e.g. "11,12", so assertions also check the order.
     */
    private static String ids(JSONArray records) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            ids.add(records.optJSONObject(i).optString("id"));
        }
        return String.join(",", ids);
    }

    /**
     * Same shape as the reminders' date fields (UTC with milliseconds), so stored dates can be
     * compared as strings; REPEATING_AT + 3600000 gives "2030-02-01T09:00:00.000Z".
     */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(millis);
    }

    @Test
    public void startCopiesTheUuidAndFollowsTheAppsLifecycle() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_app_uuid", "3f2c-uuid").commit();
        Page page = new Page();
        // Creating the page copies the preference pref_key_app_uuid into the NativeStorage
        // preferences under app-uuid.
        assertEquals("3f2c-uuid", app.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("app-uuid", null));
        assertTrue(NotificationPlugin.isRunning() && NotificationPlugin.isInForeground());
        // The controller's pause and resume are what move isInForeground.
        page.controller.pause();
        assertFalse(NotificationPlugin.isInForeground());
        page.controller.resume();
        assertTrue(NotificationPlugin.isInForeground());
    }

    @Test
    public void initKeepsTheCallbackAndReplaysQueuedNotificationsUntilCleanup() throws Exception {
        // Sent before any init, so it is queued and replayed right after the init answer.
        NotificationPlugin.notifyApp(new JSONObject("{\"id\":\"5\"}"));
        Page page = new Page();
        // exec returns the callback id; each page.next(init) takes the next answer sent on it.
        String init = page.exec("NotificationPlugin", "init", "[{\"ignorePending\":false}]");
        Page.Answer answer = page.next(init);
        assertTrue(answer.keepCallback);
        assertEquals("{\"type\":\"init\",\"data\":true}", answer.message.toString());
        assertEquals("{\"type\":\"notification\",\"data\":{\"id\":\"5\"}}", page.next(init).message.toString());

        // cleanup ends the kept callback: its last answer has keepCallback false, and the plugin
        // is then inactive.
        assertEquals(PluginResult.Status.OK, page.call("NotificationPlugin", "cleanup", "[]").status);
        assertFalse(page.next(init).keepCallback);
        NotificationPlugin.notifyApp(new JSONObject("{\"id\":\"6\"}"));
        assertFalse(NotificationPlugin.isActive());

        // ignorePending true drops id 6, queued after cleanup, so the next answer after init is
        // the live id 7.
        init = page.exec("NotificationPlugin", "init", "[{\"ignorePending\":true}]");
        assertEquals("{\"type\":\"init\",\"data\":true}", page.next(init).message.toString());
        NotificationPlugin.notifyApp(new JSONObject("{\"id\":\"7\"}"));
        assertEquals("{\"type\":\"notification\",\"data\":{\"id\":\"7\"}}", page.next(init).message.toString());
    }

    @Test
    public void scheduleSetsAnExactAlarmPerDateAndStoresTheRecords() throws Exception {
        scheduled(ONE_OFF, REPEATING);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        }
        assertEquals("11", alarmIntent(ONE_OFF_AT).getStringExtra("id"));
        assertEquals("3", alarmIntent(REPEATING_AT).getStringExtra("repeatNrOfTimes"));
        JSONArray records = settings.getAlarmList();
        assertEquals("11,12", ids(records));
        // The one-off record has no repeat count, while the repeating one keeps its interval as
        // the string "3600".
        assertFalse(records.getJSONObject(0).has("repeatNrOfTimes"));
        assertEquals("3600", records.getJSONObject(1).getString("repeatInterval"));
    }

    @Test
    public void removeCancelsEveryAlarmAndClearsTheStore() throws Exception {
        Page page = scheduled(ONE_OFF, REPEATING);
        // remove answers "true" and clears both the alarms and the stored records.
        assertEquals("true", page.call("NotificationPlugin", "remove", "[]").message);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, settings.getAlarmList().length());
    }

    @Test
    public void hasPermissionAnswersTrue() {
        assertEquals("true", new Page().call("NotificationPlugin", "hasPermission", "[]").message);
    }

    @Test
    public void cleanupPushNotificationsEndsThePushPluginsCallback() {
        Page page = new Page();
        CordovaWebViewEngine.EngineView webView = page.activity.findViewById(100);
        // Gives the push plugin a callback on the page's web view, so cleanupPushNotifications has
        // one to end; the answer on PushPlugin0 and the null field show that it did.
        PushPlugin.pushContext = new CallbackContext("PushPlugin0", webView.getCordovaWebView());
        assertEquals(PluginResult.Status.OK, page.call("NotificationPlugin", "cleanupPushNotifications", "[]").status);
        assertNotNull(page.next("PushPlugin0"));
        assertNull(PushPlugin.pushContext);
    }

    @Test
    public void listChannelsListsTheDefaultChannelOnceANotificationWasShown() throws Exception {
        Page page = scheduled(ONE_OFF);
        // No channel exists until a notification is shown in the background.
        assertEquals("[]", page.call("NotificationPlugin", "listChannels", "[]").message.toString());
        // Paused so the alarm shows a notification; in the foreground none is shown (see the
        // foreground test below).
        page.controller.pause();
        new AlarmReceiver().onReceive(app, alarmIntent(ONE_OFF_AT));
        assertEquals("[{\"id\":\"hpDefaultChannel\",\"description\":\"Erinnerungen\",\"sound\":\"default\"}]",
            page.call("NotificationPlugin", "listChannels", "[]").message.toString());
    }

    @Test
    public void alarmInTheBackgroundShowsTheNotificationRaisesTheBadgeAndSchedulesTheRepeat() throws Exception {
        Page page = scheduled(ONE_OFF, REPEATING);
        page.controller.pause();
        // REPEATING fires: notification 12 with badge 0 raised to 1, id 12 added to the consumed
        // list, and its record, still at index 1 behind ONE_OFF, moved 3600000 ms on with
        // repeatNrOfTimes 3 lowered to 2.
        new AlarmReceiver().onReceive(app, alarmIntent(REPEATING_AT));

        Notification notification = shadowOf(notifications).getNotification(12);
        assertEquals("Nachfüllen", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rezept holen", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hpDefaultChannel", notification.getChannelId());
        assertEquals(1, notification.number);
        assertEquals(1, PushPlugin.getApplicationIconBadgeNumber(app));
        assertEquals("12", ids(settings.getConsumedAlarmList()));
        JSONObject next = settings.getAlarmList().getJSONObject(1);
        assertEquals(date(REPEATING_AT + 3600000L), next.getString("date"));
        assertEquals(2, next.getInt("repeatNrOfTimes"));
        assertEquals("2", alarmIntent(REPEATING_AT + 3600000L).getStringExtra("repeatNrOfTimes"));
    }

    @Test
    public void alarmInTheForegroundOrWithNoBadgeLeavesScreenOrBadgeAlone() throws Exception {
        scheduled(ONE_OFF, REPEATING);
        // With the page still resumed, both alarms are consumed but no notification is shown; the
        // one-off record leaves the pending list and the repeating one stays, rescheduled.
        new AlarmReceiver().onReceive(app, alarmIntent(ONE_OFF_AT));
        new AlarmReceiver().onReceive(app, alarmIntent(REPEATING_AT));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("11,12", ids(settings.getConsumedAlarmList()));
        assertEquals("12", ids(settings.getAlarmList()));
        assertEquals("2", alarmIntent(REPEATING_AT + 3600000L).getStringExtra("repeatNrOfTimes"));

        NotificationPlugin plugin = new NotificationPlugin();
        // onPause on a new instance also moves the app to the background, as the foreground state
        // is shared rather than held per instance.
        plugin.onPause(false);
        // A noBadge extra of "true" shows the notification but leaves the badge at 0.
        new AlarmReceiver().onReceive(app, alarmIntent(ONE_OFF_AT).putExtra("noBadge", "true"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, PushPlugin.getApplicationIconBadgeNumber(app));
    }

    @Test
    public void bootReRegistersFutureAlarmsAndShowsDueAndConsumedOnesOncePerId() throws Exception {
        // Dates are relative to now: 21 is an hour ahead, 22 ten minutes past and already
        // consumed, 23 ninety minutes past with three repeats an hour apart, and 25 has an
        // unreadable date.
        long now = System.currentTimeMillis();
        ArrayList<JSONObject> pending = new ArrayList<>();
        pending.add(new JSONObject().put("id", "21").put("title", "Später").put("body", "b").put("type", "t").put("date", date(now + 3600000L)));
        pending.add(new JSONObject().put("id", "22").put("title", "Fällig").put("body", "b").put("type", "t").put("date", date(now - 600000L)));
        pending.add(new JSONObject().put("id", "23").put("title", "Wiederholt").put("body", "b").put("type", "t")
            .put("date", date(now - 5400000L)).put("repeatNrOfTimes", "3").put("repeatInterval", "3600"));
        pending.add(new JSONObject().put("id", "25").put("title", "Unlesbar").put("body", "b").put("type", "t").put("date", "gestern"));
        settings.addAlarms(pending);
        ArrayList<JSONObject> consumed = new ArrayList<>();
        consumed.add(new JSONObject().put("id", "22").put("title", "Fällig").put("body", "b").put("type", "t").put("date", date(now - 600000L)));
        consumed.add(new JSONObject().put("id", "24").put("title", "Gezeigt").put("body", "b").put("type", "t").put("date", date(now - 60000L)));
        settings.addConsumedAlarms(consumed);

        // Boot re-registers 21 at now + 3600000. 23 advances 5400000 - 3600000 = 1800000 ms past
        // now, then once more to now + 1800000, and its count goes 3 to 2 to 1. 25 is dropped from
        // the pending list.
        new BootCompletedIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("21,23", ids(settings.getAlarmList()));
        assertEquals("1", settings.getAlarmList().getJSONObject(1).getString("repeatNrOfTimes"));
        assertEquals(date(now + 1800000L), settings.getAlarmList().getJSONObject(1).getString("date"));
        assertEquals("1", alarmIntent(now + 1800000L).getStringExtra("repeatNrOfTimes"));
        // 22, already consumed, is not added again; 23 joins the consumed list, and 22, 23 and 24
        // give the three shown notifications.
        assertEquals("22,23,24", ids(settings.getConsumedAlarmList()));
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        assertEquals(2, PushPlugin.getApplicationIconBadgeNumber(app));
        assertEquals("21", alarmIntent(now + 3600000L).getStringExtra("id"));
    }

    @Test
    public void tapHandsTheNotificationToTheAppAndBringsItForward() throws Exception {
        Page page = scheduled(ONE_OFF, REPEATING);
        // Kept so the tap's data can reach the page; the first next takes the init answer.
        String init = page.exec("NotificationPlugin", "init", "[{}]");
        page.next(init);
        page.controller.pause();
        new AlarmReceiver().onReceive(app, alarmIntent(ONE_OFF_AT));
        new AlarmReceiver().onReceive(app, alarmIntent(REPEATING_AT));
        // The tap intent is the saved intent inside notification 11's content PendingIntent.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(11).contentIntent).getSavedIntent();

        // Opening the handler delivers the tapped reminder with selected true and coldstart false,
        // removes 11 from the consumed list leaving 12, and starts MainActivity.
        Robolectric.buildActivity(NotificationHandlerActivity.class, tap).create();
        JSONObject data = ((JSONObject) page.next(init).message).getJSONObject("data");
        assertEquals("Einnahme", data.getString("title"));
        assertTrue(data.getBoolean("selected"));
        assertFalse(data.getBoolean("coldstart"));
        assertEquals("12", ids(settings.getConsumedAlarmList()));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
