/*
 * Stand-in for the camera library's 1.x API (only 2.x, with another API, is served).
 * Not the real library and no camera: it lets the app's code run. See README.
 */
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP
}
