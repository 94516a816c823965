package digital.mivalia.barcodescan;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks resources up by type and name in the app's package, so the plugin needs no R class.
 */
public class FakeR {
    private Context context;

    public FakeR(Context context) {
        this.context = context;
    }

    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public Resources getResources() {
        return context.getResources();
    }
}
