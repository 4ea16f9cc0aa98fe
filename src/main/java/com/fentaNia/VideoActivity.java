/*
 * Runs a full-screen, landscape live-video screen for a device on the local network, reached
 * through a client object shared via the App singleton. A repeating handler task scans the network
 * every LOCALSCANDEVICE_TIME ms. When nothing is connected, a worker thread connects to the first
 * device found and opens its stream, and frames from the client callback are painted into a
 * StreamView added at runtime. Tool views toggle the settings and info panels, mirror the image,
 * take snapshots and recordings, and choose format or resolution; the device's settings are read
 * back into labels after each change. onStop cancels the scan and disconnects unless the file
 * browser is being opened, onStart restarts the scan, and a second Back press within two seconds
 * ends the process.
 */
package com.fentaNia;

import DorroMex.Apis.st_DateInfo;
import DorroMex.CHD_Client;
import DorroMex.CHD_LocalScan;
import DorroMex.ClientCallBack;
import DorroMex.StreamView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatix.R;

import customDialog.OptionDialog;

import fileActivity.FileActivity;

import java.io.File;
import java.text.DecimalFormat;

import utils.DialogUtil;

public class VideoActivity extends Activity {

    /**
     * Event time of an unpaired touch-down; -1 means no tap is waiting to be paired.
     */
    protected long lastDown = -1L;

    /**
     * Largest gap in ms between two touch-downs that still counts as a double touch; it is
     * compared with MotionEvent event times, which are in ms.
     */
    public static final long DOUBLE_TIME = 500;


    /**
     * Password passed to connectDevice on every connection attempt.
     */
    public static final String  PASSWD = "chird";
    /**
     * Message codes for mHandler; SIGNAL_DOUBLE_TOUCH is the only one this class sends or handles.
     */
    public static final int     SIGNAL_LOCALSCAN            = 0;
    public static final int     SIGNAL_DEVICE_NOT_CONNECT   = 1;
    public static final int     SIGNAL_AUDIO_OPEN_FAIL      = 2;
    public static final int     SIGNAL_MOVE_LEFT            = 3;
    public static final int     SIGNAL_MOVE_RIGHT           = 4;
    public static final int     SIGNAL_MOVE_DOWN            = 5;
    public static final int     SIGNAL_MOVE_UP              = 6;
    public static final int     SIGNAL_DOUBLE_TOUCH         = 7;

    /**
     * Delay in ms between rounds of mScanTimeRunnable.
     */
    public static final int LOCALSCANDEVICE_TIME = 5000;

    /**
     * Taken from the App singleton, so its connection state is shared with other screens.
     */
    private CHD_Client              mClient;
    private CHD_LocalScan           mDevScan;
    private Handler                 mScanTimeHandler;
    private Runnable                mScanTimeRunnable;
    private Handler                 mHandler;
    private Handler                 mTimeHandler;
    private Runnable                mTimeRunnable;
    private Handler                 thumbnailHandler;
    private Runnable                thumbnailRunnable;


    private FrameLayout             mVideoLayout;
    private TextView                versionNum;
    private TextView                companyname;
    private TextView                refreshTextView;
    private TextView                introduceTextView;
    private LinearLayout            introduceLayout;
    private LinearLayout            settinglayout;
    private RadioGroup              settingGroup;
    private RadioButton             fullscreenBtn;
    private RadioButton             bestfitBtn;
    private TextView                flipTextView;
    private ImageView               ThumbnailImageView;
    private TextView                snapTextView;
    private TextView                recordTextView;
    private TextView                fileTextView;
    private TextView                RecordTimeTextView;
    private TextView                formatTextView;
    private TextView                resoluTextView;

    private OptionDialog            mFormatDialog;
    private OptionDialog            mResoluDialog;

    /**
     * Show-mode state is kept in the StreamView and config; the flags below coordinate lifecycle,
     * scanning and exit.
     */
    private boolean                 isMirrorImage = false;
    /**
     * Cleared on the first onStop, so onStart reposts the scan only on restarts; the very first
     * round is posted from onCreate.
     */
    private boolean                 isFirstRun = true;
    /**
     * Set just before the file browser opens, so onStop keeps the connection; onStart clears it on
     * return.
     */
    private boolean                 isGotoOtherPage = false;
    /**
     * Static, so it is shared by all instances; BackHandler clears it two seconds after the first
     * Back press.
     */
    private static boolean          isExit =false;
    private Handler                 BackHandler;
    private Dialog LoadingDialog = null;
    private Dialog dlg_loading = null;


