/*
 * Runs when a posted notification is opened. It builds a JSON record from the intent's string
 * extras, marks it as selected, and marks it as a cold start when the plugin is not running. It
 * passes the record to NotificationPlugin.notifyApp and removes that ID from the stored consumed
 * alarms. It then finishes itself and starts the app's launch activity.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandlerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The task goes to the back before the activity is created, so it is not brought to the
        // front while the intent is handled.
        moveTaskToBack(true);

        super.onCreate(savedInstanceState);

        // The launching intent takes the same path as intents that arrive later.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {

        JSONObject data = new JSONObject();
        String[] notificationKeys = {
                Keys.ID,
                Keys.TITLE,
                Keys.BODY,
                Keys.CONTENT,
                Keys.TYPE,
                Keys.DATE,
                Keys.REPEAT_INTERVAL,
                Keys.REPEAT_NUMBER_OF_TIMES,
                Keys.ANDROID_CHANNEL_ID
            };

        try {
            for (String notificationKey : notificationKeys) {
                if (intent.hasExtra(notificationKey)) {
                    String extra = intent.getStringExtra(notificationKey);
                    data.put(notificationKey, extra);
                }
            }
            // Sets coldstart to true when the plugin is not running, telling the app it was
            // started by this tap.
            data.put(Keys.COLD_START, !NotificationPlugin.isRunning());
            data.put(Keys.SELECTED, true);

            NotificationPlugin.notifyApp(data);

            ArrayList<Integer> alarmIds = new ArrayList<>();
            // The ID extra must be a decimal integer string; only that one consumed entry is
            // removed.
            int id = Integer.parseInt(intent.getStringExtra(Keys.ID));
            alarmIds.add(id);

            SettingsService.getInstance(this).removeConsumedAlarms(alarmIds);
        } catch (JSONException e) {
            Log.e("LocalNotification", e.getMessage());
        }

        // finish comes before the relaunch, so this activity does not stay in the task.
        finish();
        forceMainActivityReload();
    }

    private void forceMainActivityReload() {
        try {
            String pkgName = this.getPackageName();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);

            if (launchIntent == null) {
                return;
            }

            // CLEAR_TOP closes any activities above an existing launch activity, so that activity
            // is reused.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            startActivity(launchIntent);
        } catch (Exception e) {
            Log.e("NotificationPlugin", e.getMessage());
        }
    }
}
