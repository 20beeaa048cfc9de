/*
 * Stand-in for the camera library's 1.x API (only 2.x, with another API, is served).
 * Not the real library and no camera: it lets the app's code run. See README.
 */
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
