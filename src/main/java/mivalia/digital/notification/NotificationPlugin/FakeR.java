package mivalia.digital.notification.NotificationPlugin;

import android.content.Context;

/**
 * Looks resources up by type and name in the app's package, so the plugin needs no R class.
 */
public class FakeR {
    private Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
