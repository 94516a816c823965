/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.camera;

public enum Resolution {
    Resolution_1920x1080, Resolution_1280x720, Resolution_640x480
}
