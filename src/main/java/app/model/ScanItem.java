/*
 * Mutable record of a name, path and size, plus a count that starts at zero and rises by one on
 * each increment call.
 */
package app.model;

public class ScanItem {

	private int count;
	private int size;
	private String name;
	private String path;
	
	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public void increment() {
		count++;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
