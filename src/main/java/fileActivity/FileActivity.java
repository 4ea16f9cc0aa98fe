/*
 * Lists the pictures and videos of one folder as a grid, newest first, and lets the user open,
 * select, share or delete them. onCreate wires the views and buttons to an empty list. Each
 * onResume then rereads the folder named by the "StoragePath" extra once storage permission is
 * held; when permission had to be requested, onRequestPermissionsResult does that load instead.
 * photoList is shared with the current FileListAdapter, so the handlers change FileBean selections
 * or remove entries in place and then call notifyDataSetChanged. Whether functionLLayout is
 * visible is the selection-mode flag that the button and item handlers read.
 */
package fileActivity;

import DorroMex.Apis.chd_wmp_apis;
import DorroMex.CHD_AlbumManage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatix.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileActivity extends Activity{
	private GridView                          mListGridView;
	private FileListAdapter                   mListAdapter = null;
	/**
	 * The adapter holds this same list object, so changes made in place show after
	 * notifyDataSetChanged. Replacing the list with a new one needs a new adapter, as
	 * getFileListFillGridView does.
	 */
	private List<FileBean>                    photoList=new ArrayList<FileBean>();
	private Button                            backBtn;
	private LinearLayout                      functionLLayout;
	private ImageView                         ShareImageView,ShaveImageView,DeleteImageView;
	private TextView                          AllSelectTextView,SelectTextView;
	
	public static String FilePath="";
	public static final int SELECT_DISPLAY_SNAP=0;
	public static final int SELECT_DISPLAY_RECORD=1;
	public static int snapPosition=0;
	public static int recordPosition;
	/**
	 * Set once in onCreate from the "StoragePath" intent extra; a null path gives an empty grid.
	 */
	private String mStoragePath=null;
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

		setContentView(R.layout.activity_file);
		GetViewId();
		// Empty until the folder is read, so the buttons work while storage is refused.
		mListAdapter = new FileListAdapter(FileActivity.this,photoList);
		mListGridView.setAdapter(mListAdapter);
		mStoragePath=getIntent().getStringExtra("StoragePath");
		BtnViewListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The folder is reread on every return to this screen, including after PhotoAlbum
		// finishes, so files deleted or rewritten there show their new state. A result of -1 means
		// a permission request is in flight, and onRequestPermissionsResult loads the list
		// instead.
		if(checkFileOperationPermission()==0){
			getFileListFillGridView();
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void GetViewId(){
		mListGridView=this.findViewById(R.id.listGridView);
		backBtn=this.findViewById(R.id.backBtn);
		functionLLayout=this.findViewById(R.id.functionLLayout);
		ShareImageView=this.findViewById(R.id.ShareImageView);
		ShaveImageView=this.findViewById(R.id.ShaveImageView);
		ShaveImageView.setVisibility(View.GONE);
		DeleteImageView=this.findViewById(R.id.DeleteImageView);
		AllSelectTextView=this.findViewById(R.id.AllSelectTextView);
		SelectTextView=this.findViewById(R.id.SelectTextView);
	}

	/**
	 * A folder that cannot be listed shows as empty. Each reload builds a new adapter over the new
	 * list.
	 */
	private void getFileListFillGridView(){
		// The null guard below matters because the adapter's getCount calls size() on whatever
		// list it is given.
		photoList=getAllPicAndVideoListFromStoragePath(mStoragePath);
		if(photoList==null){
			photoList=new ArrayList<FileBean>();
		}
		mListAdapter = new FileListAdapter(FileActivity.this,photoList);
		mListGridView.setAdapter(mListAdapter);
	}
	
	private void BtnViewListener(){
		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Counts the selected entries first, so an empty selection only shows a toast and nothing
		// is deleted.
		DeleteImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				int sCnt=0;
				for(i=0;i<photoList.size();i++){
					if(photoList.get(i).getSelect()==true){
						sCnt++;
					}
				}
				if(sCnt!=0){
					for(i=0;i<photoList.size();i++){
						if(photoList.get(i).getSelect()==true){
							mAlbumManage.deleteFile(photoList.get(i).getFilePath());
							// Removing an entry shifts the later ones down a slot, so i-- makes
							// the next pass look at the same index again. For example, with
							// [a,b,c] and b and c selected, removing b at 1 moves c to 1, which is
							// then checked and removed too.
							photoList.remove(i);
							i--;
						}
					}
					mListAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(FileActivity.this,"Please select the file...",Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Copies a selected file into the system album through CHD_AlbumManage.
		ShaveImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				int sCnt=0;
				int position=0;
				for(i=0;i<photoList.size();i++){
					if(photoList.get(i).getSelect()==true){
						sCnt++;
						// position ends as the index of the last selected entry, so with several
						// selected only that one is copied.
						position=i;
					}
				}
				if(sCnt==0){
					Toast.makeText(FileActivity.this,"Please select the file...",Toast.LENGTH_SHORT).show();
				}else{
					FileBean filebean=photoList.get(position);
					// Type 1 is a picture; any other type takes the video path.
					if(filebean.getType()==1){
						mAlbumManage.copyImageToSystemAlbum(FileActivity.this,filebean.getFilePath());
					}else{
						mAlbumManage.copyVideoToSystemAblium(FileActivity.this,filebean.getFilePath());
					}
				}
			}
		});
		// Sharing needs exactly one selected entry. Since sCnt is then 1, position is that entry's
		// index.
		ShareImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				int sCnt=0;
				int position=0;
				for(i=0;i<photoList.size();i++){
					if(photoList.get(i).getSelect()==true){
						sCnt++;
						position=i;
					}
				}
				if(sCnt==0){
					Toast.makeText(FileActivity.this,"Please select the file...",Toast.LENGTH_SHORT).show();
				}else if(sCnt>1){
					Toast.makeText(FileActivity.this,"Only single shares are supported",Toast.LENGTH_SHORT).show();
				}else{
					FileBean filebean=photoList.get(position);
					if(filebean.getType()==1){
						mAlbumManage.sharePicture(FileActivity.this,filebean.getFilePath(), 
								FileActivity.this.getString(R.string.authorities));
					}else{
						mAlbumManage.shareVideo(FileActivity.this,filebean.getFilePath(), 
								FileActivity.this.getString(R.string.authorities));
					}
				}
			}
		});
		AllSelectTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				int sCnt=0;
				for(i=0;i<photoList.size();i++){
					if(photoList.get(i).getSelect()==true){
						sCnt++;
					}
				}
				// Works as a toggle. If anything is selected, everything is cleared; only when
				// nothing is selected does it select all. For example, 2 of 5 selected gives 0,
				// and 0 of 5 gives 5.
				Boolean bSelect=false;
				if(sCnt>0){
					bSelect=false;
				}else{
					bSelect=true;
				}
				for(i=0;i<photoList.size();i++){
					photoList.get(i).setSelect(bSelect);
				}
				mListAdapter.notifyDataSetChanged();
			}
		});
		SelectTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaving selection mode hides the action bar, brings back the back button and
				// clears every selection, so no stale ticks remain the next time the mode is
				// entered.
				if(functionLLayout.getVisibility()!=View.GONE){
					functionLLayout.setVisibility(View.GONE);
					backBtn.setVisibility(View.VISIBLE);
					SelectTextView.setText("Select");
					int i;
					for(i=0;i<photoList.size();i++){
						photoList.get(i).setSelect(false);
					}
					mListAdapter.notifyDataSetChanged();
				}else{
					functionLLayout.setVisibility(View.VISIBLE);
					backBtn.setVisibility(View.GONE);
					SelectTextView.setText("Cancel");
				}
			}
		});
		mListGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				FileBean filebean=photoList.get(position);
				// In selection mode a tap flips that entry's select flag. Outside it, type 1
				// entries open in PhotoAlbum and every other type is played through
				// CHD_AlbumManage.
				if(functionLLayout.getVisibility()==View.VISIBLE){
					photoList.get(position).setSelect(filebean.getSelect()?false:true);
					mListAdapter.notifyDataSetChanged();
				}else{
					if(filebean.getType()==1){
						GotoPhotoAlbumActivity(filebean.getFilePath());
					}else{
						mAlbumManage.playVideoFile(FileActivity.this,filebean.getFilePath(), 
								FileActivity.this.getString(R.string.authorities));
					}
				}
			}
		});
		
	}

	/**
	 * turn to the photo album
	 */
	private void GotoPhotoAlbumActivity(String fileName){
		Intent intent = new Intent(FileActivity.this, PhotoAlbum.class);
		// PhotoAlbum reads this path back from the "fileName" extra and decodes it directly.
		intent.putExtra("fileName", fileName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent,12);
	}
	/**
	 * Unlike getAllPicAndVideoListFromStoragePath, this does not sort or fill in sizes, and it
	 * keeps every file whose path has a dot past its first character. It sets type 1 for
	 * .jpg/.jpeg/.bmp/.png/.gif, type 2 for .avi/.mp4, and no type for any other suffix. A folder
	 * that cannot be listed gives null.
	 */
	public List<FileBean> getFilesList(String strPath){
		List<FileBean> list=new ArrayList<FileBean>();
		File file=new File(strPath);
		File[] allFiles =file.listFiles();
		if(allFiles==null){
			list=null;
		}else{
			for(int k=0;k<allFiles.length;k++){
				File fi=allFiles[k];
				if(fi.isFile()){
					int idx = fi.getPath().lastIndexOf(".");
					if(idx<=0){
						continue;
					}
					String suffix = fi.getPath().substring(idx);
					FileBean fileBean=new FileBean();
					fileBean.setFilePath(fi.getAbsolutePath());
					fileBean.setFileName(fi.getName());
					fileBean.setLastModified(fi.lastModified());
					Date date=new Date(fi.lastModified());
					SimpleDateFormat sf=new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss");
					String time =sf.format(date);
					fileBean.setStringLastModifyTime(time);
					if (suffix.toLowerCase().equals(".jpg") || 
						suffix.toLowerCase().equals(".jpeg") || 
						suffix.toLowerCase().equals(".bmp") || 
						suffix.toLowerCase().equals(".png")|| 
						suffix.toLowerCase().equals(".gif")) {
						fileBean.setFilePath(fi.getAbsolutePath());
						fileBean.setType(1);
					}else if(suffix.toLowerCase().equals(".avi")||suffix.toLowerCase().equals(".mp4")){
						fileBean.setFilePath(fi.getAbsolutePath());
						fileBean.setType(2);
					}
					list.add(fileBean);
				}
			}
		}
		return list;
	}
	
	/**
	 * Only .jpg/.jpeg (type 1) and .avi/.mp4 (type 2) are kept, in any letter case. Returns null
	 * when there is no folder or it cannot be listed, and an empty list when nothing matches.
	 */
	public List<FileBean> getAllPicAndVideoListFromStoragePath(String storagepath){
		List<FileBean> destlist=null;
		if(storagepath==null){
			return destlist;
		}
		File file=new File(storagepath);
		File[] allFiles =file.listFiles();
		if(allFiles==null){
			return destlist;
		}else{
			List<FileBean> list=new ArrayList<FileBean>();
			for(int k=0;k<allFiles.length;k++){
				File fi=allFiles[k];
				if(fi.isFile()){
					// lastIndexOf runs on the whole path, so idx<=0 only skips paths with no dot
					// at all. A file with no extension inside a dotted folder gets a suffix
					// containing a slash, matches no type and is dropped by the else below.
					int idx = fi.getPath().lastIndexOf(".");
					if(idx<=0){
						continue;
					}
					FileBean fileBean=new FileBean();
					fileBean.setFileName(fi.getName());
					fileBean.setFilePath(fi.getAbsolutePath());
					fileBean.setLastModified(fi.lastModified());
					// The size is read twice, as bytes and as text. On a missing or unreadable
					// file the fallbacks are 0 and null.
					fileBean.setLongSize(getLongFileSize(fi.getAbsolutePath()));
					fileBean.setSize(getStringFileSize(fi.getAbsolutePath()));
					Date date=new Date(fi.lastModified());
					// This text is what FileListAdapter shows under each thumbnail.
					SimpleDateFormat sf=new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
					String time =sf.format(date);
					fileBean.setStringLastModifyTime(time);
					String suffix = fi.getPath().substring(idx);
					if (suffix.toLowerCase().equals(".jpg") || 
						suffix.toLowerCase().equals(".jpeg")){ 
						fileBean.setType(1);
					}else if(suffix.toLowerCase().equals(".avi")||suffix.toLowerCase().equals(".mp4")){
						fileBean.setType(2);
					}else{
						continue;
					}
					list.add(fileBean);
				}
			}
			// A selection sort that keeps taking the newest remaining file, so destlist ends in
			// descending lastModified order. Equal times keep their listing order because
			// getListLastCreateFile keeps the first maximum. The cost grows with the square of the
			// file count.
			destlist=new ArrayList<FileBean>();
			while(list.size()>0){
				int idx=getListLastCreateFile(list);
				destlist.add(list.get(idx));
				list.remove(idx);
			}
			return destlist;
		}
	}
	/**
	 * The list must be non-empty, which the caller's while condition ensures. Returns the index of
	 * the largest lastModified, the first one on ties; for example, times [5, 9, 9] give 1.
	 */
	private int getListLastCreateFile(List<FileBean> list){
		int index=0;
		long times=list.get(0).getLastModified();
		for(int i=1;i<list.size();i++){
			if(times<list.get(i).getLastModified()){
				index=i;
				times=list.get(i).getLastModified();
			}
		}
		return index;
	}
	/**
	 * Picks the largest 1024-based unit the size reaches and prints two decimals. For example, 512
	 * gives "512.00B", 1536 gives "1.50KB" and 5242880 gives "5.00MB"; 0 is returned as "0B".
	 */
	public String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			return "0B";
		}
		if (fileS - 1024 < 0) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS - 1024 * 1024 < 0) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS - 1024 * 1024 * 1024 < 0) {
			fileSizeString = df.format((double) fileS / (1024 * 1024)) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / (1024 * 1024 * 1024))+ "GB";
		}
		return fileSizeString;
	}
	public long getLongFileSize(String filename) {
		long size = 0;
		File dir = new File(filename);
		// A missing or unreadable path returns 0 without calling chd_wmp_apis.
		if (!dir.exists() || !dir.canRead()) {
			size = 0;
		}else{
			chd_wmp_apis jfile=new chd_wmp_apis();
			size=jfile.CHD_WMP_File_GetSize(filename);
		}
		return size;
	}
	/**
	 * Makes the same checks as getLongFileSize, but returns null on failure and otherwise passes
	 * the byte count through FormetFileSize.
	 */
	public String getStringFileSize(String filename) {
		String size = null;
		File dir = new File(filename);
		if (!dir.exists() || !dir.canRead()) {
			size = null;
		} else {
			chd_wmp_apis jfile = new chd_wmp_apis();
			long filesize=jfile.CHD_WMP_File_GetSize(filename);
			size = FormetFileSize(filesize);
		}
		return size;
	}

	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {  
				Toast.makeText(FileActivity.this, "Please allow file viewing permission",Toast.LENGTH_SHORT).show();
		    } 
		} else {
			getFileListFillGridView();
		}
	}
	/**
	 * Returns 0 when the folder may be read now, either below Android M or with write access
	 * already granted. Otherwise it asks for write and read access with request code 124 and
	 * returns -1, and the answer arrives in onRequestPermissionsResult.
	 */
	private int checkFileOperationPermission(){
		int result=0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
				 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 124);
				 result=-1;
			}
		}
		return result;
	}
	
	/**
	 * 该函数用于将dp转为像素px
	 * @param dp 
	 * @return px
	 */
	protected int dp2px(final int dp){
		// Scales by the display density and truncates toward zero. For example, 10 dp at density
		// 2.0 gives 20, and 5 dp at density 1.5 gives 7, from 7.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
	}
}
