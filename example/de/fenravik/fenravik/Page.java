package de.fenravik.fenravik;

import android.Manifest;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The web page's side of Cordova's bridge, under Robolectric: starts the app and calls plugins as
 * the page's cordova.exec does, through the web view's prompt, then reads the answers that the page
 * would poll for.
 */
public class Page {
    /** The permissions that the app asks for, as a user who allowed them grants them. */
    public static final String[] PERMISSIONS = {
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE
    };

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    private final String secret;
    private final List<Answer> answers = new ArrayList<>();
    private int callbackCount;

    /** One answer as the page receives it. */
    public static class Answer {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keepCallback;
        /** A String, Boolean, Double, JSONObject, JSONArray or null. */
        public final Object message;

        Answer(String encoded) throws Exception {
            int space = encoded.indexOf(' ');
            int next = encoded.indexOf(' ', space + 1);
            keepCallback = encoded.charAt(1) == '1';
            status = PluginResult.Status.values()[Integer.parseInt(encoded.substring(2, space))];
            callbackId = encoded.substring(space + 1, next);
            String payload = encoded.substring(next + 1);
            switch (payload.isEmpty() ? 'N' : payload.charAt(0)) {
                case 's': message = payload.substring(1); break;
                case 'n': message = Double.valueOf(payload.substring(1)); break;
                case 't': message = true; break;
                case 'f': message = false; break;
                case 'N': message = null; break;
                default: message = new JSONTokener(payload).nextValue();
            }
        }

        @Override
        public String toString() {
            return status + " keepCallback=" + keepCallback + " "
                + (message instanceof String ? JSONObject.quote((String) message) : String.valueOf(message));
        }
    }

    /** Starts the app as Android does (MainActivity) and opens the bridge as the page does. */
    public Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        String origin = shadowOf(webView).getLastLoadedUrl();
        secret = prompt(origin, "0", "gap_init:0");
    }

    public void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private String prompt(String origin, String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebChromeClient().onJsPrompt(webView, origin, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, feature, action, args): returns the callback id of the call. */
    public String exec(String feature, String action, String args) {
        String callbackId = feature + callbackCount++;
        String defaultValue = "gap:[" + secret + "," + JSONObject.quote(feature) + "," + JSONObject.quote(action)
            + "," + JSONObject.quote(callbackId) + "]";
        read(prompt(shadowOf(webView).getLastLoadedUrl(), args, defaultValue));
        return callbackId;
    }

    /** Calls and waits for the call's first answer. */
    public Answer call(String feature, String action, String args) {
        return next(exec(feature, action, args));
    }

    /** The next answer for a callback, waiting up to five seconds for the plugins' threads; null if none came. */
    public Answer next(String callbackId) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (Answer answer : answers) {
                if (answer.callbackId.equals(callbackId)) {
                    answers.remove(answer);
                    return answer;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            read(prompt(shadowOf(webView).getLastLoadedUrl(), "0", "gap_poll:" + secret));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Unpacks the bridge's messages: each is its length, a space and the message. */
    private void read(String encoded) {
        int at = 0;
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            try {
                answers.add(new Answer(encoded.substring(space + 1, space + 1 + length)));
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable bridge message: " + encoded, e);
            }
            at = space + 1 + length;
        }
    }
}