    private StreamView  mStreamView;
    private int         mTimeNum = 0;
    private String      mAddress = null;
    /**
     * 0 or 1, flipped by flipTextView and passed to setVideoBitmapHorMirror.
     */
    private int         isMirror = 0;
    /**
     * Stops a second connect thread from starting while one is running; it is set and cleared on
     * the UI thread.
     */
    private Boolean     inConnecting = false;
    /**
     * While true, incoming frames are dropped; it is cleared on a successful connect and in
     * onActivityResult.
     */
    private Boolean     freezeFlag = false;

    /**
     * Null when the storage permission is missing or no volume is found.
     */
    private String mStoragePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, so this order matters.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_videopage);

        mClient = App.getInstance().mClient;
        mDevScan = new CHD_LocalScan();

        LoadingDialog = new AlertDialog.Builder(VideoActivity.this).create();
        LoadingDialog.setCanceledOnTouchOutside(false);

        // Its delayed message closes the window for a second Back press by resetting isExit.
        BackHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                isExit=false;
            }
        };

        // This must run first, because every setup step below uses the views it finds. UpdataToUi
        // then syncs the radio buttons with the stored show mode.
        GetViewId();

        MessageListener();

        ButtonOnClickListener();

        clientCallbackListener();

        LocalScanListener();

        UpdataToUi();
    }

    private void GetViewId () {

        mVideoLayout = findViewById(R.id.VideoLayout);

        // Built in code, and hidden until a connection succeeds.
        mStreamView = new StreamView(this, null);

        mVideoLayout.addView(mStreamView);

        mStreamView.setVisibility(View.GONE);

        // Restores the show mode saved by the settings radio group.
        mStreamView.setShowMode(App.getInstance().mConf.getVideoShowMode());

        introduceLayout = findViewById(R.id.introducelayout);
        versionNum = findViewById(R.id.versionNum);
        companyname = findViewById(R.id.companyname);
        introduceLayout.setVisibility(View.GONE);
        // getAppInfo returns null if the package lookup fails.
        versionNum.setText(getAppInfo());

        refreshTextView = findViewById(R.id.refreshTextView);
        flipTextView = findViewById(R.id.flipTextView);
        introduceTextView = findViewById(R.id.introduceTextView);
        snapTextView = findViewById(R.id.snapTextView);
        recordTextView = findViewById(R.id.recordTextView);
        fileTextView = findViewById(R.id.fileTextView);
        RecordTimeTextView = findViewById(R.id.RecordTimeTextView);
        RecordTimeTextView.setVisibility(View.GONE);

        settinglayout = findViewById(R.id.settingslayout);
        settinglayout.setVisibility(View.GONE);

        settingGroup = findViewById(R.id.settinggroup);
        fullscreenBtn = findViewById(R.id.fullscreen);
        bestfitBtn = findViewById(R.id.bestfit);
        formatTextView = findViewById(R.id.formatTextView);
        resoluTextView = findViewById(R.id.resoluTextView);
    }


    /**
     * Reads the connected device's format and resolution into the two labels. It does nothing when
     * disconnected.
     */
    private void getVideoParameToInterface () {
        if(mClient.isConnect()) {
            int fmt = mClient.Video_getFormat();
            double ver = mClient.getDeviceDigitalVersions();
            // Firmware from 4.94 up to 6.0 always streams H264
            if((ver - 4.94 >= 0) && (ver - 6.00 < 0)) {
                fmt = CHD_Client.VIDEO_FORMAT_H264;
            }

            // YUYV also drops the frame rate to 20. An unknown format leaves the label unchanged.
            switch (fmt) {
                case CHD_Client.VIDEO_FORMAT_YUYV:{
                    formatTextView.setText("YUYV");
                    mClient.Video_setFps(20);
                    break;
                }
                case CHD_Client.VIDEO_FORMAT_MJPEG:
                    formatTextView.setText("MJPEG");
                    break;
                case CHD_Client.VIDEO_FORMAT_H264:
                    formatTextView.setText("H264");
                    break;
                default:
                    break;
            }

            int width = mClient.Video_getResoluWidth();
            int height = mClient.Video_getResoluHeight();
            // The label is kept as is unless both sides are positive; for example, 1920 and 1080
            // show "1920x1080".
            if((width > 0) && (height > 0)) {
                resoluTextView.setText(String.valueOf(width) + "x" + String.valueOf(height));
            }

            // Any width of 1280 or more caps the rate at 20 fps, whatever the format; for example,
            // 1280x720.
            if(width >= 1280) {
                mClient.Video_setFps(20);
            }
        }
    }

    /**
     * Connects like DeviceListenerAndConnectProcess but also applies the mirror flag and leaves
     * inConnecting alone. It returns 0 at once, and the outcome reaches the UI thread later.
     */
    private int LocalConnect() {

        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (!mClient.isConnect()) {
                        if (mDevScan.getLocalScanNum() > 0) {
                            mAddress = mDevScan.getLocalDevIpAddress(0);
                            mClient.connectDevice(mAddress, PASSWD);
                            mClient.setVideoBitmapHorMirror(isMirror);
                            mClient.openVideoStream();
                        }
                    }

                    // Posted back to the UI thread because views may only be changed on the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mClient.isConnect()) {
                                mStreamView.setVisibility(View.VISIBLE);
                                getVideoParameToInterface();

                            } else {
                                mStreamView.setVisibility(View.GONE);
                            }
                            hideLoading();
                        }
                    });
                }
            }
        }).start();

        return 0;
    }

    /**
     * Wraps the signal and arguments in a Message for mHandler. mHandler was created in onCreate,
     * so the message is handled on the main thread.
     */
    private void SendMessage (int Signal, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = Signal;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }

    public void MessageListener () {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Switches between modes 8 and 4; any other mode stays. The change is not
                    // saved to config, so the radio buttons keep their old state.
                    case SIGNAL_DOUBLE_TOUCH:
                        if (mStreamView.getShowMode() == 8) {
                            mStreamView.setShowMode(4);
                        } else if (mStreamView.getShowMode() == 4) {
                            mStreamView.setShowMode(8);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Runs on each scan round. When connected, it reopens a closed stream. When disconnected, it
     * starts at most one background attempt at a time. It always returns 0.
     */
    private int DeviceListenerAndConnectProcess () {

        if(mClient.isConnect()) {
            if (!mClient.isOpenVideoStream) {
                mClient.openVideoStream();
            }
        } else {
            if(inConnecting == false) {
                showLoading();
                inConnecting = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            //LocalScan
                            if (mDevScan.getLocalScanNum() > 0) {
                                mAddress = mDevScan.getLocalDevIpAddress(0);
                                mClient.connectDevice(mAddress, PASSWD);
                                mClient.openVideoStream();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClient.isConnect()) {
                                        // Unfreezes the frame display once a connection exists.
                                        freezeFlag = false;
                                        mStreamView.setVisibility(View.VISIBLE);
                                    } else {
                                        mStreamView.setVisibility(View.GONE);
                                    }

                                    // Cleared after success or failure alike, so the next scan
                                    // round can try again.
                                    inConnecting = false;
                                    getVideoParameToInterface();
                                    hideLoading();

                                }
                            });
                        }
                    }
                }).start();
            }

        }

        return 0;
    }

    private void LocalScanListener(){

        mScanTimeHandler = new Handler();
        mScanTimeRunnable = new Runnable() {
            public void run() {
                DeviceListenerAndConnectProcess();
                // Reposts itself, so it repeats every 5000 ms until onStop removes it.
                mScanTimeHandler.postDelayed(this, LOCALSCANDEVICE_TIME);

            }
        };
        // The first round runs 10 ms after onCreate.
        mScanTimeHandler.postDelayed(mScanTimeRunnable,10);


    }


    /**
     * Without permission, checkFileOperationPermission has already asked for it, and this snap is
     * dropped; the user must tap again. Otherwise the snapshot and shutter sound run off the UI
     * thread.
     */
    private void SnapProcess () {
        if(!checkFileOperationPermission()) {

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mClient.snapShot(null);
                    playSnapMusic();
                }
            }).start();
        }
    }

    /**
     * Toggles recording while connected and does nothing otherwise. The timer label shown here is
     * hidden again by recordStopBitmapCallBack or disconnectCallBack.
     */
    private void RecordProcess () {
        if(!checkFileOperationPermission()) {

        } else {
            if (mClient.isConnect()) {
                if (!mClient.isRecord()) {
                    mClient.startRecord(null);
                    RecordTimeTextView.setVisibility(View.VISIBLE);
                } else {
                    mClient.stopRecord();
                }
            }
        }
    }



    private void ButtonOnClickListener(){


        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings and info panels are mutually exclusive; opening the settings hides
                // the info panel and refreshes the device parameters.
                if(settinglayout.getVisibility() == View.GONE) {
                    settinglayout.setVisibility(View.VISIBLE);
                    introduceLayout.setVisibility(View.GONE);
                    getVideoParameToInterface();
                } else {
                    settinglayout.setVisibility(View.GONE);
                }
            }
        });

        settingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Fullscreen stores mode 8 and bestfit stores mode 4 in config; the view then
                // reads the mode back from config.
                if (fullscreenBtn.getId() == checkedId) {
                    App.getInstance().mConf.setVideoShowMode(8);
                    mStreamView.setShowMode(App.getInstance().mConf.getVideoShowMode());
                }

                if (bestfitBtn.getId() == checkedId) {
                    App.getInstance().mConf.setVideoShowMode(4);
                    mStreamView.setShowMode(App.getInstance().mConf.getVideoShowMode());
                }

                UpdataToUi();
            }
        });


        flipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips 0 to 1 or 1 to 0 and sends the new value to the client.
                isMirror = (isMirror == 0) ? 1 : 0;
                mClient.setVideoBitmapHorMirror(isMirror);
            }
        });


        // Maps the picked option text to a format constant; "JPEG" selects MJPEG. Any other text
        // changes nothing, but the labels are still refreshed.
        mFormatDialog = new OptionDialog(getBaseContext(), new OptionDialog.CallBack() {
            @Override
            public void OnClick(int Cnt, String str) {
                if(str.equals("YUYV")) {
                    mClient.Video_setFormat(CHD_Client.VIDEO_FORMAT_YUYV);
                } else if(str.equals("JPEG")) {
                    mClient.Video_setFormat(CHD_Client.VIDEO_FORMAT_MJPEG);
                } else if (str.equals("H264")) {
                    mClient.Video_setFormat(CHD_Client.VIDEO_FORMAT_H264);
                }

                getVideoParameToInterface();
            }

            @Override
            public void canceOnClick() {

            }
        });
        formatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClient.isConnect()) {
                    String Content = "";
                    double ver = mClient.getDeviceDigitalVersions();
                    // Uses the same version window as getVideoParameToInterface, so only H264 is
                    // offered, as "H264,".
                    if((ver - 4.94 >= 0) && (ver - 6.00 < 0)) {
                        Content += "H264" + ",";
                    } else {
                        // Builds a comma-separated list, with a trailing comma, from the formats
                        // the device reports.
                        for (int i = 0; i < mClient.Video_getAbiFormatNum(); i++) {
                            Content += mClient.Video_getAbiFormat(i) + ",";
                        }
                    }

                    mFormatDialog.createDialog(VideoActivity.this, "FORMAT", Content);
                }
            }
        });


        mResoluDialog = new OptionDialog(getBaseContext(), new OptionDialog.CallBack() {
            @Override
            public void OnClick(int Cnt, String str) {

                // Expects "WxH" text; for example, "640x480" gives width 640 and height 480. Text
                // without an 'x' and two integers throws here.
                String[] resolu = str.split("x");
                int width = Integer.parseInt(resolu[0]);
                int height = Integer.parseInt(resolu[1]);

                // The result code is only logged; the labels below show what the device actually
                // reports.
                int rn = mClient.Video_setResolu(width, height);

                Log.v("test", ("set w:" + width + " x "+ height + " rn = " + rn));
                getVideoParameToInterface();

            }

            @Override
            public void canceOnClick() {

            }
        });
        resoluTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClient.isConnect()) {
                    String Content = "";
                    // Lists the device's reported resolutions as comma-separated text for the
                    // dialog.
                    for(int i = 0; i < mClient.Video_getAbiResoluNum(); i ++) {
                        Content += (mClient.Video_getAbiResolu(i) + ",");
                    }

                    mResoluDialog.createDialog(VideoActivity.this, "RESOLU", Content);
                }
            }
        });


        introduceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(introduceLayout.getVisibility() == View.VISIBLE) {
                    introduceLayout.setVisibility(View.GONE);
                }else {
                    introduceLayout.setVisibility(View.VISIBLE);
                    settinglayout.setVisibility(View.GONE);
                }
            }
        });

        fileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GotoFileActivity();

            }
        });

        recordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordProcess();
            }
        });

        snapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnapProcess();
            }
        });
    }

    /**
     * Called from the checked-change listener, the matching button is already checked, so
     * setChecked changes nothing and the calls stop.
     */
    private void UpdataToUi () {
        if(mStreamView.getShowMode() == 4) {
            bestfitBtn.setChecked(true);
        }else if(mStreamView.getShowMode() == 8) {
            fullscreenBtn.setChecked(true);
        }
    }

    private void clientCallbackListener() {
        mClient.setClientCallBack(new ClientCallBack() {
            @Override
            public void videoStreamDataCallBack(int format, int width, int height, int datalen, byte[] data) {

            }

            @Override
            public void videoStreamBitmapCallBack(Bitmap bitmap) {
                // Frames that arrive while frozen are discarded, not queued.
                if(!freezeFlag) {
                    mStreamView.showBitmap(bitmap);
                }
            }

            @Override
            public void recordTimeCountCallBack(String times) {

                // The client supplies the elapsed-time text already formatted.
                RecordTimeTextView.setText(times);
            }

            @Override
            public void serialDataCallBack(int datalen, byte[] data) {

            }

            @Override
            public void disConnectCallBack() {

                mStreamView.setVisibility(View.GONE);
                RecordTimeTextView.setVisibility(View.GONE);

            }

            @Override
            public void audioDataCallBack(int datalen, byte[] data) {

            }

            @Override
            public void paramChangeCallBack(int changeType) {
                // Change types 32 and 33 run the same snap and record paths as the buttons.
                switch (changeType) {
                    case 32:
                        SnapProcess();
                        break;
                    case 33:
                        RecordProcess();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void playbackStreamBitmapCallBack(st_DateInfo date, Bitmap bitmap) {

            }

            @Override
            public void snapBitmapCallBack(String url, Bitmap bitmap, int width, int height) {
                Toast.makeText(VideoActivity.this, "take a picture ", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void recordStopBitmapCallBack(String url, Bitmap bitmap) {
                RecordTimeTextView.setVisibility(View.GONE);
            }
        });

        // The storage path is set here once, and again in onRequestPermissionsResult after
        // permission is granted.
        mStoragePath = CreatePhotoStoragePath();
        mClient.setStoragePath(mStoragePath);
    }

    /**
     * Stops an active recording before leaving. It marks the navigation so onStop keeps the
     * connection, then opens the file browser with request code 10.
     */
    private void GotoFileActivity() {

        if(mClient.isConnect()) {
            if(mClient.isRecord()) {
                mClient.stopRecord();
            }
        }else {

        }
        isGotoOtherPage = true;
        Intent intent = new Intent(VideoActivity.this, FileActivity.class);
        intent.putExtra("StoragePath", mStoragePath);
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // Runs for any request code. It reopens a closed stream and unfreezes the display after
        // returning from the file browser.
        if (mClient.isConnect()) {
            if (!mClient.isOpenVideoStream()) {
                mClient.openVideoStream();
            }
        }

        freezeFlag = false;
    }

    /**
     * Builds "<first volume>/<app_name>/" and creates the directories if missing. Returns null
     * without permission or when no volume is found.
     */
    private String CreatePhotoStoragePath() {
        String SDCardPath = null;
        String StoragePath = null;

        SDCardPath = getInSdCardPath();
        StoragePath = SDCardPath + "/" + getResources().getString(R.string.app_name) + "/";

        if(!checkFileOperationPermission() || SDCardPath == null) {
            StoragePath = null;
        }else {
            File FilePath = new File(StoragePath);
            if (!FilePath.exists()) {
                FilePath.mkdirs();
            }
        }


        return StoragePath;
    }


    @SuppressLint("NewApi")
    private String getInSdCardPath() {
        String dir = null;
        try {
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is hidden, so it is called by reflection
            dir = ((String[])StorageManager.class.getMethod("getVolumePaths").invoke(sm))[0];

        } catch (Exception e) {
            Log.e("video", "getPrimaryStoragePath() failed", e);
        }

        return dir;
    }

    /**
     * Request code that links requestPermissions in checkFileOperationPermission to the result
     * handler below.
     */
    private static int PERMISSION_RESULT_SDCARD_RW = 124;
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // On denial, a toast appears only when the system says a rationale may be shown. On grant,
        // the storage folder is rebuilt and handed to the client so later snaps and recordings
        // have somewhere to go.
        if(requestCode==PERMISSION_RESULT_SDCARD_RW) {
            if(ActivityCompat.checkSelfPermission(VideoActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                if(ActivityCompat.shouldShowRequestPermissionRationale(VideoActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(this,"Unauthorized, unable to take normal photos and videos", Toast.LENGTH_SHORT).show();
                }
            } else {
                mStoragePath = CreatePhotoStoragePath();
                mClient.setStoragePath(mStoragePath);
            }
        }
    }

    private boolean checkFileOperationPermission() {

        // Before API 23, permissions are granted at install and this returns true. From API 23 on,
        // a missing write permission triggers a request for read and write, and false is returned
        // at once; the answer arrives in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ActivityCompat.checkSelfPermission(VideoActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                if(ActivityCompat.shouldShowRequestPermissionRationale(VideoActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                }
                ActivityCompat.requestPermissions(VideoActivity.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_RESULT_SDCARD_RW);
                return false;
            }else {
                return true;
            }
        }else{
            return true;
        }
    }

    private void playSnapMusic() {
        // A new MediaPlayer is created for each snap. The 30 ms sleep then blocks the calling
        // worker thread, not the UI.
        MediaPlayer music = MediaPlayer.create(VideoActivity.this, R.drawable.kaca);
        music.start();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        // Only the latest dialog is kept, so hideLoading dismisses just the most recent one.
        dlg_loading = DialogUtil.createLoadingDialog(VideoActivity.this,null);
    }

    public void hideLoading() {
        if(dlg_loading != null) {
            dlg_loading.dismiss();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two touch downs within DOUBLE_TIME swap the show mode.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: downs at 1000 ms and 1300 ms differ by 300, which is under 500, so a double
            // touch is sent. Resetting to -1 means a third tap at 1400 ms starts a new pair.
            if (lastDown >= 0 && event.getEventTime() - lastDown < DOUBLE_TIME) {
                SendMessage(SIGNAL_DOUBLE_TOUCH, 0, 0);
                lastDown = -1L;
            } else {
                lastDown = event.getEventTime();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by the two-press exit logic instead of finishing the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exit(){
        // The first press arms exit for 2000 ms. A second press inside that window disconnects,
        // finishes and ends the whole process with System.exit(0).
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "press exit again...", Toast.LENGTH_SHORT).show();
            BackHandler.sendEmptyMessageDelayed(0, 2000);
        } else {

            mClient.disconnectDevice();
            finish();
            System.exit(0);
        }

        Log.v("ztest", "isExit=" + isExit);
    }

    @Override
    protected void onStart() {

        // The scan is reposted only on a restart after a stop that did not come from opening the
        // file browser. The first start relies on the post made in onCreate.
        if(!isFirstRun && !isGotoOtherPage) {
            mScanTimeHandler.postDelayed(mScanTimeRunnable, 10);
        }

        if(isGotoOtherPage) {
            isGotoOtherPage = false;
        }

        super.onStart();
    }

    @Override
    protected void onStop() {

        // Keeps the connection only while the file browser is being opened. The scan loop is
        // cancelled in every case.
        if(mClient.isConnect()) {
            if(!isGotoOtherPage) {
                mClient.disconnectDevice();
            }
        }
        mScanTimeHandler.removeCallbacks(mScanTimeRunnable);
        isFirstRun = false;
        super.onStop();
    }

    /**
     * Returns "Version  <name>  ", or null when the package info lookup fails.
     */
    private String getAppInfo() {
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            return ("Version  " + versionName + "  ");
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Uses 1024-based units with two decimals; for example, 1536 is at least 1024 and under
     * 1048576, so 1536/1024 = 1.5 gives "1.50KB". Zero returns "0B" directly.
     */
    public String FormetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";

        if(fileS == 0) {
            return "0B";
        }

        if((fileS - 1024) < 0) {
            fileSizeString = df.format((double) fileS) + "B";
        }else if((fileS - 1024*1024) < 0){
            fileSizeString = df.format((double) fileS/1024) + "KB";
        }else if((fileS - 1024*1024*1024) < 0){
            fileSizeString = df.format((double) fileS/(1024*1024)) + "MB";
        }else{
            fileSizeString = df.format((double) fileS/(1024*1024*1024)) + "GB";
        }

        return fileSizeString;
    }
}
