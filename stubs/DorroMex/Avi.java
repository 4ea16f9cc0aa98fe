/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls: the MJPEG
 * .avi files that CHD_Client records and CHD_AlbumManage reads (RIFF: hdrl with avih, strh and
 * strf; movi with one "00dc" chunk a JPEG frame; idx1). */
package DorroMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

final class Avi {
    private static final int MOVI = 220;   // offset of the "movi" list's type: the header below is fixed

    static String time(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    static final class Writer {
        private final RandomAccessFile mFile;
        private final ByteArrayOutputStream mIndex = new ByteArrayOutputStream();
        private int mFrames, mWidth, mHeight, mMaxFrame;

        Writer(String path) throws IOException {
            mFile = new RandomAccessFile(path, "rw");
            mFile.setLength(0);
            mFile.write(new byte[MOVI + 4]);
        }

        void addFrame(byte[] jpeg, int width, int height) throws IOException {
            mWidth = width;
            mHeight = height;
            mMaxFrame = Math.max(mMaxFrame, jpeg.length);
            long at = mFile.length();
            mFile.seek(at);
            int32(fourcc("00dc"));
            int32(jpeg.length);
            mFile.write(jpeg);
            if (jpeg.length % 2 == 1) {
                mFile.write(0);
            }
            byte[] entry = new byte[16];
            put(entry, 0, fourcc("00dc"), 0x10, (int) (at - MOVI), jpeg.length);
            mIndex.write(entry);
            mFrames++;
        }

        /** Writes the index and the headers; the length of the recording is elapsedMs. */
        void close(long elapsedMs) throws IOException {
            int moviEnd = (int) mFile.length();
            mFile.seek(moviEnd);
            int32(fourcc("idx1"));
            int32(mIndex.size());
            mFile.write(mIndex.toByteArray());
            int usPerFrame = mFrames == 0 ? 0 : (int) (elapsedMs * 1000 / mFrames);
            int rate = Math.max(1, usPerFrame);
            byte[] h = new byte[MOVI + 4];
            put(h, 0, fourcc("RIFF"), (int) mFile.length() - 8, fourcc("AVI "),
                    fourcc("LIST"), 192, fourcc("hdrl"),
                    fourcc("avih"), 56, usPerFrame, 0, 0, 0x10, mFrames, 0, 1, mMaxFrame, mWidth, mHeight, 0, 0, 0, 0,
                    fourcc("LIST"), 116, fourcc("strl"),
                    fourcc("strh"), 56, fourcc("vids"), fourcc("MJPG"), 0, 0, 0, rate, 1000000, 0, mFrames,
                    mMaxFrame, -1, 0, 0, mWidth | (mHeight << 16),
                    fourcc("strf"), 40, 40, mWidth, mHeight, 1 | (24 << 16), fourcc("MJPG"), mWidth * mHeight * 3, 0, 0, 0, 0,
                    fourcc("LIST"), moviEnd - MOVI, fourcc("movi"));
            mFile.seek(0);
            mFile.write(h);
            mFile.close();
        }

        private void int32(int v) throws IOException {
            byte[] b = new byte[4];
            put(b, 0, v);
            mFile.write(b);
        }
    }

    /** The first frame's JPEG bytes, or null. */
    static byte[] firstFrame(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long at = MOVI + 4;
            while (at + 8 <= f.length()) {
                f.seek(at);
                int id = readInt(f), size = readInt(f);
                if (id == fourcc("00dc")) {
                    byte[] jpeg = new byte[size];
                    f.readFully(jpeg);
                    return jpeg;
                }
                at += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // not a recording
        }
        return null;
    }

    /** Length as "mm:ss" from the main header's frame time and frame count, or null. */
    static String length(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(32);
            long usPerFrame = readInt(f) & 0xffffffffL;
            f.seek(48);
            long frames = readInt(f) & 0xffffffffL;
            return time(Math.round(usPerFrame * frames / 1e6));
        } catch (IOException e) {
            return null;
        }
    }

    private static int fourcc(String s) {
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    private static void put(byte[] b, int at, int... values) {
        for (int v : values) {
            for (int i = 0; i < 4; i++) {
                b[at++] = (byte) (v >>> (8 * i));
            }
        }
    }

    private static int readInt(RandomAccessFile f) throws IOException {
        return Integer.reverseBytes(f.readInt());
    }
}
