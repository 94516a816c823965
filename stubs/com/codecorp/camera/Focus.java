/*
 * Stand-in for the Cortex decoder SDK, a proprietary camera decoder with a licence server that no
 * registry serves. It holds only what the app calls.
 */
package com.codecorp.camera;

public enum Focus {
    Focus_Auto, Focus_Far, Focus_Fix
}
