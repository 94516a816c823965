/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls. There is no camera and no licence server:
 * every licence request is refused, so it decodes nothing; the settings it is given are kept in
 * its fields.
 */
package com.codecorp.decoder;

import android.content.Context;
import android.view.View;

import com.codecorp.camera.CameraType;
import com.codecorp.camera.Focus;
import com.codecorp.camera.Resolution;
import com.codecorp.licensing.LicenseCallback;
import com.codecorp.licensing.LicenseStatusCode;
import com.codecorp.symbology.SymbologyType;

import java.util.HashMap;
import java.util.Map;

public class CortexDecoderLibrary {
    private static CortexDecoderLibrary sharedObject;

    /** The enabled flag that each symbology's properties saved, by properties class. */
    public static final Map<Class<?>, Boolean> symbologyEnabled = new HashMap<>();

    private final View cameraPreview;
    private LicenseCallback licenseCallback;
    public CortexDecoderLibraryCallback callback;
    public CameraType cameraType;
    public Focus focus;
    public Resolution resolution;
    public int regionOfInterestLeft;
    public int regionOfInterestTop;
    public int regionOfInterestWidth;
    public int regionOfInterestHeight;
    public boolean regionOfInterestEnsured;
    public boolean torch;
    public boolean lowContrast;
    public boolean vibrateOnScan;
    public boolean beepPlayer;
    public String encodingCharsetName;
    public boolean decoding;
    public boolean cameraPreviewRunning;
    public boolean cameraOpen;

    private CortexDecoderLibrary(Context context) {
        cameraPreview = new View(context);
    }

    public static CortexDecoderLibrary sharedObject(Context context, String licenseFilePath) {
        if (sharedObject == null) {
            sharedObject = new CortexDecoderLibrary(context);
        }
        return sharedObject;
    }

    public void closeSharedObject() {
        if (sharedObject == this) {
            sharedObject = null;
        }
    }

    public static String stringFromSymbologyType(SymbologyType symbologyType) {
        return symbologyType.readableName;
    }

    public View getCameraPreview() {
        return cameraPreview;
    }

    /**
     * Fixed false in this stub, so isLicenseExpired is always true; the SDK reports whether a
     * licence was activated.
     */
    public boolean isLicenseActivated() {
        return false;
    }

    public boolean isLicenseExpired() {
        return !isLicenseActivated();
    }

    public void setLicenseCallback(LicenseCallback licenseCallback) {
        this.licenseCallback = licenseCallback;
    }

    public void setEDKCustomerID(String customerId) {
    }

    /**
     * In this stub any licence is refused at once with LicenseStatus_LicenseInvalid, and nothing
     * is reported when no callback is set; the SDK checks the licence.
     */
    public void activateLicense(String license) {
        if (licenseCallback != null) {
            licenseCallback.onActivationResult(LicenseStatusCode.LicenseStatus_LicenseInvalid);
        }
    }

    public void loadLicenseFile(String license) {
        activateLicense(license);
    }

    public void setCallback(CortexDecoderLibraryCallback callback) {
        this.callback = callback;
    }

    public CameraType[] getSupportedCameraTypes() {
        return CameraType.values();
    }

    public Focus[] getSupportedFocusModes() {
        return Focus.values();
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void setFocus(Focus focus) {
        this.focus = focus;
    }

    public void setDecoderResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void regionOfInterestLeft(int left) {
        regionOfInterestLeft = left;
    }

    public void regionOfInterestTop(int top) {
        regionOfInterestTop = top;
    }

    public void regionOfInterestWidth(int width) {
        regionOfInterestWidth = width;
    }

    public void regionOfInterestHeight(int height) {
        regionOfInterestHeight = height;
    }

    public void ensureRegionOfInterest(boolean ensure) {
        regionOfInterestEnsured = ensure;
    }

    public void setTorch(boolean torch) {
        this.torch = torch;
    }

    public void lowContrastDecodingEnabled(boolean enabled) {
        lowContrast = enabled;
    }

    public void enableVibrateOnScan(boolean enabled) {
        vibrateOnScan = enabled;
    }

    public void enableBeepPlayer(boolean enabled) {
        beepPlayer = enabled;
    }

    public void setEncodingCharsetName(String charsetName) {
        encodingCharsetName = charsetName;
    }

    /**
     * In this stub no camera is opened and no frame is decoded; only the three flags are set, so
     * the callback never receives decoded data.
     */
    public void startDecoding() {
        cameraOpen = true;
        cameraPreviewRunning = true;
        decoding = true;
    }

    public void stopDecoding() {
        decoding = false;
    }

    public void stopCameraPreview() {
        cameraPreviewRunning = false;
    }

    public void closeCamera() {
        cameraOpen = false;
    }
}
