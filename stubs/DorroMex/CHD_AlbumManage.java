/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls: the saved
 * pictures and recordings (thumbnails, lengths, delete, share, play, copy to the system album). */
package DorroMex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class CHD_AlbumManage {
    private static final int THUMBNAIL_WIDTH = 160;

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public Bitmap getPictureThumbnail(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = Math.max(1, o.outWidth / THUMBNAIL_WIDTH);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    /** The first frame of a recording, made small. */
    public Bitmap getVideoThumbnail(String path) {
        byte[] jpeg = Avi.firstFrame(path);
        if (jpeg == null) {
            return null;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(frame, THUMBNAIL_WIDTH, THUMBNAIL_WIDTH * frame.getHeight() / frame.getWidth(), true);
    }

    /** The length of a recording as "mm:ss". */
    public String getVideoTime(String path) {
        return Avi.length(path);
    }

    public void sharePicture(Context context, String path, String authority) {
        share(context, path, authority, "image/*");
    }

    public void shareVideo(Context context, String path, String authority) {
        share(context, path, authority, "video/*");
    }

    private void share(Context context, String path, String authority, String type) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, new File(path)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(send, "Share"));
    }

    public void playVideoFile(Context context, String path, String authority) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(FileProvider.getUriForFile(context, authority, new File(path)), "video/*");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, view);
    }

    private void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public Uri copyImageToSystemAlbum(Context context, String path) {
        return copyToAlbum(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
    }

    public Uri copyVideoToSystemAblium(Context context, String path) {
        return copyToAlbum(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/avi");
    }

    /** Inserts a copy of the file into the MediaStore collection; returns its Uri, or null. */
    private Uri copyToAlbum(Context context, String path, Uri collection, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = context.getContentResolver().insert(collection, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            Files.copy(new File(path).toPath(), out);
            return uri;
        } catch (IOException | RuntimeException e) {
            context.getContentResolver().delete(uri, null, null);
            return null;
        }
    }
}
