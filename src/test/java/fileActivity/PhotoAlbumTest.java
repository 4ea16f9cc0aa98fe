/*
 * Tests PhotoAlbum under Robolectric on a single picture made in a JUnit temporary folder. Each
 * test opens a fresh, fully set-up activity through album() and drives its views directly: it
 * sends pinch and drag touch events to the zoom view and clicks the action buttons. It then checks
 * the image matrix, the activity result and the picture file on disk. The second test starts
 * FileActivity on the same folder first, so that after the delete a pause and resume of that
 * browser shows what its grid lists.
 */
package fileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.GridView;

import com.fenlatix.R;
import com.fentaNia.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private File picture;

    @Before
    public void setUp() throws Exception {
        // The folder comes from Host.setUp on the JUnit temporary root, so every test works in a
        // new tree that JUnit removes afterwards.
        folder = Host.setUp(tmp.getRoot());
        folder.mkdirs();
        picture = FileActivityTest.picture(folder, "a.jpg", 1000000000L);
    }

    private PhotoAlbum album() {
        // PhotoAlbum gets the picture's path under the "fileName" extra, and setup() runs the
        // activity through to resumed before the test touches it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbum.class);
        intent.putExtra("fileName", picture.getPath());
        return Robolectric.buildActivity(PhotoAlbum.class, intent).setup().get();
    }

    /**
     * Builds one event with a pointer for each x,y pair, where pointer i has id i. For example,
     * (100, 100, 150, 100) gives two pointers, at (100,100) and (150,100). An odd trailing value
     * is dropped because n is length / 2.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsZoomsMovesAndResetsThePicture() {
        PhotoAlbum album = album();
        ZoomImageView zoom = album.findViewById(R.id.zoom_image_view);
        // The shown bitmap is expected to be decoded at 400 pixels wide.
        assertEquals(400, zoom.getBitmap().getWidth());
        // This copy keeps the fitted values for the later comparisons while the view's matrix
        // changes.
        Matrix fit = new Matrix(zoom.getImageMatrix());

        zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger goes down as pointer index 1, which is shifted into the action. The
        // two fingers start 50 pixels apart (100 to 150).
        zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 200, 100));
        float[] v = new float[9];
        zoom.getImageMatrix().getValues(v);
        float[] f = new float[9];
        fit.getValues(f);
        assertEquals(3 * f[Matrix.MSCALE_X], v[Matrix.MSCALE_X], 0.01);
        zoom.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));

        // A one-finger drag from (100,100) to (130,90) should move the image 30 to the right of
        // where the pinch left it. Only x is checked.
        zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
        Matrix zoomed = new Matrix(zoom.getImageMatrix());
        // This reuses f, so from here on f holds the dragged values, not the fitted ones.
        zoom.getImageMatrix().getValues(f);
        assertEquals(v[Matrix.MTRANS_X] + 30, f[Matrix.MTRANS_X], 0.01);

        album.findViewById(R.id.refreshButton).performClick();
        // Checking that the matrix really changed is what gives meaning to the reset check that
        // follows.
        assertNotEquals(fit, zoomed);
        assertEquals(fit, zoom.getImageMatrix());
    }

    @Test
    public void saveShareCancelAndDeleteReturnToTheFileBrowser() {
        // The browser is started first, on the same folder with a trailing slash, so that it can
        // be refreshed after the delete.
        Intent browse = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class);
        browse.putExtra("StoragePath", folder.getPath() + "/");
        ActivityController<FileActivity> browser = Robolectric.buildActivity(FileActivity.class, browse).setup();

        long size = picture.length();
        PhotoAlbum album = album();
        album.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(album).getResultCode());
        assertTrue(album.isFinishing());
        assertNotEquals("written back", size, picture.length());

        album = album();
        album.findViewById(R.id.collectButton).performClick();
        // Sharing is expected to start a chooser carrying FLAG_ACTIVITY_NEW_TASK. It is read from
        // the application's shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Sharing does not finish this album, so cancel is clicked on the same instance and sets
        // RESULT_CANCELED.
        album.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());

        album = album();
        album.findViewById(R.id.delectButton).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(album).getResultCode());
        assertFalse(picture.exists());

        // Pausing and resuming makes the browser look at the folder again. With the only picture
        // deleted, its grid is expected to be empty.
        browser.pause().resume();
        assertEquals(0, ((GridView) browser.get().findViewById(R.id.listGridView)).getAdapter().getCount());
    }
}
