/*
 * Plain mutable record for one album: its row id, display name, folder path on disk and a locked
 * flag, with only getters and setters. New albums are built with id 0 before being stored, as
 * PhotoLocker.onFinishFolderName does.
 */
package folders;

public class CFolder {
	private long _id;
	private String name;
	private String path;
	private boolean locked;

	/**
	 * Leaves the id at 0, name and path null and locked false until the setters are called.
	 */
	public CFolder() {
	}

	public CFolder(long _id, String name, String path, boolean locked) {
		this._id = _id;
		this.name = name;
		this.path = path;
		this.locked = locked;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
