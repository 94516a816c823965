/*
 * Cordova plugin offering three actions to JavaScript: migrateUUID, decryptDatabase and
 * hasPassword. execute caches the package name in the static appID, which
 * CustomCryptDataInputStream compares stored class names against, then runs the chosen action on
 * Cordova's thread pool and answers through the callback context; unknown actions return false.
 * initialize prepares the CmaDataModel singleton so database and password calls have a context.
 */
package digital.mivalia.cmahelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CmaHelperPlugin extends CordovaPlugin {

  public static String appID;

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

    // Must be set before any blob is deserialized, since stored class names are matched against
    // it.
    if (appID == null) {
      appID = cordova.getActivity().getApplicationContext().getPackageName();
    }

    if ("migrateUUID".equals(action)) {

      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          String result = migrateUUID(cordova.getActivity(), cordova.getContext());

          // Success carries the copied uuid, or an empty string when none was stored; only
          // "unsuccessful" goes to error.
          if (!result.equals("unsuccessful")) {
            callbackContext.success(result);
          } else {
            callbackContext.error(result);
          }
        }
      });

      return true;

    } else if ("decryptDatabase".equals(action)) {

      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            // If the first argument is missing or not an object, optJSONObject gives null, the
            // dereference throws and the catch reports badPassword.
            String password = args.optJSONObject(0).optString("password");

            String result = decryptDatabase(password);

            // noPassword counts as success because there is nothing to decrypt.
            if ("success".equals(result) || "noPassword".equals(result)) {
              callbackContext.success(result);
            } else {
              callbackContext.error(result);
            }
          }
          catch (Exception e) {
            callbackContext.error("badPassword");
          }
        }
      });

      return true;

    } else if ("hasPassword".equals(action)) {

      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          callbackContext.success(String.valueOf(hasPassword()));
        }
      });

      return true;
    }

    return false;
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    try {
      CmaDataModel model = CmaDataModel.getInstance();
      // Exceptions are ignored so the plugin still loads; later calls then run without the startup
      // cleanup.
      model.initialize(webView.getContext());
    } catch (Exception ignored) {}

    super.initialize(cordova, webView);
  }

  /**
   * Copies pref_key_app_uuid from the default preferences to app-uuid in the file named by
   * NativeStorageSharedPreferencesName (default NativeStorage); returns the uuid, "" when none is
   * stored and nothing is written, or "unsuccessful" on a failed commit or exception.
   */
  public String migrateUUID(Activity activity, Context context) {
    String result = "unsuccessful";

    try {
      String SHARED_PREFERENCE_TAG = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");

      SharedPreferences sharedPref          = activity.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
      SharedPreferences defaultSharedPref   = PreferenceManager.getDefaultSharedPreferences(context);
      String uuidFromDefaultSharedPref      = defaultSharedPref.getString("pref_key_app_uuid", "");

      if (uuidFromDefaultSharedPref.length() > 0) {
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("app-uuid", uuidFromDefaultSharedPref);

        if (editor.commit()) {
          result = uuidFromDefaultSharedPref;
        }
      } else {
        result = uuidFromDefaultSharedPref;
      }
    } catch (Exception ignored) {
      result = "unsuccessful";
    }

    return result;
  }

  /**
   * No password asset gives noPassword, a wrong password badPassword, a failed removal error,
   * otherwise success; any exception also ends in noPassword.
   */
  public String decryptDatabase(String password) {
    try {
      CmaDataModel model = CmaDataModel.getInstance();

      if (model.haveAppPassword()) {
        if (model.enterPassword(password)) {
          if (model.removePassword()) {
            return "success";
          }

          return "error";
        } else {
          return "badPassword";
        }
      }

    } catch (Exception ignored) {}

    return "noPassword";
  }

  public boolean hasPassword() {
    try {
      CmaDataModel model = CmaDataModel.getInstance();
      return model.haveAppPassword();
    }
    catch (Exception ignored) {}

    return false;
  }
}
