/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.symbology;

import com.codecorp.decoder.CortexDecoderLibrary;

public class Symbologies {

    /**
     * A symbology's settings; saveProperties hands its enabled flag to the decoder.
     */
    public static class SymbologyProperties {
        public boolean enabled;

        /**
         * In this stub, saving only records the enabled flag in
         * CortexDecoderLibrary.symbologyEnabled, keyed by the concrete subclass. Fields such as
         * extendedRectEnabled or the GS1 DataBar options are not passed on, whereas the SDK
         * applies a symbology's properties to its decoder.
         */
        public void saveProperties() {
            CortexDecoderLibrary.symbologyEnabled.put(getClass(), enabled);
        }
    }

    public static class DataMatrixProperties extends SymbologyProperties {
        public boolean extendedRectEnabled;
    }

    public static class GS1DataBar14Properties extends SymbologyProperties {
        public boolean ccaDecodingEnabled;
        public boolean ccbDecodingEnabled;
        public boolean cccDecodingEnabled;
        public boolean expandedDecodingEnabled;
        public boolean expandedStackDecodingEnabled;
        public boolean limitedDecodingEnabled;
        public boolean stackedDecodingEnabled;
    }

    public static class EAN13Properties extends SymbologyProperties {
    }

    public static class AztecProperties extends SymbologyProperties {
    }

    public static class Code11Properties extends SymbologyProperties {
    }

    public static class Code128Properties extends SymbologyProperties {
    }

    public static class Code32Properties extends SymbologyProperties {
    }

    public static class Code39Properties extends SymbologyProperties {
    }

    public static class Code49Properties extends SymbologyProperties {
    }

    public static class Code93Properties extends SymbologyProperties {
    }

    public static class CodabarProperties extends SymbologyProperties {
    }

    public static class EAN8Properties extends SymbologyProperties {
    }

    public static class GridMatrixProperties extends SymbologyProperties {
    }

    public static class HanXinCodeProperties extends SymbologyProperties {
    }

    public static class HongKong2of5Properties extends SymbologyProperties {
    }

    public static class IATA2of5Properties extends SymbologyProperties {
    }

    public static class Interleaved2of5Properties extends SymbologyProperties {
    }

    public static class MaxiCodeProperties extends SymbologyProperties {
    }

    public static class Matrix2of5Properties extends SymbologyProperties {
    }

    public static class MicroPDF417Properties extends SymbologyProperties {
    }

    public static class MicroQRProperties extends SymbologyProperties {
    }

    public static class MSIPlesseyProperties extends SymbologyProperties {
    }

    public static class NEC2of5Properties extends SymbologyProperties {
    }

    public static class PDF417Properties extends SymbologyProperties {
    }

    public static class PlesseyProperties extends SymbologyProperties {
    }

    public static class QRProperties extends SymbologyProperties {
    }

    public static class Straight2of5Properties extends SymbologyProperties {
    }

    public static class TelepenProperties extends SymbologyProperties {
    }

    public static class TriopticProperties extends SymbologyProperties {
    }

    public static class UPCAProperties extends SymbologyProperties {
    }

    public static class UPCEProperties extends SymbologyProperties {
    }

    public static class AustraliaPostProperties extends SymbologyProperties {
    }

    public static class CanadaPostProperties extends SymbologyProperties {
    }

    public static class DutchPostProperties extends SymbologyProperties {
    }

    public static class JapanPostProperties extends SymbologyProperties {
    }

    public static class KoreaPostProperties extends SymbologyProperties {
    }

    public static class RoyalMailProperties extends SymbologyProperties {
    }

    public static class USPSIntelligentMailProperties extends SymbologyProperties {
    }

    public static class USPSPlanetProperties extends SymbologyProperties {
    }

    public static class USPSPostnetProperties extends SymbologyProperties {
    }

    public static class UPUProperties extends SymbologyProperties {
    }
}
