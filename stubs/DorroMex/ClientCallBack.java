/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls. Every
 * method is called on the main thread. */
package DorroMex;

import DorroMex.Apis.st_DateInfo;

import android.graphics.Bitmap;

public interface ClientCallBack {
    void videoStreamDataCallBack(int format, int width, int height, int datalen, byte[] data);

    void videoStreamBitmapCallBack(Bitmap bitmap);

    void recordTimeCountCallBack(String times);

    void serialDataCallBack(int datalen, byte[] data);

    void disConnectCallBack();

    void audioDataCallBack(int datalen, byte[] data);

    void paramChangeCallBack(int changeType);

    void playbackStreamBitmapCallBack(st_DateInfo date, Bitmap bitmap);

    void snapBitmapCallBack(String url, Bitmap bitmap, int width, int height);

    void recordStopBitmapCallBack(String url, Bitmap bitmap);
}
