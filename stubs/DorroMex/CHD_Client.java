/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls. It talks to
 * the device over TCP in a small line protocol (see standin.CameraDevice): a control link for login,
 * settings and parameter-change events, and a stream link of JPEG frames, decoded here to bitmaps.
 * Snapshots are written as JPEG files and recordings as MJPEG .avi files. */
package DorroMex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CHD_Client {
    public static final int VIDEO_FORMAT_YUYV = 1;
    public static final int VIDEO_FORMAT_MJPEG = 2;
    public static final int VIDEO_FORMAT_H264 = 3;

    /** True while the stream runs. */
    public volatile boolean isOpenVideoStream = false;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<>();
    private volatile ClientCallBack mCallBack;
    private volatile boolean mConnected = false;
    private volatile int mMirror = 0;
    private volatile Bitmap mShown;
    private Socket mControl;
    private Writer mControlOut;
    private Socket mStream;
    private String mAddress;
    private String mPassword;
    private String mStoragePath;
    private Avi.Writer mRecord;
    private String mRecordPath;
    private long mRecordStart;
    private final Runnable mRecordTimer = new Runnable() {
        public void run() {
            callBack(cb -> cb.recordTimeCountCallBack(Avi.time((System.currentTimeMillis() - mRecordStart) / 1000)));
            mMain.postDelayed(this, 1000);
        }
    };

    static InetSocketAddress socketAddress(String address) {
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    public void setClientCallBack(ClientCallBack callBack) {
        mCallBack = callBack;
    }

    /** Logs in to the device at host:port; returns 0, or -1 when it is absent or refuses the password. */
    public synchronized int connectDevice(String address, String password) {
        if (mConnected) {
            return 0;
        }
        try {
            Socket s = new Socket();
            s.connect(socketAddress(address), 2000);
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            mControlOut = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            mControlOut.write("LOGIN " + password + "\n");
            mControlOut.flush();
            if (!"OK".equals(in.readLine())) {
                s.close();
                return -1;
            }
            mControl = s;
            mAddress = address;
            mPassword = password;
            mReplies.clear();
            mConnected = true;
            new Thread(() -> readControl(s, in)).start();
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private void readControl(Socket s, BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("EVENT ")) {
                    final int n = Integer.parseInt(line.substring(6).trim());
                    callBack(cb -> cb.paramChangeCallBack(n));
                } else {
                    mReplies.add(line);
                }
            }
        } catch (IOException | NumberFormatException e) {
            // link lost
        }
        synchronized (this) {
            if (s != mControl || !mConnected) {
                return;
            }
        }
        disconnectDevice();
        callBack(cb -> cb.disConnectCallBack());
    }

    public boolean isConnect() {
        return mConnected;
    }

    public void disconnectDevice() {
        if (isRecord()) {
            stopRecord();
        }
        synchronized (this) {
            mConnected = false;
            close(mStream);
            close(mControl);
            mControl = null;
            isOpenVideoStream = false;
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends one request on the control link; returns what follows "OK", or null on refusal or failure. */
    private synchronized String request(String command) {
        if (!mConnected) {
            return null;
        }
        try {
            mControlOut.write(command + "\n");
            mControlOut.flush();
            String reply = mReplies.poll(2, TimeUnit.SECONDS);
            if (reply == null || !reply.startsWith("OK")) {
                return null;
            }
            return reply.substring(2).trim();
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private int getInt(String key) {
        String value = request("GET " + key);
        return value == null ? -1 : Integer.parseInt(value);
    }

    private String[] getList(String key) {
        String value = request("GET " + key);
        return value == null ? new String[0] : value.split(",");
    }

    private int set(String key, Object value) {
        return request("SET " + key + " " + value) == null ? -1 : 0;
    }

    public double getDeviceDigitalVersions() {
        String value = request("GET version");
        return value == null ? 0 : Double.parseDouble(value);
    }

    public int Video_getFormat() {
        return getInt("format");
    }

    public int Video_setFormat(int format) {
        return set("format", format);
    }

    public int Video_getResoluWidth() {
        return getInt("width");
    }

    public int Video_getResoluHeight() {
        return getInt("height");
    }

    /** Returns 0, or -1 when the device refuses the size. */
    public int Video_setResolu(int width, int height) {
        return set("size", width + "x" + height);
    }

    public int Video_setFps(int fps) {
        return set("fps", fps);
    }

    public int Video_getAbiFormatNum() {
        return getList("formats").length;
    }

    public String Video_getAbiFormat(int i) {
        return getList("formats")[i];
    }

    public int Video_getAbiResoluNum() {
        return getList("sizes").length;
    }

    public String Video_getAbiResolu(int i) {
        return getList("sizes")[i];
    }

    /** 1 mirrors the picture left to right, 0 shows it as it comes. */
    public void setVideoBitmapHorMirror(int mirror) {
        mMirror = mirror;
    }

    public synchronized int openVideoStream() {
        if (!mConnected) {
            return -1;
        }
        if (isOpenVideoStream) {
            return 0;
        }
        try {
            final Socket s = new Socket();
            s.connect(socketAddress(mAddress), 2000);
            OutputStream out = s.getOutputStream();
            out.write(("STREAM " + mPassword + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            mStream = s;
            isOpenVideoStream = true;
            new Thread(() -> readStream(s)).start();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isOpenVideoStream() {
        return isOpenVideoStream;
    }

    private void readStream(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] jpeg = new byte[in.readInt()];
                in.readFully(jpeg);
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (frame == null) {
                    continue;
                }
                if (mMirror == 1) {
                    Matrix m = new Matrix();
                    m.preScale(-1, 1);
                    frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, false);
                }
                synchronized (this) {
                    if (mRecord != null) {
                        mRecord.addFrame(jpeg, frame.getWidth(), frame.getHeight());
                    }
                }
                mShown = frame;
                final Bitmap shown = frame;
                callBack(cb -> cb.videoStreamBitmapCallBack(shown));
            }
        } catch (IOException e) {
            // stream closed
        }
        synchronized (this) {
            if (s == mStream) {
                isOpenVideoStream = false;
            }
        }
    }

    public void setStoragePath(String path) {
        mStoragePath = path;
    }

    private String newFile(String suffix) {
        return mStoragePath + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
    }

    /** Writes the picture shown now as a JPEG in the storage path; returns 0, or -1 with nothing to write. */
    public int snapShot(String name) {
        final Bitmap bitmap = mShown;
        if (bitmap == null || mStoragePath == null) {
            return -1;
        }
        final String path = name != null ? mStoragePath + name : newFile(".jpg");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return -1;
        }
        callBack(cb -> cb.snapBitmapCallBack(path, bitmap, bitmap.getWidth(), bitmap.getHeight()));
        return 0;
    }

    /** Starts writing the arriving frames into an MJPEG .avi in the storage path. */
    public synchronized int startRecord(String name) {
        if (!mConnected || mStoragePath == null || mRecord != null) {
            return -1;
        }
        try {
            mRecordPath = name != null ? mStoragePath + name : newFile(".avi");
            mRecord = new Avi.Writer(mRecordPath);
        } catch (IOException e) {
            return -1;
        }
        mRecordStart = System.currentTimeMillis();
        mMain.postDelayed(mRecordTimer, 1000);
        return 0;
    }

    public synchronized int stopRecord() {
        if (mRecord == null) {
            return -1;
        }
        mMain.removeCallbacks(mRecordTimer);
        try {
            mRecord.close(System.currentTimeMillis() - mRecordStart);
        } catch (IOException e) {
            // the file stays as far as it was written
        }
        mRecord = null;
        final String path = mRecordPath;
        final Bitmap last = mShown;
        callBack(cb -> cb.recordStopBitmapCallBack(path, last));
        return 0;
    }

    public synchronized boolean isRecord() {
        return mRecord != null;
    }

    private interface Call {
        void on(ClientCallBack cb);
    }

    /** Runs the callback on the main thread, where the app touches its views. */
    private void callBack(final Call call) {
        mMain.post(() -> {
            ClientCallBack cb = mCallBack;
            if (cb != null) {
                call.on(cb);
            }
        });
    }
}
