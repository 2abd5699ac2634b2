package app.transfer;

import app.transfer.packet.OutgoingPacket;

import java.io.File;
import java.util.HashSet;

/**
 * One list row for a received file. Extra paths for the same entry go into paths.
 */
public class ReceivedFile {
	public String path;
	public long total;
	public long current;
	public int progress;
	public long timestamp;
	public File file;
	public int viewType;
	public String name;
	public int index;
	public boolean isOpenable;
	public boolean isCancelled;
	public boolean isFinished;
	public OutgoingPacket owner;
	public int itemCount;
	public int itemsDone;
	public int overallPercent;
	
	public HashSet<String> paths;
	
	/**
	 * Indexed entry: view type 0, with no path or File set.
	 */
	public ReceivedFile(int index, String name) {
		this.index = index;
		this.name = name;
		viewType = 0;
		isOpenable = false;
		isCancelled = false;
		isFinished = false;
		owner = null;
		paths = new HashSet();
	}
	
	/**
	 * Entry for a saved file: view type 1 and index -1. The path is stored in both path and paths.
	 */
	public ReceivedFile(String path, long total, long current, int progress, long timestamp) {
		this.path = path;
		this.total = total;
		this.current = current;
		this.progress = progress;
		this.timestamp = timestamp;
		file = new File(path);
		viewType = 1;
		index = -1;
		isOpenable = false;
		isCancelled = false;
		isFinished = false;
		owner = null;
		itemCount = 0;
		itemsDone = 0;
		overallPercent = 0;
		paths = new HashSet();
		paths.add(path);
	}
}
