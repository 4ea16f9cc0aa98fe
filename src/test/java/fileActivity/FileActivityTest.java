/*
 * Tests FileActivity's album grid over the app folder that Host.setUp mounts. Pictures are real
 * JPEGs, and videos are real recordings made by CHD_Client from a CameraDevice. Each file gets a
 * set modification time to fix the order. open starts the activity with the folder path as the
 * StoragePath extra. The helpers read the grid adapter's items and fresh row views, click views
 * with the main looper idled, and tap grid positions.
 */
package fileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DorroMex.CHD_Client;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlatix.R;
import com.fentaNia.Host;
import com.fentaNia.VideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private ActivityController<FileActivity> controller;
    private FileActivity activity;

    @Before
    public void setUp() {
        folder = Host.setUp(tmp.getRoot());
        // Host.setUp only returns the folder's path, so the folder is created here for files
        // written before open.
        folder.mkdirs();
    }

    /** A small JPEG, written as the app's snapshots are. */
    static File picture(File folder, String name, long modified) throws IOException {
        File f = new File(folder, name);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        // The modification time decides the grid order, newest first.
        f.setLastModified(modified);
        return f;
    }

    /** A recording of a little over a second, made by the client from the device stand-in. */
    private File video(String name, long modified) throws Exception {
        CameraDevice device = new CameraDevice(0, "3.20");
        device.start();
        CHD_Client client = new CHD_Client();
        // The client is connected, given the folder, streamed and set recording in that order.
        // Host.run(1000) then lets about a second of frames arrive, which the grid later shows as
        // 00:01.
        client.connectDevice("127.0.0.1:" + device.port(), VideoActivity.PASSWD);
        client.setStoragePath(folder.getPath() + "/");
        client.openVideoStream();
        client.startRecord(name);
        Host.run(1000);
        client.stopRecord();
        client.disconnectDevice();
        device.stop();
        File f = new File(folder, name);
        f.setLastModified(modified);
        return f;
    }

    private void open() {
        open(folder.getPath() + "/");
    }

    private void open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class);
        // open() passes the folder with a trailing slash. The empty-folder test also passes a
        // missing subfolder and null.
        intent.putExtra("StoragePath", path);
        controller = Robolectric.buildActivity(FileActivity.class, intent).setup();
        activity = controller.get();
    }

    private GridView grid() {
        return activity.findViewById(R.id.listGridView);
    }

    private FileBean item(int i) {
        return (FileBean) grid().getAdapter().getItem(i);
    }

    private View row(int i) {
        // Each call builds a new row view with nothing to reuse, so it reflects the item's current
        // state.
        return grid().getAdapter().getView(i, null, grid());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int i) {
        // Position and id are both i, and no row view is passed.
        grid().performItemClick(null, i, i);
    }

    @Test
    public void listsPicturesAndVideosNewestFirstWithThumbnailsAndLength() throws Exception {
        picture(folder, "old.jpg", 1000000000L);
        picture(folder, "new.JPG", 2000000000L);
        picture(folder, "other.png", 4000000000L);
        new File(folder, "notes.txt").createNewFile();
        // Modification times put the video (3e9) before new.JPG (2e9) and old.jpg (1e9). other.png
        // is newest but, like notes.txt, is not listed, so only .jpg in either letter case and
        // .avi are counted.
        video("clip.avi", 3000000000L);
        open();

        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("clip.avi", item(0).getFileName());
        assertEquals("new.JPG", item(1).getFileName());
        assertEquals("old.jpg", item(2).getFileName());
        View video = row(0);
        // The recording of about a second shows as 00:01; picture rows hide the time.
        assertEquals("00:01", ((TextView) video.findViewById(R.id.RecordTimeTextView)).getText().toString());
        assertNotNull(video.findViewById(R.id.FileImage).getBackground());
        View picture = row(1);
        assertEquals(View.GONE, picture.findViewById(R.id.RecordTimeTextView).getVisibility());
        assertNotNull(picture.findViewById(R.id.FileImage).getBackground());

        click(R.id.backBtn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileSizesReadInBinaryUnits() {
        open();
        // Each unit divides by 1024 and shows two decimals, except that 0 gives 0B. Example: 1024
        // * 1536 = 1572864 bytes is 1.5 * 1024 * 1024, so 1.50MB.
        assertEquals("0B", activity.FormetFileSize(0));
        assertEquals("1023.00B", activity.FormetFileSize(1023));
        assertEquals("1.00KB", activity.FormetFileSize(1024));
        assertEquals("1.50MB", activity.FormetFileSize(1024 * 1536));
        assertEquals("2.00GB", activity.FormetFileSize(2L * 1024 * 1024 * 1024));
    }

    /** An empty folder, one that is gone, none at all (no storage when the live view started), and a refused one. */
    @Test
    public void anEmptyMissingUnnamedOrRefusedFolderShowsAnEmptyGridAndAsksForASelection() {
        // Each of these paths gives an empty grid: the folder with nothing in it, a subfolder that
        // does not exist, and null. With nothing checked, even after select all, both delete and
        // share ask for a selection.
        for (String path : new String[] {folder.getPath() + "/", folder.getPath() + "/gone/", null}) {
            open(path);
            assertEquals(0, grid().getCount());
            click(R.id.SelectTextView);
            click(R.id.AllSelectTextView);
            click(R.id.DeleteImageView);
            assertEquals("Please select the file...", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            click(R.id.ShareImageView);
            assertEquals("Please select the file...", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // Storage refused on this page: the grid stays empty and the buttons still work.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write storage denied on this page, entering selection, selecting all and leaving
        // again must not fail, and the grid stays empty.
        open();
        click(R.id.SelectTextView);
        click(R.id.AllSelectTextView);
        click(R.id.SelectTextView);
        assertEquals(0, grid().getCount());
    }

    @Test
    public void selectionModeTogglesTheBarTheChecksAndAll() throws Exception {
        picture(folder, "a.jpg", 1000000000L);
        picture(folder, "b.jpg", 2000000000L);
        open();
        View bar = activity.findViewById(R.id.functionLLayout);
        assertEquals(View.GONE, bar.getVisibility());
        click(R.id.SelectTextView);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // In selection mode the select button reads Cancel.
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.SelectTextView)).getText().toString());

        tap(1);
        assertTrue(item(1).getSelect());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.SelectImage).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.SelectImage).getVisibility());
        // Select-all clears when anything is checked and checks everything when nothing is.
        click(R.id.AllSelectTextView);
        assertFalse("something checked: All clears", item(1).getSelect());
        click(R.id.AllSelectTextView);
        assertTrue(item(0).getSelect() && item(1).getSelect());

        // Leaving selection mode hides the bar and unchecks every item.
        click(R.id.SelectTextView);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(item(0).getSelect() || item(1).getSelect());
    }

    @Test
    public void deleteRemovesTheCheckedFiles() throws Exception {
        File a = picture(folder, "a.jpg", 1000000000L);
        File b = picture(folder, "b.jpg", 2000000000L);
        open();
        click(R.id.SelectTextView);
        // Newest first puts b.jpg (2e9) at position 0, so tapping 0 deletes b and keeps a.
        tap(0);
        click(R.id.DeleteImageView);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void shareHandsOnOneCheckedFileThroughTheFileProvider() throws Exception {
        picture(folder, "a.jpg", 1000000000L);
        picture(folder, "b.jpg", 2000000000L);
        open();
        click(R.id.SelectTextView);
        tap(0);
        click(R.id.ShareImageView);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fenlatix.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A second check makes two selected files, which share refuses with a toast.
        tap(1);
        click(R.id.ShareImageView);
        assertEquals("Only single shares are supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveCopiesTheCheckedFileToTheSystemAlbum() throws Exception {
        picture(folder, "a.jpg", 1000000000L);
        open();
        // The save button is hidden outside selection mode. With one item checked, saving inserts
        // a row into the external images collection.
        assertEquals(View.GONE, activity.findViewById(R.id.ShaveImageView).getVisibility());
        click(R.id.SelectTextView);
        tap(0);
        click(R.id.ShaveImageView);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void tapOpensAPictureOrPlaysAVideo() throws Exception {
        File pic = picture(folder, "a.jpg", 1000000000L);
        video("clip.avi", 2000000000L);
        open();
        // The video (2e9) sorts before the picture (1e9), so position 1 is the picture, opened in
        // PhotoAlbum with its path. Position 0 plays the video through a view intent with a
        // file-provider URI.
        tap(1);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoAlbum.class.getName(), album.getComponent().getClassName());
        assertEquals(pic.getPath(), album.getStringExtra("fileName"));
        tap(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("com.fenlatix.fileprovider", play.getData().getAuthority());
    }
}
