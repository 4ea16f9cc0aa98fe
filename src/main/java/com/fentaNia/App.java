/*
 * Application subclass that, on creation, stores itself as the process-wide singleton and builds
 * the client, configuration helper and directory helper that other code reaches through
 * getInstance(). The directory helper gets the first and second storage volume paths, read by
 * reflection on StorageManager's getVolumePaths; either path is null when its lookup fails.
 */
package com.fentaNia;

import DorroMex.CHD_Client;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.storage.StorageManager;
import android.util.Log;

import utils.ConfUtils;
import utils.DirUtils;

public class App extends Application {
    private static App  mInstance = null;

    public CHD_Client mClient;
    public ConfUtils  mConf;
    public DirUtils   mDir;

    public boolean mStartRun   = false;

    public static App getInstance(){
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance() returns null until this line runs.
        mInstance = this;

        mClient = new CHD_Client();

        mConf = new ConfUtils(this);

        mDir  = new DirUtils(getInSdCardPath(), getOutSdCardPath());

        // Set only after every field above has been built.
        mStartRun = true;
	}

    /**
     * 获取内置SD卡路径
     */
   @SuppressLint("NewApi")
    private String getInSdCardPath() {
        String path = null;

        try {
            StorageManager  sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            // Index 0 is the first listed volume; if none is listed, this throws and path stays
            // null.
            path = ((String[]) StorageManager.class.getMethod("getVolumePaths").invoke(sm))[0];
        } catch (Exception e) {
            Log.e("video", "getPrimaryStoragePath() failed", e);
        }

        return path;
    }

    /**
     * 获取外置SD卡路径
     */
   @SuppressLint("NewApi")
    private String getOutSdCardPath() {
        String path = null;

        try {
            StorageManager  sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            // With fewer than two volumes this throws, so the method returns null.
            path = ((String[]) StorageManager.class.getMethod("getVolumePaths").invoke(sm))[1];
        } catch (Exception e) {
            Log.e("video", "getSecondaryStoragePath() failed", e);
        }

        return path;
    }
}
