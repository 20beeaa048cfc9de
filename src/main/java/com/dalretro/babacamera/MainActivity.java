/*
 * Runs a full-screen camera screen with three modes (video, photo and square photo), chosen by
 * tapping a label or swiping across the preview, with the last mode and camera settings restored
 * from preferences at startup. Mode changes slide the mode bar, switch the CameraView session
 * type, resize the preview and rebuild the top bar, whose four shared button fields take a new
 * meaning each time a different bar layout is inflated. Permissions are requested one after
 * another (camera, then audio, then storage), and the camera starts once camera access is granted.
 * Captured photos are handed to a helper for saving and videos are recorded into a DCIM folder;
 * after either, the newest file in the matching folder is listed again and drawn, cropped square,
 * as the gallery button. A countdown timer, a recording stopwatch and a white overlay that lights
 * the scene for the front camera share state through the fields below.
 */
package com.dalretro.babacamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.babacamera.listener.OnSwipeTouchListener;
import com.dalretro.babacamera.utils.CapturePhotoUtils;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.Hdr;
import com.otaliastudios.cameraview.SessionType;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import test.jinesh.easypermissionslib.EasyPermission;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity implements EasyPermission.OnPermissionResult {

    // Differentiate from which button we inflate topBar
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_FLASH = 1;
    private static final int TYPE_HDR = 2;
    private static final int TYPE_TIMER = 3;
    private static final int TYPE_RECORD = 4;

    /**
     * These values are also the mode argument of animateModeBar and are persisted under
     * "mode". Renumbering them changes what a saved mode restores to.
     */
    private static final int MODE_VIDEO = 0;
    private static final int MODE_PHOTO = 1;
    private static final int MODE_SQUARE = 2;

    /**
     * Holds the mode-bar slide while it runs; the end listener sets it back to null.
     */
    private ValueAnimator animator;
    /**
     * Current mode, one of the MODE_ values; replaced by the saved value in initView and changed
     * only through animateModeBar.
     */
    private int mode = MODE_PHOTO;

    /**
     * Kept beside the camera's own flash setting so the top bar icons and the front-camera white
     * overlay can read it; saved under "flash".
     */
    private Flash flashMode = Flash.OFF;

    /**
     * Starts true and becomes false only 400 ms after the camera reports it is open; while true,
     * swipes and the volume-key capture are ignored.
     */
    private boolean isCameraClosed = true;
    /**
     * True while a photo countdown runs; it blocks swipes and volume-key capture.
     */
    private boolean isTimerEnabled = false;
    private boolean isRecording = false;

    /**
     * Screen width in pixels, read once in initView; it centers the mode bar and gives the preview
     * height in square mode.
     */
    private int width = 0;
    /**
     * Countdown length in seconds: 0 (capture at once), 3 or 10, set from the timer bar and saved
     * under "timer".
     */
    private int timer = 0;
    /**
     * Stopwatch state for recording: StartTime is the uptime when recording began and UpdateTime
     * the elapsed milliseconds shown.
     */
    private long MillisecondTime, StartTime, TimeBuff, UpdateTime = 0L;
    private int Seconds, Minutes, MilliSeconds;

    private RelativeLayout cameraLayout;
    /**
     * One params object is set on both the preview and the color overlay, so changing its height
     * resizes both.
     */
    private RelativeLayout.LayoutParams cameraParams;

    private CameraView cameraView;
    private RelativeLayout topBar;
    private Button trigger;
    private Button switch_camera;
    private Button gallery;

    /**
     * Params of the mode bar; its leftMargin is what animateModeBar slides to move the chosen
     * label under the screen center.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout modeBar;
    private TextView timer_preview;

    private Button video;
    private Button photo;
    private Button square;

    /**
     * The four top bar buttons are rebound by every inflateTopBar call, so their meaning depends
     * on the bar now shown; onClick tells them apart by view id.
     */
    private Button topBarButton1;
    private Button topBarButton2;

    private Button topBarButton3;
    private Button topBarButton4;
    /**
     * Overlay of the same size as the preview; set to white at 0.9 alpha it lights the subject
     * when the front camera shoots with flash on, and alpha 0 hides it.
     */
    private View color;

    /**
     * Shared listing of either the photo or the video folder, whichever was read last, sorted
     * oldest first so the newest file is the last element; null if the folder is missing or
     * unreadable.
     */
    private File[] filelist;

    /**
     * Main-thread handler that drives the stopwatch runnable.
     */
    private Handler handler;
    private CountDownTimer timerTimer;
    private SharedPreferences pref;
    private LayoutInflater inflater;
    private EasyPermission easy;
    private OnSwipeTouchListener swipeTouchListener;

    /**
     *  Method to update the time to display it, as well as update it every fraction of a second
     *  so we have the possibility to have a stop watch in our front of our camera preview.
     */
    public Runnable timeRunnable = new Runnable() {
        // Worked example: UpdateTime 75230 ms gives 75 seconds, so Minutes 1, Seconds 15,
        // MilliSeconds 230. The text shows only the first two of the three millisecond digits,
        // giving "01:15:23" (50 ms shows as 05).
        public void run() {
            // Elapsed time uses uptimeMillis, so changing the wall clock during a recording does
            // not disturb the stopwatch.
            MillisecondTime = SystemClock.uptimeMillis() - StartTime;
            UpdateTime = TimeBuff + MillisecondTime;
            Seconds = (int) (UpdateTime / 1000);
            Minutes = Seconds / 60;
            Seconds = Seconds % 60;
            MilliSeconds = (int) (UpdateTime % 1000);

            topBarButton2.setText("" + String.format("%02d", Minutes) + ":"
                    + String.format("%02d", Seconds) + ":"
                    + String.format("%03d", MilliSeconds).substring(0, 2));

            // Reposts itself with no delay, so the text is refreshed on every turn of the message
            // loop until removeCallbacks runs in onVideoTaken or onDestroy.
            handler.postDelayed(this, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    // Important method to set up everything that we need to our camera to work
    // as it should.
    private void initView() {
        // Everything below looks up views in this layout, so it must be set before any
        // findViewById call.
        setContentView(R.layout.activity_main);

        // Private preferences file holding facing, flash, hdr, timer and mode.
        pref = getSharedPreferences("camera", MODE_PRIVATE);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: on a 1080-pixel-wide screen, width is 1080 and the square preview below becomes
        // 1080 pixels high.
        width = metrics.widthPixels;

        // We need to know in which mode we are the last time we were on this activity
        // if we were in Video, Photo or Square
        mode = pref.getInt("mode", MODE_PHOTO);

        topBar = (RelativeLayout) findViewById(R.id.topBar);
        cameraView = (CameraView) findViewById(R.id.cameraView);
        trigger = (Button) findViewById(R.id.trigger);
        switch_camera = (Button) findViewById(R.id.switch_camera);
        gallery = (Button) findViewById(R.id.gallery);
        video = (Button) findViewById(R.id.video);
        photo = (Button) findViewById(R.id.photo);
        square = (Button) findViewById(R.id.square);
        modeBar = (RelativeLayout) findViewById(R.id.modeBar);
        timer_preview = (TextView) findViewById(R.id.timer_preview);
        color = findViewById(R.id.color);
        cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);

        // For the timer
        handler = new Handler();

        // Get the last saved settings
        readSettings();

        // The Trigger need to be recreated
        // (normally only in video mode we need to change the button)
        if (mode == MODE_VIDEO) {
            trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger_record));
        }

        // Replaces the mode bar's layout params so its left margin can be changed in code; the bar
        // is kept directly above the bottom bar.
        layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ABOVE, findViewById(R.id.bottomBar).getId());
        modeBar.setLayoutParams(layoutParams);
        // Button widths are 0 until the first layout pass, so the starting margin is computed in a
        // posted runnable. Example with a 1080-pixel screen and labels 200 pixels wide: video
        // gives 540 - 100 = 440, photo 540 - 200 - 100 = 240, square 540 - 400 - 100 = 40.
        modeBar.post(new Runnable() {
            @Override
            public void run() {
                if (mode == MODE_VIDEO) {
                    layoutParams.leftMargin = (width / 2) - (video.getWidth() / 2);
                    video.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
                } else if (mode == MODE_PHOTO) {
                    layoutParams.leftMargin = (width / 2) - (video.getWidth()) - (photo.getWidth() / 2);
                    photo.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
                } else if (mode == MODE_SQUARE) {
                    layoutParams.leftMargin = (width / 2) - (video.getWidth()) - (photo.getWidth()) - (square.getWidth() / 2);
                    square.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
                }
                modeBar.requestLayout();
            }
        });

        // Square mode gives the preview a height equal to the screen width, so the preview is as
        // tall as it is wide; the other modes fill the parent.
        if (mode != MODE_SQUARE) {
            cameraParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        } else {
            cameraParams = new RelativeLayout.LayoutParams(MATCH_PARENT, width);
        }
        // Centers the preview vertically so a square preview sits in the middle of the screen.
        cameraParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        cameraView.setLayoutParams(cameraParams);
        // The overlay shares the preview's params and therefore always covers the same area.
        color.setLayoutParams(cameraParams);

        // We map the gestures of the user "pinch" with the zoom of the camera,
        // and "tap" with the focus

        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        // A tap focuses and shows a focus marker, a pinch zooms.
        cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);
        cameraView.addCameraListener(cameraListener);

        // Swipe left moves video to photo to square, swipe right moves back; nothing happens
        // during a countdown or a recording, and swiping past either end does nothing.
        swipeTouchListener = new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                if (!isTimerEnabled && !isRecording) {
                    if (mode == MODE_VIDEO) {
                        // The session type is set before the folder is listed so the next capture
                        // matches the new mode; photo and square both use PICTURE, so that step
                        // switches nothing.
                        if (cameraView.getSessionType() != SessionType.PICTURE) {
                            cameraView.setSessionType(SessionType.PICTURE);
                        }
                        getImagesInDirectory();
                        showLastImage();
                        // The thumbnail is refreshed before the slide because animateModeBar stops
                        // the camera but leaves the gallery button alone.
                        animateModeBar((width / 2) - (video.getWidth()) - (photo.getWidth() / 2), MODE_PHOTO, 150);
                        inflateTopBar(TYPE_DEFAULT);
                    } else if (mode == MODE_PHOTO) {
                        animateModeBar((width / 2) - (video.getWidth()) - (photo.getWidth()) - (square.getWidth() / 2), MODE_SQUARE, 150);
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                if (!isTimerEnabled && !isRecording) {
                    if (mode == MODE_PHOTO) {
                        if (cameraView.getSessionType() != SessionType.VIDEO) {
                            cameraView.setSessionType(SessionType.VIDEO);
                        }
                        getVideosInDirectory();
                        showLastVideo();
                        animateModeBar((width / 2) - (video.getWidth() / 2), MODE_VIDEO, 150);
                        inflateTopBar(TYPE_RECORD);
                    } else if (mode == MODE_SQUARE) {
                        animateModeBar((width / 2) - (video.getWidth()) - (photo.getWidth() / 2), MODE_PHOTO, 150);
                    }
                }
            }
        };

        // These click listeners are removed again by onCameraClosed and restored 400 ms after the
        // camera opens.
        trigger.setOnClickListener(onClickListener);
        switch_camera.setOnClickListener(onClickListener);
        gallery.setOnClickListener(onClickListener);

        video.setOnClickListener(onClickListener);
        photo.setOnClickListener(onClickListener);
        square.setOnClickListener(onClickListener);

        // Depending on the mode, we inflate the right topBar
        // and set the matching session type
        if (mode == MODE_VIDEO) {
            // The bar type and session type must match the restored mode, otherwise a saved video
            // mode would open with the photo controls.
            inflateTopBar(TYPE_RECORD);
            if (cameraView.getSessionType() != SessionType.VIDEO) {
                cameraView.setSessionType(SessionType.VIDEO);
            }
        } else {
            inflateTopBar(TYPE_DEFAULT);
            if (cameraView.getSessionType() != SessionType.PICTURE) {
                cameraView.setSessionType(SessionType.PICTURE);
            }
        }

        // We request the permission needed to make our app working
        easy = new EasyPermission();

        // Starts the permission chain; each grant in onPermissionResult asks for the next
        // permission, and the camera is started only after this one is granted.
        easy.requestPermission(this, CAMERA);
    }

    /* Easy Permission*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to the permission library, which reports back through
        // onPermissionResult.
        easy.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onPermissionResult(String permission, boolean isGranted) {
        // The permission names are compile-time constants, so they can serve as case labels of a
        // string switch.
        switch (permission) {
            case CAMERA: {
                if (isGranted) {
                    // Starting the camera triggers onCameraOpened, which re-enables the buttons
                    // after 400 ms.
                    cameraView.start();
                    easy.requestPermission(this, RECORD_AUDIO);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
                    // A refusal shows a notice and asks again for the same permission, so the
                    // chain does not move on until each one is granted.
                    easy.requestPermission(this, CAMERA);
                }
                break;
            }
            case RECORD_AUDIO: {
                if (isGranted) {
                    easy.requestPermission(this, WRITE_EXTERNAL_STORAGE);
                 } else {
                    Toast.makeText(this, getResources().getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
                    easy.requestPermission(this, RECORD_AUDIO);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE: {
                // With storage granted the current folder can be listed; square mode leaves the
                // gallery button as it is.
                if (isGranted) {
                    if (mode == MODE_PHOTO) {
                        getImagesInDirectory();
                        showLastImage();
                    } else if (mode == MODE_VIDEO) {
                        getVideosInDirectory();
                        showLastVideo();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
                    easy.requestPermission(this, WRITE_EXTERNAL_STORAGE);
                }
                break;
            }
        }
    }

    // Swipe gestures are only handled while the camera is open
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isCameraClosed) {
            // Only swipes are fed to the detector here; the event still goes to super, so taps,
            // pinch zoom and buttons keep working.
            swipeTouchListener.gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Matching is by exact, case-sensitive suffix, so "a.JPG" is not listed while "a.jpg" is.
     */
    static final String EXTENSIONS[] = new String[] { "jpg", "jpeg", "png" };
    static final String VIDEO_EXTENSIONS[] = new String[] { "mp4" };

    /**
     * Accepts a name when it ends with a dot and one of the listed image extensions; the loop
     * stops at the first match.
     */
    private final FilenameFilter IMAGE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            boolean ok = false;
            for (String ext : EXTENSIONS) {
                if (name.endsWith('.' + ext)) {
                    ok = true;
                    break;
                }
            }
            return ok;
        }
    };

    /**
     * Same suffix test as IMAGE_FILTER, using only the mp4 extension.
     */
    private final FilenameFilter VIDEO_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            boolean ok = false;
            for (String ext : VIDEO_EXTENSIONS) {
                if (name.endsWith('.' + ext)) {
                    ok = true;
                    break;
                }
            }
            return ok;
        }
    };

    /**
     * Lists the photo folder under DCIM into filelist, overwriting any video listing; callers read
     * the last element as the newest file.
     */
    private void getImagesInDirectory() {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/BabaPhoto/";
        File dir = new File(root);
        filelist = dir.listFiles(IMAGE_FILTER);
        if (filelist != null && filelist.length > 0) {
            // Ascending by modification time, so the newest file ends up at index length - 1;
            // equal times keep the listing order.
            Arrays.sort(filelist, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(
                            f2.lastModified());
                }
            });
        }
    }

    /**
     * Lists the video folder under DCIM into filelist; this is the same folder the trigger records
     * into.
     */
    private void getVideosInDirectory() {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/BabaVideo/";
        File dir = new File(root);
        // Null when the folder does not exist yet, which happens until the first recording creates
        // it.
        filelist = dir.listFiles(VIDEO_FILTER);

        if (filelist != null && filelist.length > 0) {
            Arrays.sort(filelist, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(
                            f2.lastModified());
                }
            });
        }
    }

    /**
     * to show the latest image, squared,
     * in the gallery button
     */
    private void showLastImage() {
        // A missing folder, an empty one or an unreadable newest file leaves the gallery button
        // without a background. The image is decoded at about the button's size.
        if (filelist != null) {
            if (filelist.length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // First pass reads only the image size without allocating pixels, so the sample
                // size can be chosen before the real decode.
                BitmapFactory.decodeFile(filelist[filelist.length - 1].getPath(), options);
                // Example: a 4000x3000 photo and a 150-pixel-wide button give 3000 / 150 = 20, so
                // the decoder downsamples heavily; the inner max avoids dividing by zero before
                // the button is laid out, and the outer max keeps the value at least 1.
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight)
                        / Math.max(1, gallery.getWidth()));
                options.inJustDecodeBounds = false;
                Bitmap lastimage = BitmapFactory
                        .decodeFile(filelist[filelist.length - 1].getPath(), options);

                if (lastimage != null) {
                    // The decoded image is cropped square first, so the button shows a centered
                    // square, not a stretched frame.
                    final BitmapDrawable ob = new BitmapDrawable(getResources(), createSquaredBitmap(lastimage));
                    gallery.setBackground(ob);
                } else {
                    gallery.setBackground(null);
                }

            } else {
                gallery.setBackground(null);
            }
        } else {
            gallery.setBackground(null);
        }
    }

    /**
     * to show a frame from the middle of the latest video, squared,
     * in the gallery button
     */
    private void showLastVideo() {
        if (filelist != null) {
            if (filelist.length > 0) {
                MediaMetadataRetriever m = new MediaMetadataRetriever();
                try {
                    m.setDataSource(filelist[filelist.length - 1].getPath());
                    String duration = m
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is in milliseconds while getFrameAtTime takes
                    // microseconds, so multiplying by 500 gives the midpoint. Example: 8000 ms
                    // becomes 4,000,000 microseconds, the 4-second mark.
                    long middleTimeUs = Long.valueOf(duration) * 500;
                    // OPTION_NEXT_SYNC takes the first sync frame at or after the midpoint.
                    Bitmap image = m.getFrameAtTime(middleTimeUs,
                            MediaMetadataRetriever.OPTION_NEXT_SYNC);

                    final BitmapDrawable ob = new BitmapDrawable(
                            getResources(), createSquaredBitmap(image));
                    gallery.setBackground(ob);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    gallery.setBackground(null);
                } finally {
                    try {
                        // Release runs in finally so the retriever is freed on both the success
                        // and failure paths.
                        m.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                gallery.setBackground(null);
            }
        } else {
            gallery.setBackground(null);
        }

    }

    /**
     * The mode parameter shadows the field; the field is set at once and saved, while the label
     * colors, trigger image and preview size change only when the slide ends.
     */
    private void animateModeBar(final int position, final int mode, int duration) {

        this.mode = mode;
        saveSettings();
        // The camera is stopped for the transition and started again in the end listener after the
        // preview has its new size.
        cameraView.stop();
        // Slides from the current margin, so a tap during a running slide starts from wherever the
        // bar is at that moment.
        animator = ValueAnimator.ofInt(layoutParams.leftMargin, position);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                modeBar.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // All three labels are reset to the plain color before the chosen one is
                // highlighted.
                video.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                photo.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                square.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));

                if (mode == MODE_VIDEO) {
                    trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger_record));

                    video.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));

                    // Full modes take the container height; square takes the screen width. Since
                    // the params are shared, the overlay is resized the same way.
                    cameraParams.height = cameraLayout.getHeight();
                } else if (mode == MODE_PHOTO) {
                    trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger));

                    photo.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
                    
                    cameraParams.height = cameraLayout.getHeight();
                } else if (mode == MODE_SQUARE) {
                    trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger));

                    square.setTextColor(
                            ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));

                    cameraParams.height = width;
                }
                // Clears the field so it does not keep the finished animator.
                animator = null;
                cameraView.requestLayout();
                cameraView.start();
            }
        });
        animator.setDuration(duration);
        animator.start();


    }

    private void disableFeatures() {
        trigger.setOnClickListener(null);
        switch_camera.setOnClickListener(null);
        gallery.setOnClickListener(null);
    }

    private void enableFeatures() {
        trigger.setOnClickListener(onClickListener);
        switch_camera.setOnClickListener(onClickListener);
        gallery.setOnClickListener(onClickListener);
    }

    private CameraListener cameraListener = new CameraListener() {

        public void onCameraOpened(CameraOptions options) {

            // A local handler separate from the stopwatch one; the 400 ms delay keeps buttons and
            // swipes off just after the camera opens.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCameraClosed = false;
                    enableFeatures();
                }
            }, 400);

        }

        public void onCameraClosed() {
            // Buttons lose their click listeners while the camera is closed, and isCameraClosed
            // stops swipes and volume-key capture.
            isCameraClosed = true;
            disableFeatures();
        }

        @Override
        public void onPictureTaken(byte[] picture) {
            super.onPictureTaken(picture);
            // The trigger was made unclickable when the capture began; it becomes clickable again
            // only here, so one press yields one picture.
            trigger.setClickable(true);

            // Capture an animation to allow the user to know that he took a picture
            cameraView.animate().alpha(0f).setDuration(30)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            cameraView.animate().alpha(1f).setDuration(30).start();
                        }
                    }).start();

            // Convert our ByteArray to Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);

            // Make the picture squared if we are in the good mode
            // here SQUARE.
            if (mode == MODE_SQUARE) {
                // Square mode crops the saved picture around its center, matching the square
                // preview.
                bitmap = createSquaredBitmap(bitmap);
            }

            // Save our picture in our gallery
            CapturePhotoUtils.insertImage(getContentResolver(), bitmap, "BabaCamera", "BabaCamera", Locale.GERMANY);

            getImagesInDirectory();
            showLastImage();

            // Hides the white front-camera overlay the trigger may have shown.
            color.setAlpha(0);

        }

        @Override
        public void onVideoTaken(File video) {
            super.onVideoTaken(video);
            // Cleared first so swipes and the video label work again once the file is done.
            isRecording = false;

            // Change the button trigger to a "standard round"
            photo.setVisibility(View.VISIBLE);
            square.setVisibility(View.VISIBLE);

            topBarButton1.setVisibility(View.VISIBLE);
            switch_camera.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.VISIBLE);
            trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger_record));
            color.setAlpha(0);

            // Add the video to our gallery
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[] { video.getPath() }, new String[] { "video/mp4" },
                    null);

            getVideosInDirectory();
            showLastVideo();

            // Will stop the handler to increase the TextView for the timer,
            // and reset everything to 0
            handler.removeCallbacks(timeRunnable);
            MillisecondTime = 0L;
            StartTime = 0L;
            TimeBuff = 0L;
            UpdateTime = 0L;
            Seconds = 0;
            Minutes = 0;
            MilliSeconds = 0;

            topBarButton2.setText("00:00:00");
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Outside video mode the trigger takes a picture or starts or cancels a countdown; in
            // video mode it starts or stops recording.
            if (view == trigger) {
                if (mode != MODE_VIDEO) {
                    // Puts back the default bar, which makes all four top bar buttons non-null
                    // before enableTimer hides their containers.
                    inflateTopBar(TYPE_DEFAULT);
                    // The front camera is lit by the near-opaque white overlay; it is reset by
                    // onPictureTaken or disableTimer.
                    if (cameraView.getFacing() == Facing.FRONT && flashMode == Flash.ON) {
                        color.setBackgroundColor(Color.WHITE);
                        color.setAlpha(0.9F);
                    }
                    // With no countdown the press captures at once, blocking the trigger until
                    // onPictureTaken.
                    if (timer == 0) {
                        trigger.setClickable(false);
                        // A full capture is used when HDR or flash is active; otherwise the faster
                        // snapshot path is taken.
                        if (cameraView.getHdr() == Hdr.ON || cameraView.getFlash() == Flash.ON
                                || cameraView.getFlash() == Flash.AUTO) {
                            cameraView.capturePicture();
                        } else {
                            cameraView.captureSnapshot();
                        }
                    } else {
                        // With a countdown set, the same button both starts it and cancels a
                        // running one.
                        if (!isTimerEnabled) {
                            enableTimer();
                        } else {
                            disableTimer();
                        }
                    }
                } else {
                    if (!isRecording) {
                        inflateTopBar(TYPE_RECORD);
                        if (cameraView.getFacing() == Facing.FRONT && flashMode==Flash.ON) {
                            color.setBackgroundColor(Color.WHITE);
                            color.setAlpha(0.9F);
                        }
                        // Hides the other mode labels and side buttons during recording;
                        // onVideoTaken shows them again.
                        photo.setVisibility(View.INVISIBLE);
                        square.setVisibility(View.INVISIBLE);

                        topBarButton1.setVisibility(View.INVISIBLE);
                        switch_camera.setVisibility(View.INVISIBLE);
                        gallery.setVisibility(View.INVISIBLE);

                        // Create a name for our video based on the current date and time
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY);
                        File dir = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM).getAbsolutePath()
                                + "/BabaVideo/");
                        // Creates the folder if it is missing, so the first recording has
                        // somewhere to go.
                        dir.mkdirs();
                        File file = new File(dir.getPath()
                                + "/VID_" + sdf.format(new Date()) + ".mp4");

                        // Change the button trigger to a "stop round"
                        trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger_record_stop));

                        // Start recording video
                        isRecording = true;
                        // isRecording is set before the call, so swipes and the video label are
                        // blocked from here on.
                        cameraView.startCapturingVideo(file);

                        // The stopwatch counts from this moment, and timeRunnable writes into the
                        // stopwatch button of the record bar inflated above.
                        StartTime = SystemClock.uptimeMillis();
                        handler.postDelayed(timeRunnable, 0);

                    } else {
                        inflateTopBar(TYPE_RECORD);
                        // Only asks the camera to stop; the UI reset happens when onVideoTaken
                        // fires.
                        cameraView.stopCapturingVideo();

                    }
                }
            } else if (view == switch_camera) {
                cameraView.toggleFacing();
                // Saves right away so the new facing is restored next time.
                saveSettings();
            } else if (view == video && !isRecording) {
                cameraView.setSessionType(SessionType.VIDEO);
                getVideosInDirectory();
                showLastVideo();
                animateModeBar((width / 2) - (video.getWidth() / 2), MODE_VIDEO, 150);
                inflateTopBar(TYPE_RECORD);
            } else if (view == photo) {
                cameraView.setSessionType(SessionType.PICTURE);
                getImagesInDirectory();
                showLastImage();
                animateModeBar((width / 2) - (video.getWidth()) - (photo.getWidth() / 2), MODE_PHOTO, 150);
                inflateTopBar(TYPE_DEFAULT);
            } else if (view == square) {
                cameraView.setSessionType(SessionType.PICTURE);
                getImagesInDirectory();
                showLastImage();
                animateModeBar((width / 2) - (video.getWidth()) - (photo.getWidth()) - (square.getWidth() / 2), MODE_SQUARE, 150);
                inflateTopBar(TYPE_DEFAULT);
            } else if (view == topBarButton1) {
                // The first slot is either the flash button of a main bar or the back icon of a
                // sub-bar, so its id decides whether to open the flash choices or return.
                if (topBarButton1.getId() == R.id.flash) {
                    inflateTopBar(TYPE_FLASH);
                } else if (topBarButton1.getId() == R.id.main_icon) {
                    if (mode == MODE_VIDEO) {
                        inflateTopBar(TYPE_RECORD);
                    } else {
                        inflateTopBar(TYPE_DEFAULT);
                    }
                }
            } else if (view == topBarButton2) {
                // Second slot: flash-auto or HDR in their bars, or the off choice in the timer
                // bar; each choice returns to the main bar.
                if (topBarButton2.getId() == R.id.flash_auto) {
                    cameraView.setFlash(Flash.AUTO);
                    flashMode = Flash.AUTO;
                    if (mode == MODE_VIDEO) {
                        inflateTopBar(TYPE_RECORD);
                    } else {
                        inflateTopBar(TYPE_DEFAULT);
                    }
                } else if (topBarButton2.getId() == R.id.hdr) {
                    inflateTopBar(TYPE_HDR);
                } else if (topBarButton2.getId() == R.id.hdr_on) {
                    cameraView.setHdr(Hdr.ON);
                    inflateTopBar(TYPE_DEFAULT);
                } else if (topBarButton2.getId() == R.id.timer_off) {
                    timer = 0;
                    inflateTopBar(TYPE_DEFAULT);
                }
            } else if (view == topBarButton3) {
                // Third slot: flash-on, HDR-off, the timer button of the default bar, or the
                // 3-second choice.
                if (topBarButton3.getId() == R.id.flash_on) {
                    cameraView.setFlash(Flash.ON);
                    flashMode = Flash.ON;
                    if (mode == MODE_VIDEO) {
                        inflateTopBar(TYPE_RECORD);
                    } else {
                        inflateTopBar(TYPE_DEFAULT);
                    }
                } else if (topBarButton3.getId() == R.id.hdr_off) {
                    cameraView.setHdr(Hdr.OFF);
                    inflateTopBar(TYPE_DEFAULT);
                } else if (topBarButton3.getId() == R.id.timer) {
                    inflateTopBar(TYPE_TIMER);
                } else if (topBarButton3.getId() == R.id.timer_3) {
                    timer = 3;
                    inflateTopBar(TYPE_DEFAULT);
                }
            } else if (view == topBarButton4) {
                // Fourth slot: flash-off, the 10-second choice, or the filter button, which only
                // shows a notice. In the HDR and record bars this field is null, so the test never
                // matches.
                if (topBarButton4.getId() == R.id.flash_off) {
                    cameraView.setFlash(Flash.OFF);
                    flashMode = Flash.OFF;
                    if (mode == MODE_VIDEO) {
                        inflateTopBar(TYPE_RECORD);
                    } else {
                        inflateTopBar(TYPE_DEFAULT);
                    }
                } else if (topBarButton4.getId() == R.id.timer_10) {
                    timer = 10;
                    inflateTopBar(TYPE_DEFAULT);
                } else if (topBarButton4.getId() == R.id.filter) {
                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.info_filter), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else if (view == gallery) {
                openGallery();
            }
        }
    };

    /**
     * Requires the default top bar, since it reaches the containers of buttons 1, 2 and 4; the
     * trigger click inflates that bar first.
     */
    private void enableTimer() {
        isTimerEnabled = true;
        timer_preview.setText(String.valueOf(timer));
        timer_preview.setVisibility(View.VISIBLE);
        trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger_stop));

        ((ViewGroup) topBarButton1.getParent()).setVisibility(View.INVISIBLE);
        ((ViewGroup) topBarButton2.getParent()).setVisibility(View.INVISIBLE);
        // The timer button is left in view but cannot be pressed, while the other slots'
        // containers are hidden.
        topBarButton3.setClickable(false);
        ((ViewGroup) topBarButton4.getParent()).setVisibility(View.INVISIBLE);

        switch_camera.setVisibility(View.INVISIBLE);

        gallery.setVisibility(View.INVISIBLE);
        video.setClickable(false);
        photo.setClickable(false);
        square.setClickable(false);

        // The extra 100 ms makes the shown seconds start at the full count. Example with timer 3:
        // 3100 ms, so the first tick shows 3100 / 1000 = 3, then 2 and 1, and then onFinish runs.
        timerTimer = new CountDownTimer((timer * 1000) + 100, 1000) {

            public void onTick(long millisUntilFinished) {

                // Integer division drops the fraction, so 2100 ms shows as 2.
                timer_preview.setText(String.valueOf(millisUntilFinished / 1000));

            }

            public void onFinish() {
                // The countdown always ends in a full capture, never a snapshot, whatever the
                // flash or HDR setting.
                cameraView.capturePicture();
                disableTimer();
            }

        }.start();
    }

    /**
     * Also used to cancel a running countdown; undoes every change enableTimer made and hides the
     * white overlay.
     */
    private void disableTimer() {
        isTimerEnabled = false;
        // Cancelled and cleared only if present, so calling this from onFinish or twice does no
        // harm.
        if (timerTimer != null) {
            timerTimer.cancel();
            timerTimer = null;
        }
        color.setAlpha(0);
        timer_preview.setVisibility(View.GONE);
        trigger.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.trigger));

        ((ViewGroup) topBarButton1.getParent()).setVisibility(View.VISIBLE);
        ((ViewGroup) topBarButton2.getParent()).setVisibility(View.VISIBLE);
        topBarButton3.setClickable(true);
        ((ViewGroup) topBarButton4.getParent()).setVisibility(View.VISIBLE);

        switch_camera.setVisibility(View.VISIBLE);
        gallery.setVisibility(View.VISIBLE);

        video.setClickable(true);
        photo.setClickable(true);
        square.setClickable(true);
    }

    /**
     * Scales to the given height while keeping the width, so the image is stretched or squashed
     * vertically.
     */
    private Bitmap increaseBitmapHeight(Bitmap srcBmp, int desiredHeight) {
        int desiredWidth = srcBmp.getWidth();
        return Bitmap.createScaledBitmap(srcBmp, desiredWidth, desiredHeight, true);
    }

    /**
     * Cuts a band of the given height from the vertical middle. Example: height 1000 and desired
     * 600 start at y = 200; a desired height larger than the source makes createBitmap throw.
     */
    private Bitmap reduceBitmapHeight(Bitmap srcBmp, int desiredHeight) {
        return Bitmap.createBitmap(srcBmp, 0, (srcBmp.getHeight() - desiredHeight)/2, srcBmp.getWidth(), desiredHeight);
    }

    /**
     * Crops the largest centered square. Example: 4000x3000 gives x = 2000 - 1500 = 500 and a
     * 3000x3000 result; 3000x4000 gives y = 500. A null source throws, which showLastVideo
     * catches.
     */
    private static Bitmap createSquaredBitmap(Bitmap srcBmp)
    {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()){
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );
        } else {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    private void openGallery() {
        if (filelist != null && filelist.length > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the newest entry of whichever folder was listed last, a video in video mode.
            // Nothing happens when the list is null or empty.
            intent.setDataAndType(Uri.fromFile(filelist[filelist.length - 1]),
                    mode == MODE_VIDEO ? "video/*" : "image/*");
            startActivity(intent);
        }
    }

    /**
     * Defaults apply only when a key is absent; stored strings come from saveSettings and are
     * turned back into enum values with valueOf.
     */
    private void readSettings() {
        cameraView.setFacing(Facing.valueOf(pref.getString("facing", "BACK")));
        flashMode = Flash.valueOf(pref.getString("flash", "OFF"));
        cameraView.setFlash(flashMode);
        cameraView.setHdr(Hdr.valueOf(pref.getString("hdr", "OFF")));
        timer = pref.getInt("timer", 0);
    }

    /**
     * Writes the whole current state at once; it runs on every top bar rebuild, mode change and
     * camera switch.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("facing", cameraView.getFacing().toString());
        editor.putString("flash", flashMode.toString());
        editor.putString("hdr", cameraView.getHdr().toString());
        editor.putInt("timer", timer);
        editor.putInt("mode", mode);
        // apply writes in the background, so the call returns before the data is on disk.
        editor.apply();
    }

    /**
     * Removes the current bar, inflates one of five layouts, rebinds the four button fields to it,
     * marks the current settings, attaches the click listener and saves the settings.
     */
    private void inflateTopBar(int type) {
        topBar.removeAllViews();

        final LinearLayout layout;
        if (type == TYPE_FLASH) {
            // Inflated with no parent, so the layout params are set by hand before the view is
            // added.
            layout = (LinearLayout) inflater.inflate(
                    R.layout.layout_topbar_flash, null);
            layout.setAlpha(0f);
            layout.animate().alpha(1.0f).setDuration(300).start();

            topBarButton1 = (Button) layout.findViewById(R.id.main_icon);
            topBarButton2 = (Button) layout.findViewById(R.id.flash_auto);
            topBarButton3 = (Button) layout.findViewById(R.id.flash_on);
            topBarButton4 = (Button) layout.findViewById(R.id.flash_off);

            // The back icon shows the current flash state; HDR and timer have no such mapping.
            if (flashMode == Flash.AUTO) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_auto));
            } else if (flashMode == Flash.ON) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_on));
            } else if (flashMode == Flash.OFF) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off));
            }

        } else if (type == TYPE_HDR) {
            layout = (LinearLayout) inflater.inflate(
                    R.layout.layout_topbar_hdr, null);
            layout.setAlpha(0f);
            layout.animate().alpha(1.0f).setDuration(300).start();

            topBarButton1 = (Button) layout.findViewById(R.id.main_icon);
            topBarButton2 = (Button) layout.findViewById(R.id.hdr_on);
            topBarButton3 = (Button) layout.findViewById(R.id.hdr_off);
            // Slots missing from a bar are set to null so a stale button from the old bar cannot
            // match in onClick.
            topBarButton4 = null;

            if (cameraView.getHdr() == Hdr.OFF) {
                layout.findViewById(R.id.hdr_off_view).setVisibility(View.VISIBLE);
            } else if (cameraView.getHdr() == Hdr.ON) {
                layout.findViewById(R.id.hdr_off_view).setVisibility(View.GONE);
            }
        } else if (type == TYPE_TIMER) {
            layout = (LinearLayout) inflater.inflate(
                    R.layout.layout_topbar_timer, null);
            layout.setAlpha(0f);
            layout.animate().alpha(1.0f).setDuration(300).start();

            topBarButton1 = (Button) layout.findViewById(R.id.main_icon);
            topBarButton2 = (Button) layout.findViewById(R.id.timer_off);
            topBarButton3 = (Button) layout.findViewById(R.id.timer_3);
            topBarButton4 = (Button) layout.findViewById(R.id.timer_10);

            // Tints the back icon with the plain color; the chosen countdown value is highlighted
            // below.
            topBarButton1.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

            if (timer == 0) {
                topBarButton2.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
            } else if (timer == 3) {
                topBarButton3.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
            } else if (timer == 10) {
                topBarButton4.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorChoosen));
            }

        } else if (type == TYPE_RECORD) {

            layout = (LinearLayout) inflater.inflate(
                    R.layout.layout_topbar_record, null);
            layout.setAlpha(0f);
            layout.animate().alpha(1.0f).setDuration(300).start();

            topBarButton1 = (Button) layout.findViewById(R.id.flash);
            topBarButton2 = (Button) layout.findViewById(R.id.stopwatch);

            // The record bar has just flash and the stopwatch, so the last two slots are null.
            topBarButton3 = null;
            topBarButton4 = null;

            if (flashMode == Flash.AUTO) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_auto));
            } else if (flashMode == Flash.ON) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_on));
            } else if (flashMode == Flash.OFF) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off));
            }

            // Resets the stopwatch text whenever the record bar is rebuilt.
            topBarButton2.setText("00:00:00");

        } else {
            layout = (LinearLayout) inflater.inflate(
                    R.layout.layout_topbar_normal, null);
            layout.setAlpha(0f);
            layout.animate().alpha(1.0f).setDuration(300).start();

            topBarButton1 = (Button) layout.findViewById(R.id.flash);
            topBarButton2 = (Button) layout.findViewById(R.id.hdr);
            topBarButton3 = (Button) layout.findViewById(R.id.timer);
            topBarButton4 = (Button) layout.findViewById(R.id.filter);

            if (flashMode == Flash.AUTO) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_auto));
            } else if (flashMode == Flash.ON) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_on));
            } else if (flashMode == Flash.OFF) {
                topBarButton1.setBackground(ContextCompat.getDrawable(this, R.drawable.flash_off));
            }

            if (cameraView.getHdr() == Hdr.OFF) {
                layout.findViewById(R.id.hdr_off_view).setVisibility(View.VISIBLE);
            } else if (cameraView.getHdr() == Hdr.ON) {
                layout.findViewById(R.id.hdr_off_view).setVisibility(View.GONE);
            }

            // The timer icon is tinted plain when off and highlighted when set, with the label
            // showing 3 or 10 seconds.
            if (timer == 0) {
                topBarButton3.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                layout.findViewById(R.id.timer_text).setVisibility(View.GONE);
            } else {
                topBarButton3.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.colorChoosen), PorterDuff.Mode.MULTIPLY);
                if (timer == 3) {
                    ((TextView) layout.findViewById(R.id.timer_text)).setText(getResources().getText(R.string.timer_3));
                } else if (timer == 10) {
                    ((TextView) layout.findViewById(R.id.timer_text)).setText(getResources().getText(R.string.timer_10));
                }
            }
        }

        // Full width and the height from the topBarHeight dimension.
        layout.setLayoutParams(getDefaultTopBarLayoutParams());

        // Only slots that exist in this bar get the listener.
        if(topBarButton1!=null) topBarButton1.setOnClickListener(onClickListener);
        if(topBarButton2!=null) topBarButton2.setOnClickListener(onClickListener);
        if(topBarButton3!=null) topBarButton3.setOnClickListener(onClickListener);
        if(topBarButton4!=null) topBarButton4.setOnClickListener(onClickListener);

        topBar.addView(layout);

        // Saving here means every bar change, including a new flash, HDR or timer choice, is
        // persisted.
        saveSettings();
    }

    /**
     * Returns a new params object on each call, so bars never share one.
     */
    private LinearLayout.LayoutParams getDefaultTopBarLayoutParams() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, (int) getResources().getDimension(R.dimen.topBarHeight));
    }

    // Volume keys take a picture
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Captures only on key release, like the trigger only with the camera open, outside
                // video mode and with no countdown running. Both press and release are consumed, so
                // the volume keys never change the volume here.
                if (action == KeyEvent.ACTION_UP && mode != MODE_VIDEO && !isTimerEnabled && !isCameraClosed) {
                    cameraView.capturePicture();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first launch without permission the camera is started later by onPermissionResult
        // instead.
        if (ContextCompat.checkSelfPermission(this, CAMERA) == PERMISSION_GRANTED) {
            cameraView.start();
        }
        // Refreshes the thumbnail in photo and video modes, for example after files were changed
        // in another app; square mode leaves it as it was.
        if (ContextCompat.checkSelfPermission(this,
                READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
            if (mode == MODE_PHOTO) {
                getImagesInDirectory();
                showLastImage();
            } else if (mode == MODE_VIDEO) {
                getVideosInDirectory();
                showLastVideo();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the screen is hidden; onResume starts it again.
        cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown and the stopwatch so neither touches views after the screen is
        // gone.
        if (timerTimer != null) {
            timerTimer.cancel();
        }
        handler.removeCallbacks(timeRunnable);
        cameraView.destroy();
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy wrapper so that font library can apply its
        // fonts to the views this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
