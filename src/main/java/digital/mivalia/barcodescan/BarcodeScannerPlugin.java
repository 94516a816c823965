/*
 * Handles the "scan" action from the JavaScript side: it checks runtime permissions, launches a
 * scanner activity in this same app with the caller's options copied into intent extras, and
 * reports the scanned barcode or a cancellation back. The callback context and options from
 * execute are kept in fields because the permission result and the activity result arrive later,
 * in separate callbacks. Control runs from execute to doScan, then either to a permission request
 * whose result re-enters doScan, or to startScanner and finally onActivityResult. A new execute
 * call replaces the stored callback and options.
 */
package digital.mivalia.barcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerPlugin extends CordovaPlugin {

    // Permissions
    private final String[] PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.VIBRATE
    };

    // Error messages
    private final String PERMISSION_DENIED_ERROR = "Insufficient permissions";

    // Plugin Action IDs
    private final String MAIN_INTENT = "BarcodeScan.MAIN";

    // Plugin Request Codes
    private final int SCAN_ACTIVITY = 0;

    // Callback context
    private CallbackContext callbackContext;

    // Scan options
    private JSONObject options;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Kept in a field because the permission and activity callbacks, not this method, deliver
        // the final success or error.
        this.callbackContext = callbackContext;

        // optJSONObject yields null when the first argument is missing or not an object; the value
        // is stored so onRequestPermissionResult can rerun doScan with the same options.
        this.options = args.optJSONObject(0);

        if (action.equals("scan")) {

            this.doScan(options);
            return true;

        } else {

            // Returning false lets Cordova report the action as unknown, while true above means
            // the result comes later through the stored callback.
            return false;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // A single denied permission fails the whole scan with the permission error, and no scan
        // is started.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.error(PERMISSION_DENIED_ERROR);
                return;
            }
        }

        switch (requestCode) {
            // 0 is the request code doScan passes to requestPermissions, so only that request
            // restarts doScan, which checks again and, with the grants in place, goes on to the
            // scanner.
            case 0:
                this.doScan(this.options);
                break;
        }
    }

    private void doScan(JSONObject options) throws JSONException {

        ArrayList<String> permissionsArray = new ArrayList<String>(PERMISSIONS.length);

        // Only permissions not yet held are gathered; e.g. with camera granted, storage missing
        // and "vibrate" true, the request covers storage and vibrate.
        for (String permission : PERMISSIONS) {

            if (cordova.hasPermission(permission) == false) {

                // The vibration permission is only requested when the vibrate option is set
                if (permission == Manifest.permission.VIBRATE) {

                    // has() plus optBoolean means a missing, false or non-boolean "vibrate" value
                    // skips the vibration permission.
                    if (options.has("vibrate") && options.optBoolean("vibrate")) {
                        permissionsArray.add(permission);
                    }

                } else {
                    permissionsArray.add(permission);
                }
            }
        }

        // An empty list means every needed permission is already held, so the scanner starts at
        // once without a permission round trip.
        if (permissionsArray.size() > 0) {
            // We have permissions to request
            cordova.requestPermissions(this, 0, permissionsArray.toArray(new String[0]));
        } else {

            // We have all of our permissions, so we can continue
            this.startScanner(this.callbackContext, options);
        }
    }

    /**
     * Each recognized option that is present becomes an extra of the same name, strings via
     * optString and flags via optBoolean; absent options add no extra at all.
     */
    private void startScanner(CallbackContext context, JSONObject options) throws JSONException {

        Intent intent = new Intent(MAIN_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (options.has("cameraType")) {
            intent.putExtra("cameraType", options.optString("cameraType"));
        }

        if (options.has("focus")) {
            intent.putExtra("focus", options.optString("focus"));
        }

        if (options.has("resolution")) {
            intent.putExtra("resolution", options.optString("resolution"));
        }

        if (options.has("encoding")) {
            intent.putExtra("encoding", options.optString("encoding"));
        }

        if (options.has("scanType")) {
            intent.putExtra("scanType", options.optString("scanType"));
        }

        if (options.has("beep")) {
            intent.putExtra("beep", options.optBoolean("beep"));
        }

        if (options.has("vibrate")) {
            intent.putExtra("vibrate", options.optBoolean("vibrate"));
        }

        if (options.has("torch")) {
            intent.putExtra("torch", options.optBoolean("torch"));
        }

        if (options.has("lowContrast")) {
            intent.putExtra("lowContrast", options.optBoolean("lowContrast"));
        }

        if (options.has("symbologies")) {

            // getJSONArray throws JSONException when the value is not an array, and that exception
            // leaves through doScan and execute.
            JSONArray jsonArray = options.getJSONArray("symbologies");
            String[] stringArray = null;

            if (jsonArray != null) {

                int length = jsonArray.length();
                stringArray = new String[length];

                for (int i = 0; i < length; i++) {
                    // optString turns non-string entries into their text form, e.g. [1, "QR"]
                    // becomes {"1", "QR"}.
                    stringArray[i] = jsonArray.optString(i);
                }
            }

            intent.putExtra("symbologies", stringArray);
        }

        if (options.has("pagesBMP")) {

            JSONArray jsonArray = options.getJSONArray("pagesBMP");
            String[] stringArray = null;

            if (jsonArray != null) {

                int length = jsonArray.length();
                stringArray = new String[length];

                for (int i = 0; i < length; i++) {
                    stringArray[i] = jsonArray.optString(i);
                }
            }

            intent.putExtra("pagesBMP", stringArray);
        }

        if (options.has("title")) {
            intent.putExtra("title", options.optString("title"));
        }

        if (options.has("headerBackgroundColor")) {
            intent.putExtra("headerBackgroundColor", options.optString("headerBackgroundColor"));
        }

        if (options.has("headerFontColor")) {
            intent.putExtra("headerFontColor", options.optString("headerFontColor"));
        }

        if (options.has("font")) {
            intent.putExtra("font", options.optString("font"));
        }

        if (options.has("bodyFontColor")) {
            intent.putExtra("bodyFontColor", options.optString("bodyFontColor"));
        }

        if (options.has("bodyAccent")) {
            intent.putExtra("bodyAccent", options.optString("bodyAccent"));
        }

        if (options.has("statusBarBackgroundColor")) {
            intent.putExtra("statusBarBackgroundColor", options.optString("statusBarBackgroundColor"));
        }

        // Limiting the intent to this app's own package keeps another app that handles the same
        // action from receiving it.
        intent.setPackage(this.cordova.getActivity().getApplicationContext().getPackageName());
        // SCAN_ACTIVITY is the request code that onActivityResult checks to recognize this scan's
        // result.
        this.cordova.startActivityForResult(this, intent, SCAN_ACTIVITY);
    }

    /**
     * An OK result with extras succeeds with barcode and barcodeType, a cancel also succeeds but
     * with {"canceled": true}, and anything else is an error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == SCAN_ACTIVITY) {

            if (resultCode == Activity.RESULT_OK) {

                if (intent != null) {

                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {

                        // Extract barcode and barcodeType from the bundle
                        String barcode = bundle.getString("barcode");
                        String barcodeType = bundle.getString("barcodeType");

                        JSONObject json = new JSONObject();
                        try {
                            // JSONObject.put with a null value leaves the key out, so a missing
                            // "barcode" extra yields an object without that key.
                            json.put("barcode", barcode);
                            json.put("barcodeType", barcodeType);
                        } catch (JSONException e) {
                            this.callbackContext.error("Error: JSON create exception");
                        }

                        this.callbackContext.success(json);
                        return;
                    }
                }

                // Reached when the result is OK but the intent or its extras are missing.
                this.callbackContext.error("Error: Scan error");
                return;

            } else if (resultCode == Activity.RESULT_CANCELED) {

                // Create a JSON object with canceled per default
                JSONObject json = new JSONObject();
                try {
                    json.put("canceled", true);
                }
                catch(JSONException e) {
                    this.callbackContext.error("Error: JSON create exception");
                }

                // Cancellation is reported through success, not error, so the caller tells it
                // apart from a failure by the "canceled" flag.
                this.callbackContext.success(json);
                return;
            }

            // Any other result code is reported with its number appended, e.g. a result code of 5
            // ends the message with "5".
            this.callbackContext.error("Error: Callback resultCode not OK! " + resultCode);
            return;
        }

        // A result for a request code other than SCAN_ACTIVITY is still answered on the stored
        // callback, as an error.
        this.callbackContext.error("Error: Callback does not contain the requested code!");
        return;
    }

}
