/*
 * Displays a bitmap through an image matrix that onTouchEvent edits. fitImage rebuilds a
 * fit-and-centre matrix whenever the bitmap or the view size changes, and any touch changes start
 * from that matrix. A single touch drags the image. A second finger placed more than 10 px away
 * switches to pinch zoom, anchored at the midpoint captured at that moment. Lifting any finger
 * ends the gesture until the next first touch.
 */
package fileActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred. One finger moves it; two fingers zoom around their
 * midpoint, between the fit scale and four times the fit scale.
 */
public class ZoomImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mFitMatrix = new Matrix();
	/**
	 * Holds a snapshot of mMatrix taken when the pinch starts. Each move rebuilds from this
	 * snapshot, so the scale is relative to the start of the gesture and is not compounded per
	 * event.
	 */
	private final Matrix mSavedMatrix = new Matrix();
	private Bitmap mBitmap = null;
	private float mFitScale = 1f;
	private int mMode = NONE;
	private float mLastX, mLastY;
	private float mStartDist, mMidX, mMidY;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		fitImage();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** Restores the fitted, centred view. */
	public void resetImage() {
		mMatrix.set(mFitMatrix);
		setImageMatrix(mMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				mMode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mStartDist = distance(event);
				// The start distance must be above 10 px because it is the divisor in the move
				// step. Otherwise the mode is left as it was.
				if (mStartDist > 10f) {
					mSavedMatrix.set(mMatrix);
					mMidX = (event.getX(0) + event.getX(1)) / 2;
					mMidY = (event.getY(0) + event.getY(1)) / 2;
					mMode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					mLastX = event.getX();
					mLastY = event.getY();
				} else if (mMode == ZOOM && event.getPointerCount() >= 2) {
					// Example: fit scale 1.6, saved scale 1.6, fingers spread from 100 to 300 px
					// gives 1.6 * 3 = 4.8, inside [1.6, 6.4], so the saved matrix is scaled by 3.
					// Pinching from 300 to 100 clamps to 1.6, a ratio of 1.
					float savedScale = scaleOf(mSavedMatrix);
					float scale = savedScale * distance(event) / mStartDist;
					scale = Math.max(mFitScale, Math.min(scale, mFitScale * MAX_ZOOM));
					mMatrix.set(mSavedMatrix);
					mMatrix.postScale(scale / savedScale, scale / savedScale, mMidX, mMidY);
				}
				setImageMatrix(mMatrix);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				mMode = NONE;
				break;
		}
		return true;
	}

	/** Computes the fit matrix for the current bitmap and view size, and shows it. */
	private void fitImage() {
		int vw = getWidth();
		int vh = getHeight();
		if (mBitmap == null || vw == 0 || vh == 0) {
			return;
		}
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// Example: an 800x480 view and a 400x300 bitmap give scale min(2, 1.6) = 1.6, a drawn size
		// of 640x480 and an offset of (80, 0).
		mFitScale = Math.min((float) vw / bw, (float) vh / bh);
		mFitMatrix.setScale(mFitScale, mFitScale);
		mFitMatrix.postTranslate((vw - bw * mFitScale) / 2, (vh - bh * mFitScale) / 2);
		resetImage();
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static float scaleOf(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
