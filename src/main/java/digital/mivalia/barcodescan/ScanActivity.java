/*
 * Runs a portrait, full-screen barcode scan screen and hands the first decoded value back to its
 * caller as a result. onCreate styles the action bar and status bar from intent extras, gets the
 * shared decoder, and either calls startScanner at once when the license is active and unexpired,
 * or starts license activation and calls startScanner from onActivationResult. startScanner builds
 * ScanPreferences and places the library's camera preview in the layout. onResume starts decoding,
 * while onPause and a successful decode stop it. The torch state is kept in default
 * SharedPreferences under "torch"; it is read when the menu is built and flipped by the flash
 * item.
 */
package digital.mivalia.barcodescan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.codecorp.decoder.CortexDecoderLibrary;
import com.codecorp.decoder.CortexDecoderLibraryCallback;
import com.codecorp.licensing.LicenseCallback;
import com.codecorp.licensing.LicenseStatusCode;
import com.codecorp.symbology.SymbologyType;
import com.codecorp.util.Codewords;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the decode callback and the license callback for the shared decoder object.
 */
public class ScanActivity extends AppCompatActivity implements CortexDecoderLibraryCallback, LicenseCallback {

    /**
     * Obtained in onCreate and released in onDestroy; every other method relies on it being set.
     */
    private CortexDecoderLibrary hpCortexDecoderLibrary;
    /**
     * Fetched in onCreate so onResume and onPause can show or hide it even while activation is
     * pending; fetched again in startScanner.
     */
    private View hpCameraPreview;
    private ConstraintLayout hpCameraFrame;
    /**
     * Null until startScanner runs, which is why the torch handler checks it before forwarding a
     * change.
     */
    private ScanPreferences hpScanPreferences;
    /**
     * Main-thread handler that onResume uses to start decoding after the current callback returns.
     */
    private Handler hpMainHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String headerBackgroundColor = intent.getStringExtra("headerBackgroundColor");
        String headerFontColor = intent.getStringExtra("headerFontColor");
        String headerFont = intent.getStringExtra("font");
        String statusBarBackgroundColor = intent.getStringExtra("statusBarBackgroundColor");
        ActionBar ab = getSupportActionBar();

