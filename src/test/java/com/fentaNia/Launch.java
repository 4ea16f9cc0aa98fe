/*
 * Starts VideoActivity in an 800x480 dp landscape configuration and lets real time run so it can
 * scan and connect to the chd.scan address. It then draws the window into target/launch.png and
 * prints the format and resolution labels and whether the client connected.
 */
package com.fentaNia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.fenlatix.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its host would (named so that the test run skips it):
 * mvn -B test -Dtest=Launch -Dchd.scan=127.0.0.1:7070 [-Dlaunch.seconds=10]
 * with the device stand-in listening there. Writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Launch {
    @Test
    public void launch() throws Exception {
        Host.setUp(new File("target/launch-storage"));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // launch.seconds defaults to 8, giving about 8000 ms of sleeping and main-looper idling.
        Host.run(1000 * Long.getLong("launch.seconds", 8));

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the PNG covers the whole window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("format: " + ((TextView) activity.findViewById(R.id.formatTextView)).getText());
        System.out.println("resolution: " + ((TextView) activity.findViewById(R.id.resoluTextView)).getText());
        System.out.println("connected: " + App.getInstance().mClient.isConnect());
    }
}
