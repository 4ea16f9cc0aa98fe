/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls: the view
 * that draws the latest video frame. Show mode 4 fits the frame keeping its proportions; mode 8
 * fills the whole view. */
package DorroMex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class StreamView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDest = new Rect();
    private Bitmap mBitmap;
    private int mShowMode = 4;

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(int mode) {
        mShowMode = mode;
        invalidate();
    }

    public int getShowMode() {
        return mShowMode;
    }

    public void showBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = mBitmap;
        if (bitmap == null) {
            return;
        }
        int w = getWidth(), h = getHeight();
        if (mShowMode == 8) {
            mDest.set(0, 0, w, h);
        } else {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            int dw = Math.round(bitmap.getWidth() * scale), dh = Math.round(bitmap.getHeight() * scale);
            mDest.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        }
        canvas.drawBitmap(bitmap, null, mDest, mPaint);
    }
}