        // Color extras must be in a form Color.parseColor accepts, such as "#RRGGBB" or
        // "#AARRGGBB"; anything else throws IllegalArgumentException.
        if (headerBackgroundColor != null) {
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(headerBackgroundColor)));
        }
        // The up arrow is tinted with the header font color so it matches the title text.
        int id = FakeR.getId(this, "drawable", "ic_action_previous_item");
        Drawable upArrow = getResources().getDrawable(id);
        upArrow.setColorFilter(Color.parseColor(headerFontColor),PorterDuff.Mode.SRC_ATOP);
        ab.setHomeAsUpIndicator(upArrow);
        ab.setDisplayHomeAsUpEnabled(true);



        // Lays content out behind the system bars and hides navigation; with IMMERSIVE_STICKY, a
        // swipe shows the bars only briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        // Only Error subclasses are caught here, so an exception thrown by centerTitle still
        // propagates out of onCreate.
        try{
            centerTitle();
        }catch (Error e) {

        }

        // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (statusBarBackgroundColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(statusBarBackgroundColor));
        }

        // The layout must be set before startScanner runs, because startScanner looks up
        // hp_barcodescan_main_view in it.
        setContentView(FakeR.getId(this, "layout", "hp_barcodescan_activity_scan"));

        // force portrait for this activity
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String licenseFilePath = "";
        // Shared decoder for this activity, released again through closeSharedObject in onDestroy.
        hpCortexDecoderLibrary = CortexDecoderLibrary.sharedObject(
                ScanActivity.this,licenseFilePath);
        hpMainHandler = new Handler(Looper.getMainLooper());

        hpCameraPreview = hpCortexDecoderLibrary.getCameraPreview();


        // With a valid license, scanning starts right away. Otherwise this activity is registered
        // as LicenseCallback before activateLicense is called, so that onActivationResult can
        // reach it.
        if(!hpCortexDecoderLibrary.isLicenseExpired() && hpCortexDecoderLibrary.isLicenseActivated()){
            Log.i("LICENSE","License already active");
            startScanner();

        }else{
            hpCortexDecoderLibrary.setLicenseCallback(this);
            hpCortexDecoderLibrary.setEDKCustomerID("YOUR_EDK_CUSTOMER_ID");
            hpCortexDecoderLibrary.activateLicense(getLicenseString());
        }
    }

    @Override
    public void onActivationResult(LicenseStatusCode licenseStatusCode) {
        // Both branches call startScanner; the status code is only logged, so the scanner starts
        // whatever the activation outcome.
        switch (licenseStatusCode) {
            case LicenseStatus_LicenseValid:
                //handle valid license
                Log.i("i", licenseStatusCode.toString());
                startScanner();
                break;
            default:
                Log.i("i", licenseStatusCode.toString());
                startScanner();
        }
    }

    @Override
    public void onDeviceIDResult(int status, String deviceID) {
        // Status 0 is taken as success: the device ID is written to DeviceIDlatest.c2v at the
        // external storage root, and after that the license file is loaded.
        if (status == 0) {

            // save deviceID to external storage
            try {
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DeviceIDlatest.c2v");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(deviceID.getBytes());
                fileOutputStream.close();

                hpCortexDecoderLibrary.loadLicenseFile(getLicenseString());

            } catch (IOException e) {
                // loadLicenseFile follows the write inside the same try, so a failed write skips
                // it and only logs the error.
                Log.e("", e.getMessage());
            }
        }
    }

    /**
     * Reads assets/license.txt whole: the buffer is sized from available(), filled by one read,
     * and decoded with the platform default charset. Returns null if opening or reading throws.
     */
    private String getLicensePlainString() {
        FakeR fakeR = new FakeR(this);
        try {
            // load license string
            InputStream testInput = fakeR.getResources().getAssets().open("license.txt");
            byte[] buffer = new byte[testInput.available()];
            testInput.read(buffer);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(buffer);

            baos.close();
            testInput.close();

            return baos.toString();

        } catch (Exception e) {
            Log.e("LICENSE", e.toString());
        }
        return null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (FakeR.getId(this,"id", "hp_barcodescan_toggle_flash")==item.getItemId()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Intent intent = getIntent();
            String headerFontColor = intent.getStringExtra("headerFontColor");
            // Expects the "torch" key to already exist. Its string form "false" means the torch is
            // off, and any other value counts as on.
            boolean torchOff = "false".equals(sharedPreferences.getAll().get("torch").toString());
            // Flips the state: when off, shows the full bulb and stores true; when on, shows the
            // empty bulb and stores false.
            if (torchOff) {
                int id = FakeR.getId(this, "drawable", "hp_barcodescan_bulb_full_icon");
                Drawable drawable = getResources().getDrawable(id);
                drawable.setColorFilter(Color.parseColor(headerFontColor),PorterDuff.Mode.SRC_ATOP);
                item.setIcon(drawable);
                sharedPreferences.edit().putBoolean("torch", true).apply();
            } else {
                int id = FakeR.getId(this, "drawable", "hp_barcodescan_bulb_empty_icon");
                Drawable drawable = getResources().getDrawable(id);
                drawable.setColorFilter(Color.parseColor(headerFontColor),PorterDuff.Mode.SRC_ATOP);
                item.setIcon(drawable);
                sharedPreferences.edit().putBoolean("torch", false).apply();
            }
            // The new torch value is written before it is handed to ScanPreferences, so it reads
            // the updated setting. Before startScanner has run there is none to tell yet.
            if (hpScanPreferences != null)
                hpScanPreferences.updatePreference(sharedPreferences, "torch");
        } else {
            // Any other item, including home/up, closes the screen the way Back does.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(FakeR.getId(this, "menu", "hp_barcodescan_menu"), menu);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        String headerFontColor = intent.getStringExtra("headerFontColor");
        MenuItem item = menu.findItem(FakeR.getId(this, "id", "hp_barcodescan_toggle_flash"));
        // The icon shows the current state (empty bulb when stored "false", full otherwise),
        // whereas the toggle picks the icon for the new state.
        boolean torchOff = "false".equals(sharedPreferences.getAll().get("torch").toString());
        if (torchOff) {
            int id = FakeR.getId(this, "drawable", "hp_barcodescan_bulb_empty_icon");
            Drawable drawable = getResources().getDrawable(id);
            drawable.setColorFilter(Color.parseColor(headerFontColor),PorterDuff.Mode.SRC_ATOP);
            item.setIcon(drawable);
        } else {
            int id = FakeR.getId(this, "drawable", "hp_barcodescan_bulb_full_icon");
            Drawable drawable = getResources().getDrawable(id);
            drawable.setColorFilter(Color.parseColor(headerFontColor),PorterDuff.Mode.SRC_ATOP);
            item.setIcon(drawable);
        }
        return true;
    }

    @Override
    public void receivedDecodedData(String decodedText, SymbologyType symbologyType) {
        // Stops the camera and decoder before returning the result. The symbology name goes
        // through toCamelCase, so for example "QR Code" becomes "qrCode".
        String readableSymbology = CortexDecoderLibrary.stringFromSymbologyType(symbologyType);
       
        this.stopScanning();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("barcode",decodedText);
        returnIntent.putExtra("barcodeType",toCamelCase(readableSymbology));
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * The corner, failure, codeword and multi-frame callbacks below are required by the interface
     * and do nothing.
     */
    @Override
    public void receiveMultipleBarcodeCorners(List<int[]> list) {

    }

    @Override
    public void receiveBarcodeCorners(int cornerCount[]) {

    }

    @Override
    public void receivedMultipleDecodedData(String[] strings, SymbologyType[] symbologyTypes) {
        // Only the first of several decoded barcodes is returned; both arrays are indexed at 0
        // without a length check.
        receivedDecodedData(strings[0], symbologyTypes[0]);
    }

    @Override
    public void barcodeDecodeFailed(boolean b) {

    }

    @Override
    public void receivedDecodedCodewordsData(Codewords codewords) {

    }

    @Override
    public void multiFrameDecodeCount(int decodeCount) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to the main looper, so the preview becomes visible and decoding starts after
        // onResume has returned.
        hpMainHandler.post(new Runnable() {
            @Override
            public void run() {
                hpCameraPreview.setVisibility(View.VISIBLE);
                hpCortexDecoderLibrary.startDecoding();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause hides the preview and closes the camera through stopScanning; onResume starts
        // decoding again.
        hpCameraPreview.setVisibility(View.INVISIBLE);
        this.stopScanning();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Releases the shared decoder obtained in onCreate, before the superclass teardown.
        hpCortexDecoderLibrary.closeSharedObject();
        super.onDestroy();
    }

    /**
     * Stops decoding, then the preview, then closes the camera. Runs on every pause and after each
     * decode, so finishing after a decode reaches it twice.
     */
    private void stopScanning() {
        hpCortexDecoderLibrary.stopDecoding();
        hpCortexDecoderLibrary.stopCameraPreview();
        hpCortexDecoderLibrary.closeCamera();
    }

    /**
     * Sets the region of interest to span the full screen width from x = 0; on a 1080-pixel-wide
     * display that gives left 0 and width 1080.
     */
    private void startScanner() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        hpCortexDecoderLibrary.regionOfInterestLeft(0);
        hpCortexDecoderLibrary.regionOfInterestWidth(screenWidth);
        // ScanPreferences is built from the launching intent's extras, and the torch handler later
        // updates it.
        hpScanPreferences = new ScanPreferences(this, getIntent().getExtras(), hpCortexDecoderLibrary);
        
        hpCortexDecoderLibrary.setCallback(this);
        hpCameraPreview = hpCortexDecoderLibrary.getCameraPreview();
        hpCameraFrame = findViewById(FakeR.getId(this, "id", "hp_barcodescan_main_view"));

        // A View can have only one parent, and the shared preview may still be attached elsewhere.
        // It is detached first, then added at index 0 so that it draws behind the frame's other
        // children.
        if(hpCameraPreview.getParent()!=null) {
            ((ViewGroup)hpCameraPreview.getParent()).removeView(hpCameraPreview);
        }

        hpCameraFrame.addView(hpCameraPreview,0);
    }

    /**
     * Turns runs of non-alphanumeric characters into single spaces, title-cases each word, then
     * lowercases the first character. For example, "EAN-13" becomes "ean 13", then "Ean"+"13",
     * then "ean13".
     */
    public static String toCamelCase(final String init) {
        final StringBuilder ret = new StringBuilder(init.length());

        for (final String word : init.replaceAll("[^a-zA-Z0-9]+"," ").split(" ")) {
            ret.append(toProperCase(word));
        }

        // An empty input leaves the builder empty, and this guard stops substring(0,1) from
        // throwing.
        if (ret.length()>0) {
            ret.replace(0, 1, ret.substring(0,1).toLowerCase());
        }

        return ret.toString();
    }

    /**
     * Uppercases the first character and lowercases the rest, so "CODE" becomes "Code". Empty
     * pieces, which a leading separator produces in toCamelCase's split, are returned unchanged.
     */
    public static String toProperCase(String s) {
        if (s.isEmpty())
            return s;
        return s.substring(0, 1).toUpperCase() +
                s.substring(1).toLowerCase();
    }

    /**
     * This key is used for both activateLicense and loadLicenseFile.
     */
    private String getLicenseString(){
        return "YOUR_LICENSE_KEY";
    }

    /**
     * Finds views whose text matches the activity title. A single match is taken as is; with
     * several, the first one whose parent is a Toolbar is used. The chosen view is stretched to
     * full width and its text centered.
     */
    private void centerTitle() {
        ArrayList<View> textViews = new ArrayList<>();

        getWindow().getDecorView().findViewsWithText(textViews, getTitle(), View.FIND_VIEWS_WITH_TEXT);

        if(textViews.size() > 0) {
            AppCompatTextView appCompatTextView = null;
            if(textViews.size() == 1) {
                appCompatTextView = (AppCompatTextView) textViews.get(0);
            } else {
                for(View v : textViews) {
                    if(v.getParent() instanceof Toolbar) {
                        appCompatTextView = (AppCompatTextView) v;
                        break;
                    }
                }
            }

            if(appCompatTextView != null) {
                ViewGroup.LayoutParams params = appCompatTextView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                appCompatTextView.setLayoutParams(params);
                appCompatTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }
    }
}
