/*
 * Turns each FileBean of the given list into a grid cell showing a picture or video thumbnail, the
 * modified-time text, a duration label for videos and a tick when selected. The list is the same
 * object that FileActivity edits, so its changes appear after notifyDataSetChanged. Cells are
 * recycled, with their child views cached in a ViewHolder kept as the view's tag.
 */
package fileActivity;

import DorroMex.CHD_AlbumManage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatix.R;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private Context     mContext;
	private List<FileBean> fileList = null;
	private CHD_AlbumManage mAlbumManage=new CHD_AlbumManage();

	public FileListAdapter(Context context, List<FileBean> list) {
		mContext= context;
		// Holds the caller's list by reference rather than a copy. getCount calls size() on it, so
		// it must not be null.
		fileList =list;
	}

	public int getCount() {
		return fileList.size();
	}

	public Object getItem(int position) {
		return fileList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	private static final int OPTIONS_NONE = 0x0;
	private static final int OPTIONS_SCALE_UP = 0x1;
    public static final int OPTIONS_RECYCLE_INPUT = 0x2;
    public static final int TARGET_SIZE_MINI_THUMBNAIL = 320;
    public static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
	public View getView(int position, View convertView,ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up only when a cell is first inflated; a recycled convertView
		// reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_list_item,parent, false);
			holder.FileImage = convertView.findViewById(R.id.FileImage);
			holder.SelectImage = convertView.findViewById(R.id.SelectImage);
			holder.FileInfo = convertView.findViewById(R.id.FileInfoTv);
			holder.RecordTime = convertView.findViewById(R.id.RecordTimeTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// RecordTime visibility and the background are set in every branch because a recycled cell
		// may still show the previous item's label or thumbnail. For example, a video cell reused
		// for a picture would otherwise keep its duration text.
		if(fileList.get(position).getType()==1){
			holder.RecordTime.setVisibility(View.GONE);
			// The thumbnail is loaded on every getView call, which runs on the UI thread.
			Bitmap bitmap=mAlbumManage.getPictureThumbnail(fileList.get(position).getFilePath());
			if(bitmap!=null){
				holder.FileImage.setBackground(new BitmapDrawable(bitmap));
			}else{
				holder.FileImage.setBackground(null);
			}
		}else{
			holder.RecordTime.setVisibility(View.VISIBLE);
			Bitmap bitmap=mAlbumManage.getVideoThumbnail(fileList.get(position).getFilePath());
			if(bitmap!=null){
				holder.FileImage.setBackground(new BitmapDrawable(bitmap));
			}else{
				holder.FileImage.setBackground(null);
			}
			String stime = mAlbumManage.getVideoTime(fileList.get(position).getFilePath());
           	holder.RecordTime.setText(stime);
		}
		holder.FileInfo.setText(fileList.get(position).getStringLastModifyTime());
		// The tick shows only for selected entries; it is reset each time so recycled cells do not
		// carry an old tick.
		int selectVisibility=fileList.get(position).getSelect()?View.VISIBLE:View.GONE;
		holder.SelectImage.setVisibility(selectVisibility);
		return convertView;
	}

	class ViewHolder {
		TextView FileName;
		TextView FileInfo;
		TextView RecordTime;
		ImageView FileImage;
		ImageView SelectImage;
	}
}
