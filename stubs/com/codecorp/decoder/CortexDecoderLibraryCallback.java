/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.decoder;

import com.codecorp.symbology.SymbologyType;
import com.codecorp.util.Codewords;

import java.util.List;

public interface CortexDecoderLibraryCallback {
    void receivedDecodedData(String decodedText, SymbologyType symbologyType);

    void receivedMultipleDecodedData(String[] decodedTexts, SymbologyType[] symbologyTypes);

    void receiveBarcodeCorners(int[] corners);

    void receiveMultipleBarcodeCorners(List<int[]> corners);

    void barcodeDecodeFailed(boolean failed);

    void receivedDecodedCodewordsData(Codewords codewords);

    void multiFrameDecodeCount(int decodeCount);
}
