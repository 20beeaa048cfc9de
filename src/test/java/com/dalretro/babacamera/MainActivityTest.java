/*
 * Drives MainActivity under Robolectric: tests launch it through Start, mostly grant every
 * permission with open(), then click views, dispatch touch and key events and advance the paused
 * main looper by hand. Results are read from what the activity writes: files under DCIM/BabaPhoto
 * and DCIM/BabaVideo, the "camera" preferences (mode, facing, flash, hdr, timer) and view state.
 * Saved picture sizes tell the capture paths apart, since the CameraView used here yields 640x480
 * for a full picture and 320x240 for a snapshot. The looper runs nothing on its own, so steps need
 * idle() or runOneTask() before asserting.
 */
package com.dalretro.babacamera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.SessionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes JPEG encoding and decoding real, so saved pictures can be decoded
 * back and their sizes compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The controller is kept so a test can pause, resume or destroy the activity and then call
     * open() again for a fresh launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Each helper below reads the activity field, so open() or a direct launch must come first in
     * every test.
     */
    private MainActivity open() {
        controller = Start.launch();
        activity = controller.get();
        Start.answerPermissions(activity, true);
        return activity;
    }

    /**
     * Runs every task posted to the main looper that falls due within the given time, including
     * delayed posts such as the 400 ms control delay.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Clicks the view and lets the looper run past animations and camera events. */
    private void click(int id) {
        view(id).performClick();
        idle(1000);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    private CameraView camera() {
        return (CameraView) view(R.id.cameraView);
    }

    /**
     * Drawables loaded from the same resource share one ConstantState, so an identity match means
     * the background comes from that drawable resource.
     */
    private boolean sameArt(int id, int drawable) {
        return view(id).getBackground().getConstantState()
                == activity.getDrawable(drawable).getConstantState();
    }

    private SharedPreferences pref() {
        return activity.getSharedPreferences("camera", 0);
    }

    private static File folder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
    }

    /** Pictures in DCIM/BabaPhoto, oldest name first, as width x height. */
    private static List<String> photos() {
        List<String> sizes = new ArrayList<>();
        // list() gives null when the folder does not exist yet, which yields an empty list.
        String[] names = folder("BabaPhoto").list();
        if (names != null) {
            // Names carry a yyyyMMdd_HHmmss stamp, so alphabetical order is also the order in
            // which the photos were taken.
            Arrays.sort(names);
            for (String name : names) {
                Bitmap b = BitmapFactory.decodeFile(new File(folder("BabaPhoto"), name).getPath());
                sizes.add(b.getWidth() + "x" + b.getHeight());
            }
        }
        return sizes;
    }

    private int galleryWidth() {
        // Reads the width of the thumbnail bitmap that the activity set as the gallery button
        // background.
        return ((BitmapDrawable) view(R.id.gallery).getBackground()).getBitmap().getWidth();
    }

    /** A quick horizontal fling across the screen, by dx pixels, as real touch events; the mode is saved at once. */
    private void fling(float dx) {
        long t = SystemClock.uptimeMillis();
        // Starting at 300 for a left fling and at 20 for a right one keeps the end point on
        // screen: 300 - 250 = 50 and 20 + 250 = 270.
        float x = dx < 0 ? 300 : 20;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 202, 0));
        // The move covers 250 px in 20 ms, about 12,500 px per second, while y drifts only 4 px,
        // so it passes the 100 px and 100 px per second swipe limits as a horizontal fling.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 204, 0));
    }

    @Test
    public void startAsksEachPermissionInTurnThenOpensTheCamera() {
        activity = Start.launch().get();
        ShadowActivity shadow = shadowOf(activity);
        List<String> asked = new ArrayList<>();
        // The activity asks for one permission per request and only asks for the next after the
        // previous answer, so three rounds record the order.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            asked.add(request.requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // 0 is PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { 0 });
        }
        assertEquals(Arrays.asList(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), asked);

        // Swipes reach the app only 400 ms after the camera opened
        idle(300);
        fling(-250);
        // The app starts in mode 1, so this fling at 300 ms, before the 400 ms limit, changed
        // nothing. The next fling at 500 ms moves one step, from 1 to 2.
        assertEquals(1, pref().getInt("mode", -1));
        idle(200);
        fling(-250);
        assertEquals(2, pref().getInt("mode", -1));
    }

    @Test
    public void deniedPermissionShowsToastAndAsksAgain() {
        activity = Start.launch().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[] { -1 });

        assertEquals(activity.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object, not the one just answered, shows that CAMERA was asked for a
        // second time.
        assertTrue(again != first);
        assertArrayEquals(new String[] { CAMERA }, again.requestedPermissions);
    }

    @Test
    public void photoIsSavedRegisteredAndShownOnTheGalleryButton() {
        open();
        click(R.id.trigger);

        // With flash and HDR both off by default, the trigger takes a snapshot, so 320x240.
        assertEquals(Arrays.asList("320x240"), photos());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        // Decoded at a third of its size for the 64 px button (240 / 64), then squared
        assertEquals(80, galleryWidth());
        // The trigger is clickable again once the picture has been handled.
        assertTrue(view(R.id.trigger).isClickable());
    }

    /** Takes a picture with the trigger and gives the sizes saved, then clears the folder. */
    private List<String> shoot() {
        click(R.id.trigger);
        List<String> sizes = photos();
        // Emptying the folder leaves the next shoot() with only its own picture.
        for (File file : folder("BabaPhoto").listFiles()) {
            file.delete();
        }
        return sizes;
    }

    @Test
    public void fullPictureWhenHdrIsOnOrFlashIsOnOrAuto() {
        open();
        click(R.id.hdr);
        click(R.id.hdr_on);
        assertEquals(Arrays.asList("640x480"), shoot());
        click(R.id.hdr);
        // HDR is switched off first, so flash alone decides the size of the next two shots.
        click(R.id.hdr_off);
        click(R.id.flash);
        click(R.id.flash_auto);
        assertEquals(Arrays.asList("640x480"), shoot());
        click(R.id.flash);
        click(R.id.flash_off);
        assertEquals(Arrays.asList("320x240"), shoot());
    }

    @Test
    public void squareModeShowsASquarePreviewAndSavesACentredSquare() {
        open();
        click(R.id.square);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Square mode makes the preview as tall as the screen is wide.
        assertEquals(width, camera().getLayoutParams().height);

        click(R.id.trigger);
        // The 320x240 snapshot is cut down to its shorter side, 240.
        assertEquals(Arrays.asList("240x240"), photos());
    }

    @Test
    public void videoRecordsWithStopwatchAndComesBackWhenStopped() {
        open();
        click(R.id.video);
        // No idle here: the recording file is created during the click itself, so it can be
        // checked before any posted event runs.
        view(R.id.trigger).performClick();

        File[] videos = folder("BabaVideo").listFiles();
        assertEquals(1, videos.length);
        // Video names use the same timestamp pattern as photos, with a VID_ prefix and .mp4.
        assertTrue(videos[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(View.INVISIBLE, view(R.id.gallery).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.photo).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.flash).getVisibility());
        assertTrue(sameArt(R.id.trigger, R.drawable.trigger_record_stop));

        // The stopwatch re-posts itself with no delay: advance the clock, then run single tasks
        ShadowSystemClock.advanceBy(Duration.ofMillis(75230));
        // The 50-task cap stops the loop even if the text never changes.
        for (int i = 0; i < 50 && text(R.id.stopwatch).getText().toString().equals("00:00:00"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(text(R.id.stopwatch).getText().toString().startsWith("01:15:"));

        view(R.id.trigger).performClick();
        // Stopping posts the video event, and the gallery button comes back only when it is
        // handled.
        for (int i = 0; i < 50 && view(R.id.gallery).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.photo).getVisibility());
        assertEquals("00:00:00", text(R.id.stopwatch).getText().toString());
        assertTrue(sameArt(R.id.trigger, R.drawable.trigger_record));
        // The finished video is passed to the media scanner by its path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getPath()));
    }

    @Test
    public void videoThumbnailIsTheMiddleFrameOrNone() throws Exception {
        File dir = folder("BabaVideo");
        dir.mkdirs();
        File video = new File(dir, "VID_20260101_120000.mp4");
        video.createNewFile();
        // A 10000 ms duration puts the middle at 5000 ms, which is 5,000,000 microseconds, the
        // time the frame below is stored at.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 5000000L,
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        open();
        click(R.id.video);
        // The 40x30 middle frame is squared to its shorter side, so the thumbnail is 30 wide.
        assertEquals(30, galleryWidth());

        // A file whose duration can't be read leaves the button without a background
        new File(dir, "VID_20260101_130000.mp4").createNewFile();
        // The later modification time makes this file the newest, and it has no duration metadata.
        new File(dir, "VID_20260101_130000.mp4").setLastModified(video.lastModified() + 5000);
        // Switching to photo and back to video makes the thumbnail load again.
        click(R.id.photo);
        click(R.id.video);
        assertNull(view(R.id.gallery).getBackground());
    }

    @Test
    public void modeChangesByTapAndSwipe() {
        open();
        int choosen = activity.getColor(R.color.colorChoosen);
        click(R.id.video);
        // Mode 0 is video.
        assertEquals(0, pref().getInt("mode", -1));
        assertEquals(choosen, text(R.id.video).getCurrentTextColor());
        assertEquals(SessionType.VIDEO, camera().getSessionType());
        assertNotNull(view(R.id.stopwatch));
        assertTrue(sameArt(R.id.trigger, R.drawable.trigger_record));

        fling(-250);
        idle(1000);
        // A left fling from video moves one step, to mode 1, the photo mode.
        assertEquals(1, pref().getInt("mode", -1));
        assertEquals(choosen, text(R.id.photo).getCurrentTextColor());
        assertEquals(SessionType.PICTURE, camera().getSessionType());
        assertNotNull(view(R.id.hdr));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Screen position of the photo label's centre: the bar's offset plus the label's offset
        // within it plus half its width.
        int centre = (int) (view(R.id.modeBar).getX() + view(R.id.photo).getX()
                + view(R.id.photo).getWidth() / 2);
        // The chosen label sits in the middle of the screen, to within 1 px.
        assertEquals(width / 2, centre, 1);

        fling(250);
        assertEquals(0, pref().getInt("mode", -1));
    }

    @Test
    public void swipesAreIgnoredDuringCountdownAndRecording() {
        open();
        click(R.id.timer);
        click(R.id.timer_3);
        click(R.id.trigger);
        fling(-250);
        // The countdown is running, so the fling is ignored and the mode stays at 1.
        assertEquals(1, pref().getInt("mode", -1));

        // A second press cancels the countdown: no picture is taken
        click(R.id.trigger);
        // 4000 ms is longer than the 3 s countdown, so a picture would have been saved had the
        // countdown gone on.
        idle(4000);
        assertEquals(View.GONE, view(R.id.timer_preview).getVisibility());
        assertEquals(0, photos().size());

        click(R.id.video);
        view(R.id.trigger).performClick();
        fling(-250);
        // The recording is running, so the fling is ignored and the mode stays at 0.
        assertEquals(0, pref().getInt("mode", -1));

        // Tapping the video label, still shown, keeps the recording going
        view(R.id.video).performClick();
        // As with the stopwatch above, single tasks are run instead of idle while the recording
        // goes on.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The gallery button stays hidden, which shows that the recording was not stopped.
        assertEquals(View.INVISIBLE, view(R.id.gallery).getVisibility());
    }

    @Test
    public void switchCameraTogglesFacing() {
        open();
        click(R.id.switch_camera);
        // Facing is stored by its enum name and flips on each press.
        assertEquals("FRONT", pref().getString("facing", null));
        click(R.id.switch_camera);
        assertEquals("BACK", pref().getString("facing", null));
    }

    @Test
    public void flashBarSetsFlashAndFrontFlashLightsTheScreen() {
        open();
        click(R.id.flash);
        assertNotNull(view(R.id.flash_auto));
        click(R.id.flash_on);
        // Picking an option closes the flash bar, so the HDR button is shown again.
        assertNotNull(view(R.id.hdr));
        assertEquals("ON", pref().getString("flash", null));
        assertTrue(sameArt(R.id.flash, R.drawable.flash_on));

        click(R.id.switch_camera);
        view(R.id.trigger).performClick();
        // With the front camera and flash on, pressing the trigger lights the screen at once with
        // a 0.9 alpha overlay.
        assertEquals(0.9f, view(R.id.color).getAlpha(), 0.01f);
        idle(500);
        // Within 500 ms the overlay fades out again.
        assertEquals(0f, view(R.id.color).getAlpha(), 0.01f);
    }

    @Test
    public void hdrBarSetsHdr() {
        open();
        // This view is visible while HDR is off.
        assertEquals(View.VISIBLE, view(R.id.hdr_off_view).getVisibility());
        click(R.id.hdr);
        click(R.id.hdr_on);
        assertEquals("ON", pref().getString("hdr", null));
        assertEquals(View.GONE, view(R.id.hdr_off_view).getVisibility());
    }

    @Test
    public void selfTimerCountsDownThenTakesAPicture() {
        open();
        click(R.id.timer);
        click(R.id.timer_3);
        assertEquals("3s", text(R.id.timer_text).getText().toString());
        // The label shows the seconds with an s, and the preference stores the bare number.
        assertEquals(3, pref().getInt("timer", -1));

        view(R.id.trigger).performClick();
        assertEquals("3", text(R.id.timer_preview).getText().toString());
        // The top bar that holds the flash button is hidden during the countdown.
        assertEquals(View.INVISIBLE, ((View) view(R.id.flash).getParent()).getVisibility());
        idle(1100);
        // 1100 ms has passed, one step of the one-second countdown, so 3 has become 2.
        assertEquals("2", text(R.id.timer_preview).getText().toString());
        idle(3000);
        assertEquals(View.GONE, view(R.id.timer_preview).getVisibility());
        // The countdown ends at 3000 ms, well within the 4100 ms idled. A timed shot is a full
        // 640x480 picture even with flash and HDR off.
        assertEquals(Arrays.asList("640x480"), photos());
    }

    @Test
    public void filterShowsInfo() {
        open();
        click(R.id.filter);
        assertEquals(activity.getString(R.string.info_filter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryOpensTheNewestPicture() throws Exception {
        open();
        // Earlier starts are cleared so that the assert below only sees what the gallery click
        // starts; with no photo yet, it starts nothing.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.gallery);
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(R.id.trigger);
        click(R.id.gallery);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        // The folder holds just the one photo taken above.
        assertEquals(Uri.fromFile(folder("BabaPhoto").listFiles()[0]), intent.getData());

        // In video mode the newest video opens as a video
        folder("BabaVideo").mkdirs();
        new File(folder("BabaVideo"), "VID_20260101_120000.mp4").createNewFile();
        click(R.id.video);
        click(R.id.gallery);
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void volumeKeyTakesAPictureWithoutChangingVolume() {
        open();
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Key down is consumed but takes no picture yet.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(500);
        assertEquals(0, photos().size());
        // The picture is taken on key up, and it is a full 640x480 one.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(500);
        assertEquals(Arrays.asList("640x480"), photos());
        // Both key events were consumed, so the stream volume is unchanged.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsAreRestoredAtTheNextStart() {
        open();
        click(R.id.switch_camera);
        click(R.id.flash);
        click(R.id.flash_on);
        click(R.id.hdr);
        click(R.id.hdr_on);
        click(R.id.timer);
        click(R.id.timer_10);
        click(R.id.video);
        // A full teardown, so the next open() reads every setting back from the preferences.
        controller.pause().stop().destroy();

        open();
        assertEquals("FRONT", camera().getFacing().name());
        assertEquals("ON", camera().getFlash().name());
        assertEquals("ON", camera().getHdr().name());
        assertEquals(SessionType.VIDEO, camera().getSessionType());
        assertNotNull(view(R.id.stopwatch));
        assertTrue(sameArt(R.id.trigger, R.drawable.trigger_record));
        // Square is chosen while in video mode and must still show after the next launch.
        click(R.id.square);
        controller.pause().stop().destroy();

        open();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, camera().getLayoutParams().height);
        // The 10 s timer chosen two launches earlier is still shown.
        assertEquals("10s", text(R.id.timer_text).getText().toString());
    }

    @Test
    public void pauseStopsTheCameraAndResumeRestartsItAndRefreshesTheThumbnail() throws Exception {
        open();
        controller.pause();
        idle(500);
        // Pausing removes the trigger's click listener.
        assertFalse(view(R.id.trigger).hasOnClickListeners());

        folder("BabaPhoto").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder("BabaPhoto"), "a.jpg"));
        // A 50x20 JPEG is written while paused, to be picked up as the newest photo on resume.
        Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        controller.resume();
        idle(500);
        assertTrue(view(R.id.trigger).hasOnClickListeners());
        // The thumbnail is squared to the shorter side, 20.
        assertEquals(20, galleryWidth());

        // A newest file that can't be decoded leaves the button without a background
        FileOutputStream broken = new FileOutputStream(new File(folder("BabaPhoto"), "b.jpg"));
        // Three bytes are not a JPEG, so decoding this file fails.
        broken.write(new byte[] { 1, 2, 3 });
        broken.close();
        // A modification time 5 s ahead makes b.jpg the newest file.
        new File(folder("BabaPhoto"), "b.jpg").setLastModified(System.currentTimeMillis() + 5000);
        controller.pause().resume();
        // Asserted without idling, so the thumbnail is reloaded during resume itself.
        assertNull(view(R.id.gallery).getBackground());
    }
}
