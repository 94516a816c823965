/*
 * Drives the barcode scanner plugin through the Page bridge and the scan activity under
 * Robolectric. A scan call asks for permissions and starts the scan screen by intent, and the
 * screen's result comes back to the page as an answer. Other tests open the scan screen straight
 * from such an intent. They check styling, settings, the torch and the overlay title by reading
 * the shared decoder object's fields and the default shared preferences.
 */
package digital.mivalia.barcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;

import com.codecorp.camera.Focus;
import com.codecorp.camera.Resolution;
import com.codecorp.decoder.CortexDecoderLibrary;
import com.codecorp.symbology.Symbologies;
import com.codecorp.symbology.SymbologyType;

import de.fenravik.fenravik.Page;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    /**
     * A JSON fragment without braces: callers wrap it in {} and append options that begin with a
     * comma, so an empty option string still gives valid JSON.
     */
    private static final String COLOURS = "\"headerBackgroundColor\":\"#00695C\",\"headerFontColor\":\"#FFFFFF\","
        + "\"statusBarBackgroundColor\":\"#004D40\",\"bodyFontColor\":\"#FFFFFF\",\"bodyAccent\":\"#00897B\"";

    /**
     * Holds the one open scan screen; opening another replaces it, so a test that opens several
     * closes each one first.
     */
    private ActivityController<ScanActivity> scanScreen;

    @After
    public void closeScanScreen() {
        if (scanScreen != null) {
            scanScreen.pause().stop().destroy();
        }
    }

    private ScanActivity openScanScreen(String options) throws Exception {
        Page page = new Page();
        // Granting before the call lets the plugin start the scan screen at once, without a
        // permission request, so the next started activity is the scan.
        page.grantPermissions();
        page.exec("BarcodeScannerPlugin", "scan", "[{" + COLOURS + options + "}]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        return openScanScreen(intent);
    }

    private ScanActivity openScanScreen(Intent intent) {
        // The intent is copied before building. setup() takes the activity through create, start
        // and resume, and idling the main looper runs the work that this posted.
        scanScreen = Robolectric.buildActivity(ScanActivity.class, new Intent(intent)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return scanScreen.get();
    }

    private static CortexDecoderLibrary decoder(ScanActivity activity) {
        // Returns the decoder object that the scan screen uses, as the assertSame on its camera
        // preview confirms; tests read its public fields.
        return CortexDecoderLibrary.sharedObject(activity, "");
    }

    @Test
    public void scanAsksForPermissionsOpensTheScanScreenAndAnswersTheCode() throws Exception {
        Page page = new Page();
        // No permissions are granted yet, so the plugin first asks for camera and storage. Vibrate
        // is not among them, because these options do not ask for it, as the next test shows.
        String callback = page.exec("BarcodeScannerPlugin", "scan", "[{" + COLOURS + ",\"lowContrast\":true}]");
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            request.requestedPermissions);

        page.grantPermissions();
        // Delivers the user's grant to the activity, which passes it on to the plugin; only after
        // this is the scan started.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("BarcodeScan.MAIN", started.intent.getAction());
        assertEquals("de.fenravik.fenravik", started.intent.getPackage());
        assertTrue(started.intent.getBooleanExtra("lowContrast", false));
        // Options that are not passed add no extra, and no beep was given here.
        assertFalse(started.intent.hasExtra("beep"));

        ScanActivity scan = openScanScreen(started.intent);
        // A decoded EAN-13 result ends the screen; its result code and intent are then handed back
        // to the page's activity as Android would.
        scan.receivedMultipleDecodedData(new String[] {"4006381333931"}, new SymbologyType[] {SymbologyType.EAN13});
        assertTrue(scan.isFinishing());
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Page.Answer answer = page.next(callback);
        assertEquals(PluginResult.Status.OK, answer.status);
        // The symbology type arrives camel-cased, as toCamelCase gives it.
        assertEquals("{\"barcode\":\"4006381333931\",\"barcodeType\":\"ean13\"}", answer.message.toString());
    }

    @Test
    public void scanAnswersDenialBackOtherResultsAndUnknownActions() throws Exception {
        Page page = new Page();
        String callback = page.exec("BarcodeScannerPlugin", "scan", "[{\"vibrate\":true}]");
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        // With vibrate asked for, the plugin requests three permissions, and denying any one of
        // them (here the third) answers ERROR.
        assertEquals(3, request.requestedPermissions.length);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Page.Answer answer = page.next(callback);
        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals("Insufficient permissions", answer.message);

        page.grantPermissions();
        callback = page.exec("BarcodeScannerPlugin", "scan", "[{}]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"canceled\":true}", page.next(callback).message.toString());

        callback = page.exec("BarcodeScannerPlugin", "scan", "[{}]");
        // Reuses the earlier intent. Activity.RESULT_FIRST_USER is 1, which is neither OK nor
        // cancelled, so the answer is an error that carries the code.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
        answer = page.next(callback);
        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals("Error: Callback resultCode not OK! 1", answer.message);

        assertEquals(PluginResult.Status.INVALID_ACTION, page.call("BarcodeScannerPlugin", "encode", "[{}]").status);
    }

    @Test
    public void scanScreenStylesItselfAndRunsTheDecoderWhileShown() throws Exception {
        ScanActivity scan = openScanScreen("");
        // The status bar takes statusBarBackgroundColor from COLOURS.
        assertEquals(Color.parseColor("#004D40"), scan.getWindow().getStatusBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scan.getRequestedOrientation());
        CortexDecoderLibrary decoder = decoder(scan);
        ViewGroup frame = scan.findViewById(FakeR.getId(scan, "id", "hp_barcodescan_main_view"));
        // The main frame holds the camera preview at index 0, with the crosshair overlay above it
        // at index 1.
        assertSame(decoder.getCameraPreview(), frame.getChildAt(0));
        assertTrue(frame.getChildAt(1) instanceof CrosshairView);
        assertTrue(decoder.decoding);

        scanScreen.pause();
        // Pausing stops decoding, the preview and the camera; resuming and idling the looper
        // starts decoding again.
        assertFalse(decoder.decoding || decoder.cameraPreviewRunning || decoder.cameraOpen);
        scanScreen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(decoder.decoding);

        scan.onDeviceIDResult(0, "device-42");
        // The device id is written as a file in external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "DeviceIDlatest.c2v");
        assertEquals("device-42", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void torchItemFlipsTheStoredTorchTheIconAndTheDecoder() throws Exception {
        // Starting with the torch off, each selection of the torch item flips the stored value,
        // the decoder's torch and the item's icon.
        ScanActivity scan = openScanScreen(",\"torch\":false");
        Menu menu = new MenuBuilder(scan);
        scan.onCreateOptionsMenu(menu);
        MenuItem torch = menu.findItem(FakeR.getId(scan, "id", "hp_barcodescan_toggle_flash"));
        Object icon = torch.getIcon();

        scan.onOptionsItemSelected(torch);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(scan);
        assertTrue(preferences.getBoolean("torch", false));
        assertTrue(decoder(scan).torch);
        assertNotEquals(icon, torch.getIcon());

        scan.onOptionsItemSelected(torch);
        // The default of true in this read shows that false is stored, not merely absent.
        assertFalse(preferences.getBoolean("torch", true));
        assertFalse(decoder(scan).torch);
    }

    @Test
    public void settingsComeFromTheExtrasThenTheStoredValuesThenTheDefaults() throws Exception {
        // Every setting is passed here, so each one comes from the extras and is stored for later
        // scans.
        ScanActivity scan = openScanScreen(",\"focus\":\"focusFar\",\"resolution\":\"1920x1080\",\"lowContrast\":true,"
            + "\"beep\":true,\"torch\":true,\"symbologies\":[\"ean13\",\"bmp\"],\"pagesBMP\":[\"1\"]");
        CortexDecoderLibrary decoder = decoder(scan);
        assertEquals(Focus.Focus_Far, decoder.focus);
        assertEquals(Resolution.Resolution_1920x1080, decoder.resolution);
        assertEquals(432, decoder.regionOfInterestLeft);
        assertEquals(864, decoder.regionOfInterestWidth);
        assertEquals(90, decoder.regionOfInterestTop);
        assertEquals(900, decoder.regionOfInterestHeight);
        assertTrue(decoder.lowContrast && decoder.beepPlayer && decoder.torch);
        assertEquals("ISO-8859-1", decoder.encodingCharsetName);
        // The bmp option enables DataMatrix, ean13 enables EAN13, and QR stays off because it was
        // not asked for.
        assertTrue(CortexDecoderLibrary.symbologyEnabled.get(Symbologies.EAN13Properties.class));
        assertTrue(CortexDecoderLibrary.symbologyEnabled.get(Symbologies.DataMatrixProperties.class));
        assertFalse(CortexDecoderLibrary.symbologyEnabled.get(Symbologies.QRProperties.class));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(scan);
        assertEquals(new HashSet<>(Arrays.asList("1")), preferences.getStringSet("pagesBMP", null));
        // Closed here so that the second screen replaces the first; @After then closes the second.
        closeScanScreen();

        // Another scan passing only the beep: the rest is what the first stored.
        scan = openScanScreen(new Intent("BarcodeScan.MAIN").putExtra("beep", false).putExtra("headerFontColor", "#FFFFFF")
            .putExtra("bodyFontColor", "#FFFFFF").putExtra("bodyAccent", "#00897B"));
        decoder = decoder(scan);
        // Only the beep is passed, so it alone changes; torch, low contrast, focus and symbologies
        // come from what the first scan stored.
        assertFalse(decoder.beepPlayer);
        assertTrue(decoder.torch && decoder.lowContrast);
        assertEquals(Focus.Focus_Far, decoder.focus);
        assertEquals(new HashSet<>(Arrays.asList("ean13", "bmp")), preferences.getStringSet("symbologies", null));
        // Pages are the exception: a scan that passes none leaves an empty stored set instead of
        // keeping the earlier pages.
        assertTrue(preferences.getStringSet("pagesBMP", null).isEmpty());
    }

    @Test
    public void settingsDefaultWhenNothingIsPassedOrStored() throws Exception {
        // Robolectric gives each test fresh preferences, so with no options the screen falls back
        // to its defaults and stores some of them, such as camera type and scan type.
        ScanActivity scan = openScanScreen("");
        CortexDecoderLibrary decoder = decoder(scan);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(scan);
        assertEquals("cameraTypeBack", preferences.getString("cameraType", null));
        assertEquals(Focus.Focus_Auto, decoder.focus);
        assertEquals(Resolution.Resolution_1280x720, decoder.resolution);
        assertEquals("pharmacy", preferences.getString("scanType", null));
        assertFalse(decoder.torch || decoder.beepPlayer || decoder.vibrateOnScan || decoder.lowContrast);
        // No symbology is enabled unless the options name one.
        assertFalse(CortexDecoderLibrary.symbologyEnabled.containsValue(true));
    }

    private String drawnTitle(String options) throws Exception {
        ScanActivity scan = openScanScreen(options);
        CrosshairView overlay = (CrosshairView) ((ViewGroup) scan.findViewById(
            FakeR.getId(scan, "id", "hp_barcodescan_main_view"))).getChildAt(1);
        // The title is checked only after the overlay has drawn once, on a 1080x1920 portrait
        // bitmap.
        overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        CharSequence title = scan.getTitle();
        assertTrue(title instanceof SpannableString);
        // The title carries exactly one CustomTypefaceSpan, whichever font option the call names.
        assertEquals(1, ((SpannableString) title).getSpans(0, title.length(), CustomTypefaceSpan.class).length);
        closeScanScreen();
        // Nulled after closing so that @After does not close the same screen again.
        scanScreen = null;
        return title.toString();
    }

    @Test
    public void overlayTitlesTheScreenByScanTypeSymbologiesAndPages() throws Exception {
        // The title follows the options. A QR code under the default scan type gives the first
        // title and eRecipe gives the second. Other symbologies give the generic title, bmp with
        // page 2 asks for the next page, and an explicit title overrides all of them.
        assertEquals("Apotheke scannen", drawnTitle(",\"symbologies\":[\"qrCode\"],\"font\":\"NettoPro\""));
        assertEquals("E-Rezept scannen", drawnTitle(",\"symbologies\":[\"qrCode\"],\"scanType\":\"eRecipe\",\"font\":\"NettoPro-Bold\""));
        assertEquals("Code scannen", drawnTitle(",\"symbologies\":[\"ean13\",\"bmp\"],\"font\":\"Monospace\""));
        assertEquals("Code scannen", drawnTitle(",\"symbologies\":[\"code39\"],\"font\":\"Serif\""));
        assertEquals("Nächste Seite scannen", drawnTitle(",\"symbologies\":[\"bmp\"],\"pagesBMP\":[\"2\"],\"font\":\"Sans-serif\""));
        assertEquals("Eigener Titel", drawnTitle(",\"symbologies\":[\"qrCode\"],\"title\":\"Eigener Titel\",\"font\":\"Roboto-Bold\""));
    }

    @Test
    public void camelCaseNamesTheSymbologyAsTheOptionsDo() {
        // The first word comes out fully lower-cased and each later word starts upper-case. A
        // leading hyphen is dropped, so "-Code 39" gives "code39", and an empty name stays empty.
        assertEquals("ean13", ScanActivity.toCamelCase(CortexDecoderLibrary.stringFromSymbologyType(SymbologyType.EAN13)));
        assertEquals("qrCode", ScanActivity.toCamelCase("QR Code"));
        assertEquals("dataMatrix", ScanActivity.toCamelCase("Data Matrix"));
        assertEquals("code39", ScanActivity.toCamelCase("-Code 39"));
        assertEquals("", ScanActivity.toCamelCase(""));
    }
}
