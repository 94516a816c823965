/*
 * Starts the app and sends an unknown action to each plugin name. A registered plugin answers
 * INVALID_ACTION, and an unregistered name answers CLASS_NOT_FOUND_EXCEPTION, so the answers show
 * which plugins the start registered.
 */
package de.fenravik.fenravik;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheThreePluginsFromConfigXml() {
        Page page = new Page();
        for (String feature : new String[] {"BarcodeScannerPlugin", "CmaHelperPlugin", "NotificationPlugin"}) {
            assertEquals(feature, PluginResult.Status.INVALID_ACTION, page.call(feature, "noSuchAction", "[]").status);
        }
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, page.call("NoSuchPlugin", "scan", "[]").status);
    }
}
