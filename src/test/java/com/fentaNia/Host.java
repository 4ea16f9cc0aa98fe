package com.fentaNia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The host's part, for Launch and the tests: storage, permissions, sound, and time on the main looper. */
public final class Host {
    private Host() {
    }

    /** Mounts one storage volume at the folder, grants storage, lets the click sound play; returns the app's folder. */
    public static File setUp(File volume) {
        Application app = RuntimeEnvironment.getApplication();
        volume.mkdirs();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "storage", UserHandle.getUserHandleForUid(0), "mounted").build());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        return new File(volume, app.getString(com.fenlatix.R.string.app_name));
    }

    /** Lets real time pass for the background threads while the main looper runs what they post. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }
}
