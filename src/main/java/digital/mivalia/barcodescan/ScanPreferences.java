/*
 * Works out the scanner settings from launch extras, saved SharedPreferences and what the decoder
 * says it supports, then pushes each setting into a CortexDecoderLibrary. The constructor stores
 * its inputs and runs initPreferences at once, so the decoder is configured as soon as the object
 * exists. For each key, initPreferences picks a value (extras first, then the saved value, then a
 * default or the first supported option), stores it with apply, and calls updatePreference with
 * that key. updatePreference reads the value back from SharedPreferences and calls the matching
 * decoder setter. Private helpers convert camera types and focus modes between enum values and
 * their stored strings, and check them against the supported lists.
 */
package digital.mivalia.barcodescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.codecorp.camera.CameraType;
import com.codecorp.camera.Focus;
import com.codecorp.camera.Resolution;
import com.codecorp.decoder.CortexDecoderLibrary;
import com.codecorp.symbology.Symbologies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanPreferences
{
    private Context           hpContext;
    /**
     * Decoder that every resolved setting is pushed to; initPreferences and updatePreference both
     * use this single instance.
     */
    private CortexDecoderLibrary hpCortexDecoderLibrary;
    /**
     * Launch extras, which may be null; every lookup in initPreferences checks for null before
     * reading.
     */
    private Bundle            hpExtras;
    
    /**
     * All three fields must be set before initPreferences runs, because it reads the extras and
     * context and calls into the decoder.
     */
    public ScanPreferences(Context context, Bundle extras, CortexDecoderLibrary cortex)
    {
        hpCortexDecoderLibrary = cortex;
        hpContext              = context;
        hpExtras               = extras;
        
        initPreferences();
    }
    
    /**
     * Dispatches on the key and reads the value from the given SharedPreferences, not from the
     * extras. A key with no branch, such as "scanType", falls through every test and does nothing,
     * as do the keys listed first.
     */
    public void updatePreference(SharedPreferences sharedPreferences, String key)
    {
        // These keys are not applied to the decoder here
        if (     key.equals("focus.Back-Facing")
                 || key.equals("focus.Front-Facing")
                 || key.equals("illumination.Back-Facing")
                 || key.equals("illumination.Front-Facing")
                 || key.equals("pagesBMP")
           )
        {
            // do nothing
        }
        else if (key.equals("focus"))
        {
            // A missing value gives "ERROR", which matches no branch, so the decoder's focus is
            // left as it was; any other unknown string is ignored the same way.
            String focus = sharedPreferences.getString(key, "ERROR");
            if (focus.equals("focusAuto"))
            {
                hpCortexDecoderLibrary.setFocus(Focus.Focus_Auto);
            }
            else if (focus.equals("focusFar"))
            {
                hpCortexDecoderLibrary.setFocus(Focus.Focus_Far);
            }
            else if (focus.equals("focusFix"))
            {
                hpCortexDecoderLibrary.setFocus(Focus.Focus_Fix);
            }
        }
        else if (key.equals("cameraType"))
        {
            // Stored values are compared with cameraTypeToString output, so only "cameraTypeBack"
            // and "cameraTypeFront" change the camera; anything else leaves it unchanged.
            String cameraType = sharedPreferences.getString(key, "ERROR");
            if (cameraType.equals(cameraTypeToString(CameraType.BackFacing)))
            {
                hpCortexDecoderLibrary.setCameraType(CameraType.BackFacing);
            }
            else if (cameraType.equals(cameraTypeToString(CameraType.FrontFacing)))
            {
                hpCortexDecoderLibrary.setCameraType(CameraType.FrontFacing);
            }
        }
        else if (key.equals("resolution"))
        {
            // Expects "WIDTHxHEIGHT". A value without "x" makes indexOf return -1, and substring
            // then throws. initPreferences always stores a value first, defaulting to "1280x720".
            String resolution = sharedPreferences.getString(key, "ERROR");
            int halfway      = resolution.indexOf("x");
            int width        = Integer.parseInt(resolution.substring(0, halfway));
            // Drops 10% of the width, truncated to an int: for 1280, 1280 - (int) 128.0 = 1152.
            int reducedWidth = width - (int) (width * 0.10);
            int height       = Integer.parseInt(resolution.substring(halfway + 1, resolution.length()));

            // For 1280x720 the region is left 288 and width 576 (1152 / 4 and 1152 / 2), top 60
            // (720 / 12) and height 600 (10 * 60). Division happens before multiplying, so 1080
            // gives top 90 and height 900.
            hpCortexDecoderLibrary.regionOfInterestLeft(reducedWidth / 4);
            hpCortexDecoderLibrary.regionOfInterestWidth(reducedWidth / 2);
            hpCortexDecoderLibrary.regionOfInterestTop(height / 12);
            hpCortexDecoderLibrary.regionOfInterestHeight(10 * (height / 12));
            hpCortexDecoderLibrary.ensureRegionOfInterest(true);

            // The region of interest is set for any parsable size, but only these three exact
            // strings change the decoder resolution; other sizes keep the previous resolution.
            if (resolution.equals("1920x1080"))
            {
                hpCortexDecoderLibrary.setDecoderResolution(Resolution.Resolution_1920x1080);
            }
            else if (resolution.equals("1280x720"))
            {
                hpCortexDecoderLibrary.setDecoderResolution(Resolution.Resolution_1280x720);
            }
            else if (resolution.equals("640x480"))
            {
                hpCortexDecoderLibrary.setDecoderResolution(Resolution.Resolution_640x480);
            }
        }
        else if (key.equals("torch"))
        {
            // This and the boolean branches below treat an absent key as false.
            boolean isEnabled = sharedPreferences.getBoolean(key, false);
            hpCortexDecoderLibrary.setTorch(isEnabled);
        }
        else if (key.equals("lowContrast"))
        {
            boolean isEnabled = sharedPreferences.getBoolean(key, false);
            hpCortexDecoderLibrary.lowContrastDecodingEnabled(isEnabled);
        }
        else if (key.equals("vibrate"))
        {
            boolean enableVibrate = sharedPreferences.getBoolean(key, false);
            hpCortexDecoderLibrary.enableVibrateOnScan(enableVibrate);
        }
        else if (key.equals("beep"))
        {
            boolean enableBeepPlayer = sharedPreferences.getBoolean(key, false);
            hpCortexDecoderLibrary.enableBeepPlayer(enableBeepPlayer);
        }
        else if (key.equals("encoding"))
        {
            // Passed through unchecked as a charset name; an absent key sends the literal "ERROR".
            String encoding = sharedPreferences.getString(key, "ERROR");
            hpCortexDecoderLibrary.setEncodingCharsetName(encoding);
        }
        else if (key.equals("symbologies"))
        {
            // Uses a null default, so calling this branch when no set is saved makes the contains
            // calls below throw. initPreferences always stores a set, possibly empty, before
            // calling here.
            Set<String> symbologies = sharedPreferences.getStringSet("symbologies", null);

            // Fresh property objects are built on every call. Each one's enabled flag is set from
            // membership in the set and then saved, so a name missing from the set turns that
            // symbology's flag false rather than leaving it as it was.
            Symbologies.DataMatrixProperties    DataMatrix    = new Symbologies.DataMatrixProperties();
            Symbologies.EAN13Properties         EAN13         = new Symbologies.EAN13Properties();
            Symbologies.AztecProperties         Aztec         = new Symbologies.AztecProperties();
            Symbologies.Code11Properties        Code11        = new Symbologies.Code11Properties();
            Symbologies.Code128Properties       Code128       = new Symbologies.Code128Properties();
            Symbologies.Code32Properties        Code32        = new Symbologies.Code32Properties();
            Symbologies.Code39Properties        Code39        = new Symbologies.Code39Properties();
            Symbologies.Code49Properties        Code49        = new Symbologies.Code49Properties();
            Symbologies.Code93Properties        Code93        = new Symbologies.Code93Properties();
            Symbologies.CodabarProperties       Codabar       = new Symbologies.CodabarProperties();
            Symbologies.EAN8Properties          EAN8          = new Symbologies.EAN8Properties();
            Symbologies.GridMatrixProperties    GridMatrix    = new Symbologies.GridMatrixProperties();
            Symbologies.GS1DataBar14Properties  GS1DataBar14  = new Symbologies.GS1DataBar14Properties();
            Symbologies.HanXinCodeProperties    HanXinCode    = new Symbologies.HanXinCodeProperties();
            Symbologies.HongKong2of5Properties  HongKong2of5  = new Symbologies.HongKong2of5Properties();
            Symbologies.IATA2of5Properties      IATA2of5      = new Symbologies.IATA2of5Properties();
            Symbologies.Interleaved2of5Properties Interleaved2of5 = new Symbologies.Interleaved2of5Properties();
            Symbologies.MaxiCodeProperties      MaxiCode      = new Symbologies.MaxiCodeProperties();
            Symbologies.Matrix2of5Properties    Matrix2of5    = new Symbologies.Matrix2of5Properties();
            Symbologies.MicroPDF417Properties   MicroPDF417   = new Symbologies.MicroPDF417Properties();
            Symbologies.MicroQRProperties       MicroQR       = new Symbologies.MicroQRProperties();
            Symbologies.MSIPlesseyProperties MSIPlessey = new Symbologies.MSIPlesseyProperties();
            Symbologies.NEC2of5Properties       NEC2of5       = new Symbologies.NEC2of5Properties();
            Symbologies.PDF417Properties        PDF417        = new Symbologies.PDF417Properties();
            Symbologies.PlesseyProperties       Plessey       = new Symbologies.PlesseyProperties();
            Symbologies.QRProperties            QR            = new Symbologies.QRProperties();
            Symbologies.Straight2of5Properties  Straight2of5  = new Symbologies.Straight2of5Properties();
            Symbologies.TelepenProperties       Telepen       = new Symbologies.TelepenProperties();
            Symbologies.TriopticProperties      Trioptic      = new Symbologies.TriopticProperties();
            Symbologies.UPCAProperties          UPCA          = new Symbologies.UPCAProperties();
            Symbologies.UPCEProperties          UPCE          = new Symbologies.UPCEProperties();

            Symbologies.AustraliaPostProperties AustraliaPost = new Symbologies.AustraliaPostProperties();
            Symbologies.CanadaPostProperties    CanadaPost    = new Symbologies.CanadaPostProperties();
            Symbologies.DutchPostProperties     DutchPost     = new Symbologies.DutchPostProperties();
            Symbologies.JapanPostProperties     JapanPost     = new Symbologies.JapanPostProperties();
            Symbologies.KoreaPostProperties     KoreaPost     = new Symbologies.KoreaPostProperties();
            Symbologies.RoyalMailProperties     RoyalMail     = new Symbologies.RoyalMailProperties();
            Symbologies.USPSIntelligentMailProperties USPSIntelligentMail = new Symbologies.USPSIntelligentMailProperties();
            Symbologies.USPSPlanetProperties    USPSPlanet    = new Symbologies.USPSPlanetProperties();
            Symbologies.USPSPostnetProperties   USPSPostnet   = new Symbologies.USPSPostnetProperties();
            Symbologies.UPUProperties           UPU           = new Symbologies.UPUProperties();

            // Either "dataMatrix" or "bmp" enables Data Matrix, and the extended rectangle option
            // always follows the same flag.
            DataMatrix.enabled     = (symbologies.contains("dataMatrix") || symbologies.contains("bmp"));
            DataMatrix.extendedRectEnabled = DataMatrix.enabled;
            DataMatrix.saveProperties();

            // Names are matched exactly and case-sensitively, and the spellings vary, e.g.
            // "ean13", "micropdf417", "hongKong2Of5", "qrCode"; stored names must use these forms.
            EAN13.enabled          = symbologies.contains("ean13");
            EAN13.saveProperties();

            Aztec.enabled          = symbologies.contains("aztec");
            Aztec.saveProperties();

            Code11.enabled         = symbologies.contains("code11");
            Code11.saveProperties();

            Code128.enabled        = symbologies.contains("code128");
            Code128.saveProperties();

            Code32.enabled         = symbologies.contains("code32");
            Code32.saveProperties();

            Code39.enabled         = symbologies.contains("code39");
            Code39.saveProperties();

            Code49.enabled         = symbologies.contains("code49");
            Code49.saveProperties();

            Code93.enabled         = symbologies.contains("code93");
            Code93.saveProperties();

            Codabar.enabled        = symbologies.contains("codabar");
            Codabar.saveProperties();

            EAN8.enabled           = symbologies.contains("ean8");
            EAN8.saveProperties();

            GridMatrix.enabled     = symbologies.contains("gridMatrix");
            GridMatrix.saveProperties();

            GS1DataBar14.enabled   = symbologies.contains("gs1Databar");
            // The single "gs1Databar" entry turns on or off all of the composite, expanded,
            // expanded-stacked, limited and stacked options together with the base symbology.
            GS1DataBar14.ccaDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.ccbDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.cccDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.expandedDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.expandedStackDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.limitedDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.stackedDecodingEnabled = GS1DataBar14.enabled;
            GS1DataBar14.saveProperties();

            HanXinCode.enabled     = symbologies.contains("hanxinCode");
            HanXinCode.saveProperties();

            HongKong2of5.enabled   = symbologies.contains("hongKong2Of5");
            HongKong2of5.saveProperties();

            IATA2of5.enabled       = symbologies.contains("iata2Of5");
            IATA2of5.saveProperties();

            Interleaved2of5.enabled = symbologies.contains("interleaved2Of5");
            Interleaved2of5.saveProperties();

            MaxiCode.enabled       = symbologies.contains("maxiCode");
            MaxiCode.saveProperties();

            Matrix2of5.enabled     = symbologies.contains("matrix2Of5");
            Matrix2of5.saveProperties();

            MicroPDF417.enabled    = symbologies.contains("micropdf417");
            MicroPDF417.saveProperties();

            MicroQR.enabled        = symbologies.contains("microqr");
            MicroQR.saveProperties();

            MSIPlessey.enabled     = symbologies.contains("msiPlessey");
            MSIPlessey.saveProperties();

            NEC2of5.enabled       = symbologies.contains("nec2Of5");
            NEC2of5.saveProperties();

            PDF417.enabled         = symbologies.contains("pdf417");
            PDF417.saveProperties();

            Plessey.enabled        = symbologies.contains("plessey");
            Plessey.saveProperties();

            QR.enabled             = symbologies.contains("qrCode");
            QR.saveProperties();

            Straight2of5.enabled   = symbologies.contains("straight2Of5");
            Straight2of5.saveProperties();

            Telepen.enabled        = symbologies.contains("telepen");
            Telepen.saveProperties();

            Trioptic.enabled       = symbologies.contains("trioptic");
            Trioptic.saveProperties();

            UPCA.enabled           = symbologies.contains("upcA");
            UPCA.saveProperties();

            UPCE.enabled           = symbologies.contains("upcE");
            UPCE.saveProperties();

            AustraliaPost.enabled  = symbologies.contains("australiaPost");
            AustraliaPost.saveProperties();

            CanadaPost.enabled     = symbologies.contains("canadaPost");
            CanadaPost.saveProperties();

            DutchPost.enabled      = symbologies.contains("dutchPost");
            DutchPost.saveProperties();

            JapanPost.enabled      = symbologies.contains("japanPost");
            JapanPost.saveProperties();

            KoreaPost.enabled      = symbologies.contains("koreaPost");
            KoreaPost.saveProperties();

            RoyalMail.enabled      = symbologies.contains("royalMail");
            RoyalMail.saveProperties();

            USPSIntelligentMail.enabled = symbologies.contains("uspsIntelligentMail");
            USPSIntelligentMail.saveProperties();

            USPSPlanet.enabled     = symbologies.contains("uspsPlanet");
            USPSPlanet.saveProperties();

            USPSPostnet.enabled    = symbologies.contains("uspsPostnet");
            USPSPostnet.saveProperties();

            UPU.enabled            = symbologies.contains("upu");
            UPU.saveProperties();
        }
    }
    
    /**
     * Each setting follows the same precedence: a supported value from the extras, else the saved
     * value, else a default or the first supported option. Each put is followed by apply before
     * updatePreference, because updatePreference reads the value back from SharedPreferences and
     * must see the new one.
     */
    public void initPreferences()
    {
        Bundle          extras             = hpExtras;
        // All values are read from and written to the app's default SharedPreferences, the same
        // store updatePreference later reads.
        SharedPreferences sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(hpContext);
        String          key                = null;
        boolean         booleanValue       = false;
        
        // One editor is reused for every key; each apply makes the pending values visible in
        // memory right away.
        SharedPreferences.Editor editor     = sharedPreferences.edit();

        // Figure out which camera type is going to be used prior to setting the scanner from
        // the saved preferences
        key = (extras == null) ? null : extras.getString("cameraType");
        // Supported camera types as reported by the decoder; the choice below is checked against
        // this list.
        CameraType[] cameraTypes = hpCortexDecoderLibrary.getSupportedCameraTypes();

        // Is the cameraType passed in the extras, if any, supported?
        if (key == null || !isCameraTypeSupported(cameraTypes, cameraTypeStringToEnum(key)))
        {
            // No, so get the cameraType from SharedPreferences
            key = sharedPreferences.getString("cameraType", key);

            // Does this platform have a camera
            if (cameraTypes.length == 0)
            {
                // No, so fall back to the back-facing camera
                cameraTypes = new CameraType[1];
                // Also keeps the cameraTypes[0] lookup below in range. Example: extras ask for
                // "cameraTypeFront", only BackFacing is reported and nothing is saved. getString
                // then returns the extras value again, which fails the check, so "cameraTypeBack"
                // is chosen.
                cameraTypes[0] = CameraType.BackFacing;
            }

            // Is the camera specified in SharedPreferences supported?
            if (key == null || !isCameraTypeSupported(cameraTypes, cameraTypeStringToEnum(key)))
            {
                // No, so just take the first one on the list
                key = cameraTypeToString(cameraTypes[0]);
            }
        }
        // cameraTypeStringToEnum maps unknown strings to BackFacing, so an unrecognised string
        // passes the check whenever BackFacing is supported. It is stored as given, and
        // updatePreference then leaves the camera unchanged.
        editor.putString("cameraType", key);
        editor.apply();
        updatePreference(sharedPreferences, "cameraType");

        // Figure out which focus mode is going to be used prior to setting the scanner from
        // the saved preferences
        key = (extras == null) ? null : extras.getString("focus");
        // Supported focus modes from the decoder; resolved the same way as the camera type, with
        // Focus_Auto as the fallback.
        Focus[] focusModes = hpCortexDecoderLibrary.getSupportedFocusModes();

        // Is the focus mode passed in the extras, if any, supported?
        if (key == null || !isFocusModeSupported(focusModes, focusStringToMode(key)))
        {
            // No, so get the focus mode from SharedPreferences
            key = sharedPreferences.getString("focus", key);

            // Are any focus modes reported?
            if (focusModes.length == 0)
            {
                // No, so fall back to auto focus
                focusModes = new Focus[1];
                // Keeps focusModes[0] valid. Unknown strings map to Focus_Auto in
                // focusStringToMode, so they pass the check whenever auto focus is listed.
                focusModes[0] = Focus.Focus_Auto;
            }

            // Is the focus mode specified in SharedPreferences supported?
            if (key == null || !isFocusModeSupported(focusModes, focusStringToMode(key)))
            {
                // No, so just take the first one on the list
                key = focusModeToString(focusModes[0]);
            }
        }
        editor.putString("focus", key);
        editor.apply();
        updatePreference(sharedPreferences, "focus");

        // Resolution is not checked against what the camera supports; the extras or saved value is
        // used as given, else "1280x720".
        key = (extras == null) ? null : extras.getString("resolution");
        if (key == null)
        {
            key = sharedPreferences.getString("resolution", "1280x720");
        }
        editor.putString("resolution", key);
        editor.apply();
        updatePreference(sharedPreferences, "resolution");
        
        key = (extras == null) ? null : extras.getString("encoding");
        if (key == null)
        {
            // Defaults to ISO-8859-1 when neither the extras nor the saved settings name a
            // charset.
            key = sharedPreferences.getString("encoding", "ISO-8859-1");
        }
        editor.putString("encoding", key);
        editor.apply();
        updatePreference(sharedPreferences, "encoding");
        
        // scanType is only persisted; updatePreference has no branch for it, so the decoder is not
        // changed by this value.
        key = (extras == null) ? null : extras.getString("scanType");
        if (key == null)
        {
            key = sharedPreferences.getString("scanType", "pharmacy");
        }
        editor.putString("scanType", key);
        editor.apply();
        updatePreference(sharedPreferences, "scanType");
        
        // A Boolean object separates "absent" from false: containsKey is checked because
        // getBoolean returns false for a missing key, which would wrongly override a saved true.
        Boolean booleanObject;
        booleanObject = (extras == null || !extras.containsKey("beep")) ? null : extras.getBoolean("beep");
        booleanValue = (booleanObject == null) ? sharedPreferences.getBoolean("beep", false) : booleanObject;
        editor.putBoolean("beep", booleanValue);
        editor.apply();
        updatePreference(sharedPreferences, "beep");
        
        booleanObject = (extras == null || !extras.containsKey("vibrate")) ? null : extras.getBoolean("vibrate");
        booleanValue = (booleanObject == null) ? sharedPreferences.getBoolean("vibrate", false) : booleanObject;
        editor.putBoolean("vibrate", booleanValue);
        editor.apply();
        updatePreference(sharedPreferences, "vibrate");
        
        booleanObject = (extras == null || !extras.containsKey("torch")) ? null : extras.getBoolean("torch");
        booleanValue = (booleanObject == null) ? sharedPreferences.getBoolean("torch", false) : booleanObject;
        editor.putBoolean("torch", booleanValue);
        editor.apply();
        updatePreference(sharedPreferences, "torch");
        
        booleanObject = (extras == null || !extras.containsKey("lowContrast")) ? null : extras.getBoolean("lowContrast");
        booleanValue = (booleanObject == null) ? sharedPreferences.getBoolean("lowContrast", false) : booleanObject;
        editor.putBoolean("lowContrast", booleanValue);
        editor.apply();
        updatePreference(sharedPreferences, "lowContrast");
        
        // A missing or empty array in the extras falls back to the saved set. If that is also
        // empty, the list ends up empty, and updatePreference then disables every symbology.
        String[] symbologies = (extras == null) ? null : extras.getStringArray("symbologies");
        if (symbologies == null || symbologies.length == 0)
        {
            Set<String> symbologiesSet = sharedPreferences.getStringSet("symbologies", null);
            if (symbologiesSet != null && symbologiesSet.size() > 0)
            {
                symbologies = symbologiesSet.toArray(new String[0]);
            }
            else
            {
                symbologies = null;
            }
        }

        List<String> symbologiesList;
        if (symbologies == null)
        {
            symbologiesList = new ArrayList<String>();
        }
        else
        {
            // Arrays.asList gives a fixed-size view; copying it into the HashSet below also drops
            // duplicate names.
            symbologiesList = Arrays.asList(symbologies);
        }
        Set<String> symbologiesSet = new HashSet<String>(symbologiesList);
        editor.putStringSet("symbologies", symbologiesSet);
        editor.apply();
        // This call needs the set stored just above; see the null handling in updatePreference.
        updatePreference(sharedPreferences, "symbologies");

        // BMP pages are only kept when the BMP symbology is enabled
        if (symbologiesList.contains("bmp"))
        {
            // BMP pages come only from the extras, never from saved settings, so any earlier saved
            // pages are replaced with an empty set when none are passed.
            String[] pagesBMP = (extras == null) ? null : extras.getStringArray("pagesBMP");
            if (pagesBMP == null || pagesBMP.length == 0)
            {
                // No pages specified, make an empty set.
                symbologiesSet = new HashSet<String>();
            }
            else
            {
                symbologiesSet = new HashSet<String>(Arrays.asList(pagesBMP));
            }
        }
        else
        {
            // Ignore pages even if they are specified.
            symbologiesSet = new HashSet<String>();
        }
        // No apply or updatePreference follows for "pagesBMP"; the final commit writes it
        // synchronously together with everything applied earlier.
        editor.putStringSet("pagesBMP", symbologiesSet);
        
        // Write our defaults
        editor.commit();
    }

    /**
     * A null list accepts only Focus_Auto; otherwise this is a linear search comparing enum
     * identities.
     */
    private boolean isFocusModeSupported(Focus[] modes, Focus mode)
    {
        if (modes == null)
        {
            return mode == Focus.Focus_Auto;
        }

        for (Focus m : modes)
        {
            if (mode == m)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces the strings stored under "focus" and recognised by updatePreference. Any other mode
     * gives "ERROR", which updatePreference ignores.
     */
    private String focusModeToString(Focus mode)
    {
        if (mode == Focus.Focus_Auto)
        {
            return "focusAuto";
        }
        else if (mode == Focus.Focus_Far)
        {
            return "focusFar";
        }
        else if (mode == Focus.Focus_Fix)
        {
            return "focusFix";
        }
        else
        {
            return "ERROR";
        }
    }

    /**
     * Unknown strings become Focus_Auto rather than failing. Callers check key for null before
     * calling, since equals on a null str would throw.
     */
    private Focus focusStringToMode(String str)
    {
        if (str.equals("focusAuto"))
        {
            return Focus.Focus_Auto;
        }
        else if (str.equals("focusFix"))
        {
            return Focus.Focus_Fix;
        }
        else if (str.equals("focusFar"))
        {
            return Focus.Focus_Far;
        }
        else
        {
            return Focus.Focus_Auto;
        }
    }

    /**
     * A null list accepts only BackFacing; otherwise the check is an identity match against each
     * reported type.
     */
    private boolean isCameraTypeSupported(CameraType[] types, CameraType type)
    {
        if (types == null)
        {
            return type == CameraType.BackFacing;
        }

        for (CameraType t : types)
        {
            if (type == t)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * These strings are what initPreferences stores under "cameraType" and what updatePreference
     * compares against; "ERROR" matches neither branch there.
     */
    private String cameraTypeToString(CameraType type)
    {
        if (type == CameraType.BackFacing)
        {
            return "cameraTypeBack";
        }
        else if (type == CameraType.FrontFacing)
        {
            return "cameraTypeFront";
        }
        else
        {
            return "ERROR";
        }
    }

    /**
     * Unknown strings map to BackFacing, the same default used when no camera is reported.
     */
    private CameraType cameraTypeStringToEnum(String str)
    {
        if (str.equals("cameraTypeBack"))
        {
            return CameraType.BackFacing;
        }
        else if (str.equals("cameraTypeFront"))
        {
            return CameraType.FrontFacing;
        }
        else
        {
            return CameraType.BackFacing;
        }
    }

}
