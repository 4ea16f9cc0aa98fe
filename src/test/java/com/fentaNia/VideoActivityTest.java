/*
 * Drives VideoActivity under Robolectric, optionally against a CameraDevice on a local port whose
 * address goes into the scan property before the activity starts. Each test calls start first,
 * then acts through view clicks, touch and key events. It checks the views, the shared App client,
 * files in the app folder, and the device's own settings, which Host.ask reads back over separate
 * connections. Frames and replies come from background threads and reach the views only when the
 * main looper runs, so the tests wait with Host.waitFor or Host.run.
 */
package com.fentaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import DorroMex.CHD_Client;
import DorroMex.CHD_LocalScan;
import DorroMex.StreamView;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlatix.R;

import fileActivity.FileActivity;

import java.io.File;
import java.net.ServerSocket;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VideoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null when a test starts without a device; tearDown then stops nothing.
     */
    private CameraDevice device;
    private File folder;
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    /** Starts the app; with a device version, also the device, and waits for the live view. */
    private void start(String version) throws Exception {
        // The device is built with port 0, and its actual port() is then written as the scan
        // address, so the activity connects to it.
        if (version != null) {
            device = new CameraDevice(0, version);
            device.start();
            System.setProperty(CHD_LocalScan.SCAN_PROPERTY, "127.0.0.1:" + device.port());
        }
        folder = Host.setUp(tmp.getRoot());
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        if (version != null) {
            // Ready means connected, the live view shown, and a non-zero left-edge brightness, so
            // at least one frame has been drawn.
            Host.waitFor(() -> client().isConnect() && stream().getVisibility() == View.VISIBLE && brightness()[0] > 0);
        }
    }

    /**
     * Disconnects the client in every case, including tests without a device. Clearing the scan
     * property stops a later test from scanning this test's port.
     */
    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
        client().disconnectDevice();
        System.clearProperty(CHD_LocalScan.SCAN_PROPERTY);
    }

    private CHD_Client client() {
        return App.getInstance().mClient;
    }

    private StreamView stream() {
        // The live view is taken as the first child of VideoLayout.
        return (StreamView) ((ViewGroup) activity.findViewById(R.id.VideoLayout)).getChildAt(0);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling runs what the click posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brightness of the live view's picture near its left and right edges (0 while nothing is drawn). */
    private int[] brightness() {
        StreamView v = stream();
        if (v.getWidth() == 0) {
            return new int[2];
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int y = v.getHeight() / 2, left = b.getPixel(v.getWidth() / 2 - v.getHeight() * 6 / 10, y);
        int right = b.getPixel(v.getWidth() / 2 + v.getHeight() * 6 / 10, y);
        return new int[] {(left & 0xff) + (left >> 8 & 0xff) + (left >> 16 & 0xff), (right & 0xff) + (right >> 8 & 0xff) + (right >> 16 & 0xff)};
    }

    private File[] saved(String suffix) {
        // Searches only the app folder's top level, by name suffix.
        return folder.listFiles((dir, name) -> name.endsWith(suffix));
    }

    @Test
    public void startsLandscapeAndFullScreenWithEveryView() throws Exception {
        start(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        App app = App.getInstance();
        // Startup must already have created the configuration, directory and client objects on
        // App.
        assertTrue(app.mStartRun && app.mConf != null && app.mDir != null && app.mClient != null);
        for (int id : new int[] {R.id.VideoLayout, R.id.introducelayout, R.id.versionNum, R.id.companyname,
                R.id.refreshTextView, R.id.flipTextView, R.id.introduceTextView, R.id.snapTextView, R.id.recordTextView,
                R.id.fileTextView, R.id.RecordTimeTextView, R.id.settingslayout, R.id.settinggroup, R.id.fullscreen,
                R.id.bestfit, R.id.formatTextView, R.id.resoluTextView}) {
            assertNotNull(view(id));
        }
    }

    @Test
    public void scanConnectsAndShowsTheDevicePicture() throws Exception {
        start("3.20");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        int[] b = brightness();
        assertTrue("the picture is dark on the left, bright on the right", b[0] < b[1]);
    }

    @Test
    public void anAbsentDeviceIsTriedAgain() throws Exception {
        // Opening and closing a ServerSocket on port 0 yields a port with no listener, so the
        // first scans fail.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty(CHD_LocalScan.SCAN_PROPERTY, "127.0.0.1:" + port);
        start(null);
        Host.run(1500);
        assertFalse(client().isConnect());
        assertEquals(View.GONE, stream().getVisibility());

        device = new CameraDevice(port, "3.20");
        device.start();
        // Advancing the looper by LOCALSCANDEVICE_TIME lets the next scheduled scan run, and this
        // time it finds the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoActivity.LOCALSCANDEVICE_TIME));
        Host.waitFor(() -> client().isConnect() && stream().getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsPanelShowsTheDeviceFormatAndResolution() throws Exception {
        start("3.20");
        // Opening the introduction first shows that the settings button also hides it.
        click(R.id.introduceTextView);
        click(R.id.refreshTextView);
        assertEquals(View.VISIBLE, view(R.id.settingslayout).getVisibility());
        assertEquals(View.GONE, view(R.id.introducelayout).getVisibility());
        assertEquals("MJPEG", text(R.id.formatTextView));
        assertEquals("640x480", text(R.id.resoluTextView));
        // The frame rate is read from the device itself and is expected to be 15 when no format or
        // size was picked.
        assertEquals("OK 15", Host.ask(device.port(), "GET fps"));
        click(R.id.refreshTextView);
        assertEquals(View.GONE, view(R.id.settingslayout).getVisibility());
    }

    @Test
    public void h264FirmwareShowsAndOffersOnlyH264() throws Exception {
        start("4.94");
        assertEquals("H264", text(R.id.formatTextView));
        click(R.id.formatTextView);
        // Firmware 4.94 offers a one-item format list, against three items on 3.20 in formatPick
        // below.
        assertEquals("[H264]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void showModeIsStoredAndShownAgainOnTheNextStart() throws Exception {
        start(null);
        click(R.id.fullscreen);
        // 8 is full screen and 4 is best fit. The radio click both stores the mode and applies it
        // to the live view.
        assertEquals(8, App.getInstance().mConf.getVideoShowMode());
        assertEquals(8, stream().getShowMode());
        click(R.id.bestfit);
        assertEquals(4, stream().getShowMode());
        click(R.id.fullscreen);

        // Destroying and rebuilding the activity shows that the stored mode is reapplied to both
        // the radio button and the view.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        assertTrue(((RadioButton) view(R.id.fullscreen)).isChecked());
        assertEquals(8, stream().getShowMode());
    }

    private void touchDown(long time) {
        // Down time and event time are both the given time, so the gap between calls is the
        // interval the activity measures between touches.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doubleTouchSwapsTheShowModeWithoutStoringIt() throws Exception {
        start(null);
        touchDown(10000);
        // A gap one millisecond past DOUBLE_TIME must not count as a pair. The later 200 ms pairs
        // must count, and the roughly ten-second gaps between pairs must not.
        touchDown(10000 + VideoActivity.DOUBLE_TIME + 1);
        assertEquals("touches too far apart", 4, stream().getShowMode());
        touchDown(20000);
        touchDown(20200);
        assertEquals(8, stream().getShowMode());
        // The swap changes only the view; the stored mode stays at the default 4.
        assertEquals(4, App.getInstance().mConf.getVideoShowMode());
        touchDown(30000);
        touchDown(30200);
        assertEquals(4, stream().getShowMode());
    }

    /** Opens the label's option dialog, checks what it offers, and picks one. */
    private void pick(int label, String offered, int index) {
        // getItems gives the dialog's entries in order, and clickOnItem picks one by index, as a
        // user tap would.
        click(label);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offered, Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(index);
    }

    @Test
    public void formatPickSetsTheDeviceFormatAndYuyvTwentyFps() throws Exception {
        start("3.20");
        pick(R.id.formatTextView, "[YUYV, JPEG, H264]", 0);
        assertEquals("YUYV", text(R.id.formatTextView));
        // Picking YUYV is expected to set the device format to 1 and its rate to 20 fps.
        assertEquals("OK 1", Host.ask(device.port(), "GET format"));
        assertEquals("OK 20", Host.ask(device.port(), "GET fps"));
    }

    @Test
    public void resolutionPickSetsTheDeviceSizeAndWideTwentyFps() throws Exception {
        start("3.20");
        pick(R.id.resoluTextView, "[640x480, 1280x720, 1920x1080]", 1);
        assertEquals("1280x720", text(R.id.resoluTextView));
        // Index 1 is 1280x720; the device's width reads back 1280 and its rate 20.
        assertEquals("OK 1280", Host.ask(device.port(), "GET width"));
        assertEquals("OK 20", Host.ask(device.port(), "GET fps"));
    }

    @Test
    public void mirrorFlipsThePictureAndBack() throws Exception {
        start("3.20");
        click(R.id.flipTextView);
        // The unflipped picture is darker on the left, so flipping must reverse the two samples.
        // waitFor allows for frames still in flight.
        Host.waitFor(() -> brightness()[0] > brightness()[1]);
        click(R.id.flipTextView);
        Host.waitFor(() -> brightness()[0] < brightness()[1]);
    }

    @Test
    public void introductionShowsTheVersionAndHidesSettings() throws Exception {
        start(null);
        click(R.id.refreshTextView);
        click(R.id.introduceTextView);
        assertEquals(View.VISIBLE, view(R.id.introducelayout).getVisibility());
        assertEquals(View.GONE, view(R.id.settingslayout).getVisibility());
        // The version label must match exactly, including the surrounding spaces.
        assertEquals("Version  1.0  ", text(R.id.versionNum));
        click(R.id.introduceTextView);
        assertEquals(View.GONE, view(R.id.introducelayout).getVisibility());
    }

    @Test
    public void snapshotSavesThePictureAndClicks() throws Exception {
        AtomicInteger clicks = new AtomicInteger();
        // The create listener counts MediaPlayer instances, used here as the number of click
        // sounds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clicks.incrementAndGet());
        start("3.20");
        // The app folder is named from the app_name string, under the mounted volume.
        assertTrue(folder.getPath().endsWith("/Fenlatix"));
        click(R.id.snapTextView);
        Host.waitFor(() -> saved(".jpg").length == 1 && clicks.get() == 1);
        assertEquals("take a picture ", ShadowToast.getTextOfLatestToast());
        // Parameter 32 from the device is expected to take a second picture with its own click.
        device.sendParam(32);
        Host.waitFor(() -> saved(".jpg").length == 2 && clicks.get() == 2);
    }

    @Test
    public void snapshotWithoutStoragePermissionAsksForIt() throws Exception {
        start(null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.snapTextView);
        // With write storage denied, the snapshot asks for the permission instead, and no file
        // appears even after 300 ms.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.run(300);
        assertEquals(0, saved(".jpg").length);
    }

    @Test
    public void recordingWritesAVideoAndShowsTheTime() throws Exception {
        start("3.20");
        click(R.id.recordTextView);
        assertEquals(View.VISIBLE, view(R.id.RecordTimeTextView).getVisibility());
        // The pattern accepts mm:01 to mm:09, so at least one second of recording has been
        // counted.
        Host.waitFor(() -> text(R.id.RecordTimeTextView).matches("\\d\\d:0[1-9]"));
        click(R.id.recordTextView);
        Host.waitFor(() -> view(R.id.RecordTimeTextView).getVisibility() == View.GONE);
        assertEquals(1, saved(".avi").length);
        // A length over 1000 bytes shows the file is more than empty.
        assertTrue(saved(".avi")[0].length() > 1000);

        // Each parameter 33 from the device is expected to toggle recording; the second one
        // produces another .avi.
        device.sendParam(33);
        Host.waitFor(() -> client().isRecord());
        device.sendParam(33);
        Host.waitFor(() -> !client().isRecord() && saved(".avi").length == 2);
    }

    @Test
    public void aLostDeviceHidesTheLiveViewAndTheTime() throws Exception {
        start("3.20");
        click(R.id.recordTextView);
        // Stopping the device mid-recording must hide both the live view and the timer and leave
        // the client disconnected.
        device.stop();
        Host.waitFor(() -> stream().getVisibility() == View.GONE);
        assertFalse(client().isConnect());
        assertEquals(View.GONE, view(R.id.RecordTimeTextView).getVisibility());
    }

    @Test
    public void backgroundDisconnectsAndTheFilePageKeepsTheLink() throws Exception {
        start("3.20");
        // Going to the background disconnects, and coming back reconnects.
        controller.pause().stop();
        assertFalse(client().isConnect());
        controller.restart().resume();
        Host.waitFor(() -> client().isConnect());

        click(R.id.fileTextView);
        Intent filePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), filePage.getComponent().getClassName());
        // While the file page is open the link stays up, and the page's result reopens the video
        // stream.
        controller.pause().stop();
        assertTrue(client().isConnect());
        controller.restart().resume();
        shadowOf(activity).receiveResult(filePage, 0, null);
        assertTrue(client().isOpenVideoStream());
    }

    @Test
    public void backTwiceWithinTwoSecondsDisconnectsAndExits() throws Exception {
        start("3.20");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("press exit again...", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("the first press has expired", "press exit again...", ShadowToast.getTextOfLatestToast());

        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into an exception carrying the status. checkPermission is
        // emptied so every other check still passes, including restoring the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // By the time it exits, the activity has disconnected and is finishing.
        assertFalse(client().isConnect());
        assertTrue(activity.isFinishing());
    }
}
