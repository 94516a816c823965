/*
 * Bridges a Cordova web app to Android local notifications. The web side sends actions through
 * execute: schedule sets exact alarms that fire AlarmReceiver broadcasts, remove cancels them and
 * clears stored notifications, listChannels reports notification channels, and init registers a
 * long-lived callback. Scheduled alarms are also recorded through SettingsService, so remove can
 * rebuild the same request codes later. notifyApp forwards fired notifications over the init
 * callback, or queues them in a static list until the next init if no callback is registered.
 * Static lifecycle flags record whether the activity is running and in the foreground.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPlugin extends CordovaPlugin {
    private static final int REQUEST_CODE_SCHEDULE = 75698563;

    /**
     * Callback stored by "init" and kept open so several results can be sent on it; isActive
     * depends on it being non-null, and "cleanup" clears it.
     */
    private static CallbackContext notificationCallbackContext = null;

    /**
     * Notifications that reached notifyApp while no init callback was registered; "init" replays
     * them in order and then replaces the list.
     */
    private static ArrayList<JSONObject> alarms = new ArrayList<>();

    /**
     * Set true in initialize and onResume, and false in onPause and onDestroy; gRunning is cleared
     * only in onDestroy.
     */
    private static boolean gForeground = false;
    private static boolean gRunning = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gForeground = true;
        gRunning = true;

        // copy the app uuid into the NativeStorage preferences
        try {
            // The NativeStorage preferences file name comes from the Cordova config preference
            // "NativeStorageSharedPreferencesName", with "NativeStorage" as the default, so the
            // web side can read the copied value.
            SharedPreferences nativeStoragePrefs = cordova.getActivity().getSharedPreferences(preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage"), Context.MODE_PRIVATE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(webView.getContext());
            String appUuid = prefs.getString("pref_key_app_uuid", "");
            // An empty or missing uuid is not copied, so an older value in NativeStorage is not
            // overwritten with an empty one.
            if (appUuid.length() > 0) {
                SharedPreferences.Editor editor = nativeStoragePrefs.edit();
                editor.putString("app-uuid", appUuid);
                // commit writes synchronously on the calling thread. Any exception in this block
                // is swallowed, so a failure only skips the copy and never stops plugin startup.
                editor.commit();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        gForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        gForeground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gForeground = false;
        gRunning = false;
    }

    public static boolean isInForeground() {
        return gForeground;
    }

    /**
     * True only between an "init" call and the next "cleanup" call.
     */
    public static boolean isActive() {
        return notificationCallbackContext != null;
    }

    public static boolean isRunning() {
        return gRunning;
    }

    /**
     * Returns true for each known action and false otherwise, which makes Cordova report the
     * action as invalid. Actions that do I/O run on Cordova's thread pool and reply through
     * callbackContext; the remaining actions reply at once.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Fetched for every action, but it is used only by the schedule and remove runnables,
        // which capture it.
        SettingsService settingsService = SettingsService.getInstance(cordova.getActivity());

        if (action.equals("init")) {
            cordova.
                    getThreadPool().
                    execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Replaces any callback from an earlier init, so later
                                // notifications go only to the newest listener.
                                notificationCallbackContext = callbackContext;
                                JSONObject options = args.getJSONObject(0);

                                JSONObject data = new JSONObject();
                                data.put("type", "init");
                                data.put("data", true);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                                // Keep-callback lets the same callback also carry the
                                // "notification" messages that notifyApp sends later.
                                result.setKeepCallback(true);
                                notificationCallbackContext.sendPluginResult(result);

                                // Queued notifications are replayed unless the options set
                                // ignorePending to true. The queue is cleared in both cases, so a
                                // notification is delivered at most once.
                                if (!options.has("ignorePending") || !options.getBoolean("ignorePending")) {
                                    for (JSONObject alarm : alarms) {
                                        notifyApp(alarm);
                                    }
                                }
                                alarms = new ArrayList<>();
                            } catch (JSONException e) {
                                Log.e("LocalNotification", e.getMessage());
                            }

                        }
                    });

            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);

            return true;
        } else if (action.equals("schedule")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Expects the first argument to be an object holding a notificationList array.
                    // Each entry may carry an "at" array of {date, repeatNrOfTimes,
                    // repeatInterval} objects, and each of those dates becomes its own alarm.
                    JSONArray schedule = args.optJSONObject(0)
                            .optJSONArray("notificationList");
                    Context context = cordova.getActivity().getApplicationContext();

                    // This local list shadows the static pending-notification queue. It only
                    // collects the alarms scheduled in this call, which are then saved through
                    // SettingsService.
                    ArrayList<JSONObject> alarms = new ArrayList<>();

                    // String extras copied from the broadcast intent into the JSON record that is
                    // saved for each alarm.
                    String[] dataKeys = { "id", "title", "body", "content", "type", "date", "repeatInterval", "repeatNrOfTimes", "sound", "android_channel_id"};

                    try {
                        if (schedule.length() > 0) {
                            // Dates must be UTC timestamps with milliseconds and a literal 'Z'.
                            // Parsing them in GMT gives the absolute epoch time that is passed to
                            // the AlarmManager.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                            for (int i = 0; i < schedule.length(); ++i) {
                                JSONObject schedObject = schedule.getJSONObject(i);

                                // is this schedule a reminder?
                                if (schedObject.has("at")) {
                                    JSONArray dates = schedObject.getJSONArray("at");

                                    // an error skips the remaining dates of this schedule
                                    try {
                                        for (int k = 0; k < dates.length(); ++k) {
                                            JSONObject reminderDate = dates.getJSONObject(k);

                                            String date = reminderDate.getString("date");

                                            Date d = dateFormat.parse(date);

                                            String type = schedObject.has("type") ? schedObject.getString("type") : null;

                                            Intent notificationIntent = new Intent(context, AlarmReceiver.class);

                                            String id = schedObject.has("id") ? schedObject.getString("id") : null;
                                            // When no id is given, refill reminders get
                                            // "300000000" and all other types get "1". The id also
                                            // feeds the request code, so entries that share a
                                            // default id and a time overwrite each other.
                                            if (id == null) {
                                                id = "refill".equals(type) ? "300000000" : "1";
                                            }
                                            notificationIntent.putExtra("id", id);

                                            // add other fields
                                            if (schedObject.has("title"))
                                                notificationIntent.putExtra("title", schedObject.getString("title"));

                                            if (schedObject.has("body"))
                                                notificationIntent.putExtra("body", schedObject.getString("body"));

                                            if (schedObject.has("content"))
                                                notificationIntent.putExtra("content", schedObject.getString("content"));

                                            if (schedObject.has("type"))
                                                notificationIntent.putExtra("type", schedObject.getString("type"));

                                            if (schedObject.has("sound"))
                                                notificationIntent.putExtra("sound", schedObject.getString("sound"));

                                            if (schedObject.has("android_channel_id"))
                                                notificationIntent.putExtra("android_channel_id", schedObject.getString("android_channel_id"));

                                            // The raw date string is kept so that remove can parse
                                            // it again and rebuild the same request code.
                                            notificationIntent.putExtra("date", date);

                                            // add repeat interval
                                            if (reminderDate.optInt("repeatNrOfTimes") > 0
                                                    && reminderDate.has("repeatInterval")) {
                                                // Repeat extras are added only when repeatNrOfTimes
                                                // is positive and repeatInterval is present. The
                                                // count is stored as a String so every extra can be
                                                // read back with getStringExtra.
                                                notificationIntent.putExtra("repeatNrOfTimes", String
                                                        .valueOf(reminderDate
                                                                .getInt("repeatNrOfTimes")));
                                                notificationIntent.putExtra("repeatInterval",
                                                        reminderDate.getString("repeatInterval"));
                                            }

                                            // Create Alarm
                                            AlarmManager am = (AlarmManager) context
                                                    .getSystemService(Context.ALARM_SERVICE);

                                            // The request code combines the alarm time in seconds
                                            // with the numeric id, and remove derives it with the
                                            // same expression. A non-numeric id makes parseInt
                                            // throw an exception that none of these catch blocks
                                            // handle.
                                            int requestCode;

                                            // Normal alarm
                                            requestCode = (int) d.getTime() / 1000 + Integer.parseInt(id);

                                            // FLAG_UPDATE_CURRENT means that scheduling the same
                                            // id and time again replaces the extras of the
                                            // existing pending intent instead of creating a second
                                            // alarm.
                                            PendingIntent alIntent = PendingIntent.getBroadcast(
                                                    context, requestCode, notificationIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                                            // RTC_WAKEUP takes wall-clock epoch milliseconds and
                                            // wakes the device so the receiver fires at that exact
                                            // time.
                                            am.setExact(AlarmManager.RTC_WAKEUP, d.getTime(),
                                                    alIntent);

                                            // The saved record holds only string extras that were
                                            // actually set, so absent optional fields are left out
                                            // of the JSON.
                                            JSONObject jsonAlarm = new JSONObject();
                                            try {
                                                for (String dataKey : dataKeys) {
                                                    if (notificationIntent.hasExtra(dataKey)) {
                                                        jsonAlarm.put(dataKey, notificationIntent.getStringExtra(dataKey));
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                Log.e("LocalNotification", e.getMessage());
                                            }
                                            alarms.add(jsonAlarm);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        callbackContext.error(e.getMessage());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callbackContext.error(e.getMessage());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("LocalNotification", e.getMessage());
                        callbackContext.error(e.getMessage());
                    }

                    // Runs even after errors, so every alarm that was successfully set is still
                    // recorded. No success result is sent for schedule.
                    settingsService.addAlarms(alarms);
                }
            });
            return true;
        } else if (action.equals("remove")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) cordova
                            .getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears notifications already shown in the tray, in addition to cancelling
                    // the alarms that are still pending.
                    notificationManager.cancelAll();
                    // remove all pending alarms
                    try {
                        // Only alarms recorded through SettingsService can be cancelled here,
                        // because the request codes are rebuilt from their stored date and id.
                        JSONArray alarms = settingsService.getAlarmList();

                        AlarmManager am = (AlarmManager) cordova.getActivity()
                                .getSystemService(Context.ALARM_SERVICE);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        for (int i = 0; i < alarms.length(); ++i) {
                            JSONObject schedObject = (JSONObject) alarms.get(i);

                            Date d = dateFormat.parse(schedObject.getString("date"));
                            int requestCode = (int) d.getTime() / 1000 + Integer.parseInt(schedObject.getString("id"));
                            // Remove the pending intent with the request code used when scheduling
                            Intent intentRepeat = new Intent(cordova.getActivity()
                                    .getApplicationContext(), AlarmReceiver.class);
                            // PendingIntent matching ignores extras, so this bare intent to
                            // AlarmReceiver with the same request code finds the scheduled alarm.
                            PendingIntent alIntentRepeat = PendingIntent.getBroadcast(cordova
                                            .getActivity().getApplicationContext(),
                                    requestCode, intentRepeat, PendingIntent.FLAG_UPDATE_CURRENT);
                            am.cancel(alIntentRepeat);

                            // Remove the pending intent keyed by the raw timestamp
                            requestCode = (int) (d.getTime());
                            Intent intent = new Intent(cordova.getActivity()
                                    .getApplicationContext(), AlarmReceiver.class);
                            PendingIntent alIntent = PendingIntent.getBroadcast(cordova
                                            .getActivity().getApplicationContext(),
                                    requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            am.cancel(alIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    settingsService.removeAllAlarms();
                    callbackContext.success("true");
                }
            });
            return true;
        } else if (action.equals("hasPermission")) {
            // Always reports "true" without checking any system permission.
            callbackContext.success("true");
            return true;
        } else if (action.equals("cleanupPushNotifications")) {
            // Finishes the push plugin's own stored callback by reflection; see
            // PushPluginBadgeConnector.
            PushPluginBadgeConnector.cleanupPushNotificationContext();
            callbackContext.success();
            return true;
        } else if (action.equals("cleanup")) {
            // Finishes the kept init callback so the web listener is released. Afterwards isActive
            // is false and notifyApp queues notifications again.
            if (notificationCallbackContext != null) {
                notificationCallbackContext.success();
                notificationCallbackContext = null;
            }
            callbackContext.success();
            return true;
        } else if (action.equals("listChannels")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callbackContext.success(listChannels());
                    } catch (JSONException ex) {
                        callbackContext.error(ex.getMessage());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns an empty array below Android O, where channels do not exist. Each entry has id,
     * description (the channel name) and, when the channel has a sound, "default" for the system
     * notification sound or else the URI's last path segment, so a URI ending in /raw/chime gives
     * "chime".
     */
    private JSONArray listChannels() throws JSONException {
        JSONArray result = new JSONArray();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                JSONObject obj = new JSONObject();
                obj.put("id", channel.getId());
                obj.put("description", channel.getName());
                Uri soundUri = channel.getSound();

                if (soundUri != null) {
                    if (soundUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                        obj.put("sound", "default");
                    } else {
                        obj.put("sound", soundUri.getLastPathSegment());
                    }
                }

                result.put(obj);
            }
        }

        return result;
    }

    /**
     * While a listener is registered, sends {"type":"notification","data":notification} on the
     * kept init callback. Otherwise it stores the notification in the static queue until the next
     * "init".
     */
    public static void notifyApp(JSONObject notification) {
        if (isActive()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "notification");
                obj.put("data", notification);
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                notificationCallbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                Log.e("LocalNotification", e.getMessage());
            }
        } else {
            alarms.add(notification);
        }
    }
}
