/*
 * Serializable holder for a book's title, file path and size, each field with a plain getter and
 * setter and no checks.
 */
package unnamed;

import java.io.Serializable;

public class BookInfo implements Serializable {
	private String title;
	private String path;
	private long size;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
