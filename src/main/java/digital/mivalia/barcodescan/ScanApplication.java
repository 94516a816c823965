/*
 * Application subclass holding a field for the decoder library object.
 */
package digital.mivalia.barcodescan;

import android.app.Application;

import com.codecorp.decoder.CortexDecoderLibrary;

public class ScanApplication extends Application {
    CortexDecoderLibrary hpCortexDecoderLibrary;
}
