package de.fenravik.fenravik;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and makes the plugin calls given in the system property
 * "calls" (feature, action and JSON arguments, one call after another), printing each answer as
 * the page receives it. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCalls {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.grantPermissions();
        JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            String feature = calls.nextValue().toString();
            String action = calls.nextValue().toString();
            String args = calls.nextValue().toString();
            Page.Answer answer = page.call(feature, action, args);
            System.out.println(feature + " " + action + " " + args + " -> "
                + (answer == null ? "no answer yet" : answer));
        }
    }
}
