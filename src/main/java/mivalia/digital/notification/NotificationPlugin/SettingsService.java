/*
 * Stores two lists of alarm records, pending and consumed, each as one JSON array in its own
 * private app file, and rewrites the whole file on every change. Each add or remove loads the
 * array, changes it in memory and saves it back inside one synchronized method, so two such calls
 * on the same instance cannot interleave and lose a record. A missing file reads as an empty list,
 * and an unreadable one is logged and also reads as empty. One instance is shared per application
 * context.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the pending and the consumed alarm records as JSON arrays in the app's private files, so
 * they outlive the process and a reboot.
 */
public class SettingsService {
    private static SettingsService instance;

    private final Context context;

    private SettingsService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is rebuilt whenever the caller's application context is a different object,
     * such as a fresh application in a new test, so the files are always opened through the
     * current application's context.
     */
    public static synchronized SettingsService getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SettingsService(context);
        }
        return instance;
    }

    public void addAlarms(ArrayList<JSONObject> alarms) {
        add(Keys.ALARMS_FILENAME, alarms);
    }

    public JSONArray getAlarmList() {
        return load(Keys.ALARMS_FILENAME);
    }

    public void removeAlarms(ArrayList<Integer> ids) {
        remove(Keys.ALARMS_FILENAME, ids);
    }

    public void removeAllAlarms() {
        save(Keys.ALARMS_FILENAME, new JSONArray());
    }

    public void addConsumedAlarms(ArrayList<JSONObject> alarms) {
        add(Keys.CONSUMED_ALARMS_FILENAME, alarms);
    }

    public JSONArray getConsumedAlarmList() {
        return load(Keys.CONSUMED_ALARMS_FILENAME);
    }

    public void removeConsumedAlarms(ArrayList<Integer> ids) {
        remove(Keys.CONSUMED_ALARMS_FILENAME, ids);
    }

    public void removeAllConsumedAlarms() {
        save(Keys.CONSUMED_ALARMS_FILENAME, new JSONArray());
    }

    /**
     * Appends in the given order without looking at ids, so a record added twice is stored twice.
     */
    private synchronized void add(String fileName, ArrayList<JSONObject> alarms) {
        JSONArray list = load(fileName);
        for (JSONObject alarm : alarms) {
            list.put(alarm);
        }
        save(fileName, list);
    }

    private synchronized void remove(String fileName, ArrayList<Integer> ids) {
        JSONArray list = load(fileName);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject alarm = list.optJSONObject(i);
            // optInt reads a record without an id as 0, so such a record is dropped whenever ids
            // contains 0.
            if (!ids.contains(alarm.optInt(Keys.ID))) {
                kept.put(alarm);
            }
        }
        save(fileName, kept);
    }

    private synchronized JSONArray load(String fileName) {
        try (FileInputStream in = context.openFileInput(fileName)) {
            // Sizes the buffer from the file's channel and reads until it is full, since one read
            // may return fewer bytes than asked for.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return new JSONArray();
        } catch (IOException | JSONException e) {
            Log.e("LocalNotification", "Cannot read " + fileName, e);
            return new JSONArray();
        }
    }

    private synchronized void save(String fileName, JSONArray list) {
        // MODE_PRIVATE truncates and replaces the file, so the array written here becomes the
        // whole new list.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("LocalNotification", "Cannot write " + fileName, e);
        }
    }
}
