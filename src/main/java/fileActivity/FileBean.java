/*
 * Plain holder for one album entry: its path and name, its modification time as a number and as
 * text, its size as a number and as text, a type code, and a selection flag that the selection
 * mode reads and writes. Every field has a setter; longSize and size have no getter here.
 */
package fileActivity;

/**
 * One picture or video file in the album list. type is 1 for a picture, 2 for a video.
 */
public class FileBean {
	private String filePath;
	private String fileName;
	private long lastModified;
	private long longSize;
	private String size;
	private String stringLastModifyTime;
	private int type;
	/**
	 * Starts false, so a newly built entry is unchecked.
	 */
	private boolean select = false;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setLongSize(long longSize) {
		this.longSize = longSize;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStringLastModifyTime() {
		return stringLastModifyTime;
	}

	public void setStringLastModifyTime(String stringLastModifyTime) {
		this.stringLastModifyTime = stringLastModifyTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
