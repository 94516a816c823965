/*
 * Reaches the PushPlugin class, com.adobe.phonegap.push.PushPlugin, only through reflection, so
 * this plugin builds and runs without it. The helpers read, set or increment the app icon badge
 * count through PushPlugin's static methods. One helper finishes and clears the push plugin's
 * stored callback. Every failure, including the class being absent, is caught and printed. The
 * caller then gets false, or null from getBadgeNumber.
 */
package mivalia.digital.notification.NotificationPlugin;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PushPluginBadgeConnector {
    /**
     * Read-then-write: adds n to the current badge count, so a negative n lowers it. For example,
     * a current count of 3 with n = 2 sets 5.
     */
    public static boolean incrementBadgeNumber(int n, Context context) {
        try {
            Class<?> cls = Class.forName("com.adobe.phonegap.push.PushPlugin");
            Method getter = cls.getMethod("getApplicationIconBadgeNumber", Context.class);
            // Static methods ignore the target object, so passing cls as the receiver works.
            int currentNumber = (Integer) getter.invoke(cls, context);
            Method setter = cls.getMethod("setApplicationIconBadgeNumber", Context.class, int.class);
            setter.invoke(cls, context, currentNumber + n);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static Integer getBadgeNumber(Context context) {
        try {
            Class<?> cls = Class.forName("com.adobe.phonegap.push.PushPlugin");
            Method getter = cls.getMethod("getApplicationIconBadgeNumber", Context.class);
            return (Integer) getter.invoke(cls, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean setBadgeNumber(int n, Context context) {
        try {
            Class<?> cls = Class.forName("com.adobe.phonegap.push.PushPlugin");
            Method setter = cls.getMethod("setApplicationIconBadgeNumber", Context.class, int.class);
            setter.invoke(cls, context, n);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true when no push callback is stored, since then there is nothing to finish.
     */
    public static boolean cleanupPushNotificationContext() {
        try {
            Class<?> cls = Class.forName("com.adobe.phonegap.push.PushPlugin");

            // get reference to the static pushContext field
            Field pushContextField = cls.getDeclaredField("pushContext");
            // The field is not public, so access must be enabled before it can be read or set.
            pushContextField.setAccessible(true);

            Object pushContextObject = pushContextField.get(cls);

            if (pushContextObject != null) {
                // call success() on the stored callback context
                Method success = pushContextObject.getClass().getDeclaredMethod("success");
                success.invoke(pushContextObject);

                // reset pushContext
                pushContextField.set(pushContextObject, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
