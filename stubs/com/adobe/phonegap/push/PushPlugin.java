/*
 * Stand-in for the push plugin, which is built on Firebase messaging and the old support library.
 * It holds only what the reminders reach by reflection: the badge number, kept in the app's
 * preferences, and the push callback.
 */
package com.adobe.phonegap.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;

public class PushPlugin {
    private static final String BADGE = "badge";

    public static CallbackContext pushContext;

    public static int getApplicationIconBadgeNumber(Context context) {
        return preferences(context).getInt(BADGE, 0);
    }

    public static void setApplicationIconBadgeNumber(Context context, int badgeCount) {
        preferences(context).edit().putInt(BADGE, Math.max(badgeCount, 0)).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("PushPlugin", Context.MODE_PRIVATE);
    }
}
