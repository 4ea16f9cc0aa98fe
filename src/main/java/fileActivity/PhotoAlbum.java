/*
 * Opens one image file full screen for zooming, with buttons to save, share, reset, delete or
 * cancel. The path comes from the "fileName" extra. onCreate decodes it into mBitmap, which the
 * zoom view shows and onDestroy recycles. Saving writes the zoom view's current bitmap back over
 * the same path as a JPEG.
 */
package fileActivity;

import DorroMex.CHD_AlbumManage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenlatix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture named by the "fileName" extra in a zoom view. Returns RESULT_FIRST_USER after a
 * save or delete and RESULT_CANCELED on cancel.
 */
public class PhotoAlbum extends Activity {

	/** view */
	private ZoomImageView zoomImageView;
	private TextView collectButton;
	private TextView confirmButton;
	private TextView refreshButton;
	private TextView delectButton;
	private TextView cancelButton;
	private String fileName = null;
	private Bitmap mBitmap=null;
	
	private CHD_AlbumManage mAlbumManage=new CHD_AlbumManage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_file_photoalbum);
		fileName = getIntent().getStringExtra("fileName");
		// BitmapFactory.decodeFile returns null when the file cannot be decoded; onDestroy checks
		// for that before recycling.
		mBitmap = BitmapFactory.decodeFile(fileName);
		getViewId();
		ButtonOnClickListener();
	}

	private void getViewId() {
		confirmButton = findViewById(R.id.confirmButton);
		collectButton = findViewById(R.id.collectButton);
		refreshButton = findViewById(R.id.refreshButton);
		delectButton = findViewById(R.id.delectButton);
		cancelButton = findViewById(R.id.cancelButton);
		zoomImageView = findViewById(R.id.zoom_image_view);
		// This must run after mBitmap is decoded in onCreate, which calls getViewId only after
		// decoding.
		zoomImageView.setImageBitmap(mBitmap);
		
	}
	/**
	 * listener the button's click things
	 */
	private void ButtonOnClickListener(){

		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//save the bitmap picture
				Bitmap bitmap=zoomImageView.getBitmap();
				if(bitmap!=null){
					// Overwrites the file that was opened. The result code below is set whether or
					// not SaveBitmap returned 0.
					SaveBitmap(fileName,bitmap);
				}
				// RESULT_FIRST_USER tells the caller the file may have changed.
				setResult(RESULT_FIRST_USER,new Intent());
				finish();
			}
		});
		
		collectButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Shares the file unchanged and stays on this screen, so no result is set.
				mAlbumManage.sharePicture(getApplicationContext(),fileName, 
						PhotoAlbum.this.getString(R.string.authorities));
			}
			
		});
		
		refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the view's zoom state is reset; the file is not touched.
				zoomImageView.resetImage();
			}
		});
		
		delectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mAlbumManage.deleteFile(fileName);
				// Gives the caller the same code as a save.
				setResult(RESULT_FIRST_USER,new Intent());
				finish();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED,new Intent());
				finish();
			}
		});
		
	}

	/**
	 * use for share
	 * @param fileName
	 */
	public void shareImage(String fileName)
	{
		
		// Builds an ACTION_SEND chooser for one image; request code 15 is what onActivityResult
		// would receive.
		Uri imageUri = Uri.fromFile(new File(fileName));
		
		Intent shareIntent = new Intent(); 

		shareIntent.setAction("android.intent.action.SEND"); 

		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

		shareIntent.setType("image/*"); 

		startActivityForResult(Intent.createChooser(shareIntent, "分享到"),15);
	}

	/**
	 * insert the image file into the system album
	 * @param context
	 * @param filename
	 */
	public static void saveImageToSystemAlbum(Context context, String filename){
		// Inserts a copy of the file into MediaStore. A missing file is only logged, and the scan
		// broadcast is still sent for the path.
		try {
			MediaStore.Images.Media.insertImage(
					context.getContentResolver(), filename, null, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(filename))));
	}
	
	@SuppressWarnings("resource")
	public int SaveBitmap(String filename, Bitmap mBitmap){
		int result=-1;
		File file = new File(filename);
		try {
			// createNewFile returns false without throwing when the file already exists;
			// FileOutputStream then truncates it, so the old content is replaced.
			file.createNewFile();
		} catch (IOException e) {
			return result;
		}
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		}
		// Quality 100 is the highest JPEG setting. The output is always JPEG, which matches the
		// .jpg/.jpeg files that FileActivity opens here.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		try {
			fOut.close();
			result=0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the decoded pixels once the activity is finished; the view must not draw them
        // afterwards.
        if(mBitmap!=null){
        	mBitmap.recycle();
        }
    }
}
