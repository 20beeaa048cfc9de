/*
 * Stand-in for the camera library's 1.x API (only 2.x, with another API, is served).
 * Not the real library and no camera: it lets the app's code run. See README.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A dark preview area. Events reach the listeners on the main looper, as the real library does:
 * pictures are JPEGs of a plain 4:3 frame (640x480, snapshots 320x240), and a video is the empty
 * file it was asked to record into.
 */
public class CameraView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean opened = false;
    private File video;

    private SessionType sessionType = SessionType.PICTURE;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private Hdr hdr = Hdr.OFF;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF303030);
    }

    /**
     * This stub ignores both arguments, so pinch and tap do nothing; the real CameraView binds the
     * gesture to the given action, such as zoom or focus.
     */
    public void mapGesture(Gesture gesture, GestureAction action) {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
    }

    public Flash getFlash() {
        return flash;
    }

    /**
     * Only stored here: flash, HDR and facing change nothing in the pictures this stub produces,
     * while the real library applies them to the camera.
     */
    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Hdr getHdr() {
        return hdr;
    }

    public void setHdr(Hdr hdr) {
        this.hdr = hdr;
    }

    public void start() {
        if (opened) {
            return;
        }
        opened = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onCameraOpened(new CameraOptions());
                }
            }
        });
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        // Closing the camera ends a recording in progress
        if (video != null) {
            stopCapturingVideo();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onCameraClosed();
                }
            }
        });
    }

    public void destroy() {
        stop();
    }

    public void capturePicture() {
        takePicture(640, 480);
    }

    public void captureSnapshot() {
        takePicture(320, 240);
    }

    private void takePicture(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] jpeg = out.toByteArray();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    public void startCapturingVideo(File file) {
        video = file;
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopCapturingVideo() {
        final File taken = video;
        video = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onVideoTaken(taken);
                }
            }
        });
    }
}
