/*
 * Compares the direct children of two folders and shows them side by side. runComparison loads a
 * serialized result cache from cachePath, lists and sorts both directories, and runs
 * TransferListener over the listed nodes. It then lines up the display lists by name with empty
 * placeholder nodes, pads them to equal length and gives each row a shared id. Progress code 1
 * hands the lists to the controller. compareAll then walks both sides alternately, comparing
 * same-named files through FolderComparator and sending code 2 after each one. Finally it notifies
 * finish listeners and saves the cache, while stopTask's flag ends the listing and comparison
 * loops early.
 */
package fc.filecomparator;

import android.os.Handler;
import android.os.Message;

import compare.CompareNode;
import compare.TransferListener;
import compareoptions.FilterOptions;
import compareoptions.FilterParams;

import compare.folder.ComparisonListener;
import compare.folder.FileEntry;
import compare.folder.FolderComparator;
import compare.folder.ProgressTracker;

import app.filebrowser.ui.CompareListController;
import app.filelist.task.FileSorter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtil;

public class CompareTask2 extends CommonTask<Integer, Integer, Void> {
	private CompareListController callback;
	private Handler handler;
	private String leftPath, rightPath;
	private FilterOptions settings;
	private FilterParams filter;
	private FileSorter sorter;
	private TransferListener differ;
	/**
	 * The item lists hold only the listed nodes, while the entry lists start with the same node
	 * objects and later get empty placeholders so that both sides share rows.
	 */
	private ArrayList leftItems = new ArrayList();
	private ArrayList rightItems = new ArrayList();
	private ArrayList leftEntries = new ArrayList();
	private ArrayList rightEntries = new ArrayList();
	private final int leftState = 1;
	private final int rightState = 2;
	private final int leftCompareState = 3;
	private final int rightCompareState = 4;
	
	/**
	 * A negative value makes every CompareNode receive false as its second constructor argument.
	 */
	private int sizeLimit;
	private FolderComparator fileComparer;
	/**
	 * Set by stopTask and read by the listing loops, putCachedResult and doInBackground, so it is
	 * volatile.
	 */
	private volatile boolean stopped = false;
	private Vector progressListeners = new Vector();
	private Vector pendingItems = new Vector();
	private Vector finishListeners = new Vector();
	private String statusText = "";
	private int scanFlags = 1;
	private String cachePath = "";
	/**
	 * Static, so row ids keep rising across every task in the process and never restart at 1.
	 */
	private static int nextSequence = 1;
	/**
	 * Keys are the normalized left path, "#@#", then the normalized right path, and each value is
	 * a Boolean "same" flag.
	 */
	public HashMap resultCache = new HashMap();
	/**
	 * Static lock, so no two tasks read or write a cache file at the same time.
	 */
	private static Object cacheLock = new Object();
	
	public CompareTask2(CompareListController parent, Handler h, FilterOptions settings, FilterParams filter, String cachePath, String left, String right, int compareSize,
			   int scanFlags) {
		callback = parent;
		handler = h;
		this.settings = settings;
		this.filter = filter;
		leftPath = left;
		rightPath = right;
		this.cachePath = cachePath;
		sizeLimit = compareSize;
		this.scanFlags = scanFlags;
		fileComparer = new FolderComparator(this);
	}
	
	/**
	 * Returns the cached flag and sets cachedResult[0] to true only on a hit. On a miss or an
	 * exception it returns false and leaves the array alone, so the caller must clear it first.
	 */
	public boolean getCachedResult(CompareNode left, CompareNode right, boolean[] cachedResult) {
		boolean ret = false;
		try {
			// The key is ordered, so comparing (a, b) and (b, a) gives two separate entries.
			String key = StringUtil.normalize(left.getPath()) + "#@#" + StringUtil.normalize(right.getPath());
			Boolean b = (Boolean) resultCache.get(key);
			if(b!=null) {
				ret = b.booleanValue();
				cachedResult[0] = true;
			}
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
		return ret;
	}
	
	/**
	 * inserts empty nodes so that entries with the same name sit at the same index
	 */
	private void padAligned() {
		// For each non-empty left entry, it finds the first right entry with exactly the same name
		// (case-sensitive). It then inserts empties on whichever side is earlier, until both sit
		// at the same index.
		CompareNode entry = null, subEntry = null;
		for(int i=0;i<leftEntries.size();i++) {
			entry = (CompareNode) leftEntries.get(i);
			if(entry.isEmpty()) continue;
			String entryName1 = entry.getName();
			int offset = -1;
			for(int j=0;j<rightEntries.size();j++) {
				subEntry = (CompareNode) rightEntries.get(j);
				String entryName2 = subEntry.getName();
				if(entryName1.equals(entryName2)) {
					offset = j; break;
				}
			}
			if(offset!=-1) {
				if(i < offset) {
					int upper = offset - i;
					for(int k=0;k<upper;k++) {
						leftEntries.add(i, CompareNode.createEmpty());
					}
					// The entry has moved to i+upper, and the loop's i++ resumes just past it.
					// Example: left [a,b], right [x,y,b]; b at i=1 matches offset 2, one empty
					// goes in, left becomes [a,_,b], and i goes to 2, then 3.
					i += upper;
				} else 	if(i > offset) {
					int upper = i - offset;
					for(int k=0;k<upper;k++) {
						// This shifts the matched right entry down to index i, and i needs no
						// adjustment.
						rightEntries.add(offset, CompareNode.createEmpty());
					}
				}
			}
		}
	}
	
	/**
	 * pads entries that have no counterpart of the same name,
	 * then removes rows where both sides are empty
	 */
	private void trimCommonEntries() {
		// A left entry with no same-named right entry gets an empty before it on the left and an
		// empty at i+1 on the right, so it ends up facing an empty. Example: left [a], right [x]
		// become rows (_,x) and (a,_).
		CompareNode leftFile = null;
		for(int i = 0;i<leftEntries.size();i++) {
			leftFile = (CompareNode)leftEntries.get(i);
			String name = leftFile.getName();
			int offset = -1;
			for(int j=0;j<rightEntries.size();j++) {
				Object rightFile = rightEntries.get(j);
				String rightName = ((CompareNode)rightFile).getName();
				if(name.equals(rightName)) {
					offset = j; break;
				}
			}
			if(offset==-1) {
				offset = i + 1;
				if(offset <= rightEntries.size()) {
					leftEntries.add(i, CompareNode.createEmpty());
					rightEntries.add(offset, CompareNode.createEmpty());
					// With the loop's i++, scanning resumes two rows later, past the pushed-down
					// entry.
					i = offset;
					continue;
				} else break;
			}
		}
		//removing rows where both sides are empty
		int max = Math.min(leftEntries.size(), rightEntries.size());
		// Lowering both ind and max after a removal keeps the index on the row that slid up and
		// keeps the bound in step with the shorter lists.
		for(int ind=0;ind<max;ind++) {
			CompareNode leftNode = ((CompareNode)leftEntries.get(ind));
			CompareNode rightNode = ((CompareNode)rightEntries.get(ind));
			if(leftNode.isEmpty() && rightNode.isEmpty()) {
				leftEntries.remove(ind);
				rightEntries.remove(ind);
				ind--;
				max--;
			}
		}
	}
	
	/**
	 * Appends empties to the shorter list, for example two to a 3-entry list facing a 5-entry one,
	 * so that assignIds, which skips unequal lists, can number every row.
	 */
	private void padToSameSize() {
		int sizeDiff = Math.abs(leftEntries.size() - rightEntries.size());
		if(sizeDiff==0) return;
		ArrayList targetArray = null;
		if(leftEntries.size()<rightEntries.size()) {
			targetArray = leftEntries;
		} else {
			targetArray = rightEntries;
		}
		for(int i=0;i<sizeDiff;i++) {
			targetArray.add(targetArray.size(), CompareNode.createEmpty());
		}
	}
	
	/**
	 * Already-compared nodes are skipped, because a node is marked compared when it is matched as
	 * the partner of an earlier entry.
	 */
	private void matchEntry(CompareNode entry1, ArrayList entry2List) {
		if(entry1.isCompared()) //ignore items that has already been compared with items in entry2List
			return;
		String path1 = entry1.getFile().getName();
		// Matching uses the file name ignoring case, unlike the exact match in the alignment
		// steps, and it stops at the first match or on cancellation.
		for(int i=0;i<entry2List.size() && !fileComparer.isCancelled();i++) {
			CompareNode entry2 = ((CompareNode)entry2List.get(i));
			String path2 = entry2.getFile().getName();
			
			if(path1.equalsIgnoreCase(path2)) {
				entry1.getState().setUnique(false); entry2.getState().setUnique(false);
				boolean isSame = fileComparer.compareNodes(entry1, entry2, leftPath, rightPath);
				entry1.getState().setSame(isSame); entry2.getState().setSame(isSame);
				entry2.getState().setCompared(true);
				break;
			}
		}
		// Set even when no partner was found or the search was cancelled, so each node is looked
		// at only once.
		entry1.getState().setCompared(true);
	}
	
	/**
	 * Runs over the unpadded item lists, so no placeholders are compared. The sides alternate:
	 * stage 1 prefers the left side and stage 0 the right, and each falls back to the other side
	 * once its own is used up. Example with 2 left and 3 right nodes: L0, R0, L1, R1, R2.
	 */
	private void compareAll() {
		 int matchStage = 1;
		 int leftIndex = 0, rightIndex = 0;
		 ArrayList leftArray = leftItems, rightArray = rightItems;
		 while(!fileComparer.isCancelled() && (leftIndex < leftArray.size() || rightIndex < rightArray.size())) {
			 CompareNode entry = null;
			 boolean isLeft = true;
			 if(matchStage==1) {
				 if(leftIndex < leftArray.size()) {
					 entry = (CompareNode) leftArray.get(leftIndex);
					 leftIndex += 1;
					 isLeft = true;
				 } else {
					 entry = (CompareNode) rightArray.get(rightIndex);
					 rightIndex += 1;
					 isLeft = false;
				 }
			 } else {
				 // The loop condition ensures the other side still has an item whenever this one
				 // is used up.
				 if(rightIndex >= rightArray.size()) {
					 entry = (CompareNode) leftArray.get(leftIndex);
					 leftIndex += 1;
					 isLeft = true;
				 } else {
					 entry = (CompareNode) rightArray.get(rightIndex);
					 rightIndex += 1;
					 isLeft = false;
				 }
			 }
			 matchStage = matchStage==1? 0 : 1;
			 if(isLeft)
				 matchEntry(entry, rightArray);
			 else matchEntry(entry, leftArray);
			 // leftIndex+rightIndex counts the nodes processed, which finally equals the total set
			 // as the maximum in listFiles.
			 for(int k=0;k<progressListeners.size();k++) {
				((ProgressTracker)progressListeners.get(k)).setProgress(leftIndex + rightIndex);
			 }
			 publishProgress(rightState);
		 }
	}
	
	private void listFiles() {
		// The sorter is created here and used on the arrays from both directories.
		sorter = FileSorter.createSorter(32, true, true, true);
		int size = 0;
		File f = new File(leftPath);
		// A path that is not a directory adds nothing, and a null from listFiles (an I/O error) is
		// treated as an empty folder.
		if(f.isDirectory()) {
			sendStatusMessage("(Listing)" + leftPath);
			File[] files = f.listFiles();
			if(files == null) files = new File[0];
			sorter.sortFiles(files);
			// The whole array is counted before the loop, so the progress maximum includes files
			// skipped when a stop breaks the loop.
			size += files.length;
			for(File file : files) {
				FileEntry e = new FileEntry();
				e.setFile(file, leftPath);
				CompareNode node = new CompareNode(e, sizeLimit >= 0, sizeLimit, scanFlags);
				leftItems.add(node);
				leftEntries.add(node);
				if(stopped) break;
			}
		}
		
		f = new File(rightPath);
		if(f.isDirectory()) {
			sendStatusMessage("(Listing)" + rightPath);
			File[] files = f.listFiles();
			if(files == null) files = new File[0];
			sorter.sortFiles(files);
			size += files.length;
			for(File file : files) {
				FileEntry e = new FileEntry();
				e.setFile(file, rightPath);
				CompareNode node = new CompareNode(e, sizeLimit >= 0, sizeLimit, scanFlags);
				rightItems.add(node);
				rightEntries.add(node);
				if(stopped) break;
			}
		}
		for(int i=0;i<progressListeners.size();i++) {
			((ProgressTracker)progressListeners.get(i)).setMax(size);
		}
		// Sends what=1, arg1=1 once both sides are listed.
		if(handler!=null) {
			Message msg = handler.obtainMessage(1, 1, 0);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Gives the left and right nodes of each row the same id, for example 10, 11 and 12 for three
	 * rows, after which the counter is 13.
	 */
	private void assignIds() {
		if(leftEntries.size()!=rightEntries.size()) return;
		for(int i=0;i<leftEntries.size();i++) {
			CompareNode node = (CompareNode)leftEntries.get(i);
			node.setId(nextSequence);
			node = (CompareNode)rightEntries.get(i);
			node.setId(nextSequence);
			nextSequence++;
		}
	}
	
	/**
	 * Listeners are not told when the comparer was cancelled.
	 */
	private void notifyFinished() {
		if(!fileComparer.isCancelled()) {
			for(int i=0;i<finishListeners.size();i++) {
				((ComparisonListener)finishListeners.get(i)).onComparisonFinished();
			}
		}
	}
	
	/**
	 * Any failure, such as a missing file on the first run or unreadable data, is logged and
	 * returns null, which runComparison then replaces with an empty map.
	 */
	private HashMap loadCache(String path) {
		HashMap ret = null;
		synchronized (cacheLock) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(path);
				ObjectInputStream ois = new ObjectInputStream(in);
				ret = (HashMap)ois.readObject();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				try {
					if(in!=null) in.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Also drops every registered listener and tracker, so a task cannot report to them again.
	 */
	private void clearLists() {
		try {
			leftItems.clear();
			rightItems.clear();
			leftEntries.clear();
			rightEntries.clear();
			finishListeners.clear();
			progressListeners.clear();
			pendingItems.clear();
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	private void saveCache(HashMap cache, String path) {
		synchronized (cacheLock) {
			FileOutputStream out = null;
			ObjectOutputStream oos = null;
			try {
				out = new FileOutputStream(path);
				oos = new ObjectOutputStream(out);
				oos.writeObject(cache);
				// Closing the object stream also closes the file stream, and setting it to null
				// keeps the finally block from closing it twice.
				oos.close(); oos = null;
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				try {
					if(oos!=null) oos.close();
					else if(out!=null) out.close();
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}
	
	public void addProgressListener(ProgressTracker p) {
		this.progressListeners.add(p);
	}
	
	public void addFinishListener(ComparisonListener p) {
		this.finishListeners.add(p);
	}

	@Override
	protected Void doInBackground(Integer... params) {
		try {
			runComparison();
		} catch(Exception e) {
			AppLog.logThrowable(e);
			notifyFinished();
		}
		if(stopped) clearLists();
		return null;
	}
	
	/**
	 * The order matters: alignment needs both listings, ids need equal-length lists, and the
	 * controller gets the rows before compareAll fills in their states.
	 */
	public void runComparison() {
		resultCache = loadCache(cachePath);
		if(resultCache==null) 
			resultCache = new HashMap();
		try {
			listFiles();
			differ = new TransferListener(leftItems, rightItems, settings, filter);
			differ.compute();
			padAligned();
			trimCommonEntries();
			padToSameSize();
			assignIds();
			// Code 1 makes onProgressUpdate pass the padded entry lists to the controller.
			publishProgress(leftState);
			compareAll();
			notifyFinished();
		} finally {
			// Saves even after an exception or a stop, then empties the in-memory map, so later
			// lookups on this task miss.
			saveCache(resultCache, cachePath);
			resultCache.clear();
		}
	}
	
	/**
	 * Calls after the first one do nothing. Cancelling the comparer ends the loops in compareAll
	 * and matchEntry.
	 */
	public void stopTask() {
		if(!stopped) {
			stopped = true;
			fileComparer.setCancelled(true);
		}
	}
	
	/**
	 * Once the task is stopped nothing more is stored, so a stopped run adds no new results to the
	 * saved cache.
	 */
	public void putCachedResult(CompareNode entry1, CompareNode entry2, boolean isSame) {
		try {
			if(stopped) return;
			String key = StringUtil.normalize(entry1.getPath()) + "#@#" + StringUtil.normalize(entry2.getPath());
			resultCache.put(key, Boolean.valueOf(isSame));
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * Keeps the text and sends it as a what=5 message, the same message that sendStatusMessage
	 * sends without keeping it.
	 */
	public void setStatusText(String text) {
		statusText = text;
		if(handler!=null) {
			Message msg = handler.obtainMessage(5, 1, 0, text);
			handler.sendMessage(msg);
		}
	}
	
	public void sendStatusMessage(String text) {
		if(handler!=null) {
			Message msg = handler.obtainMessage(5, 1, 0, text);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Releases the node lists and listeners once the background work is over.
		clearLists();
		if(!fileComparer.isCancelled()) {
			if(isCancelled()) {
				
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Code 1 passes the aligned lists and the size limit to the controller, code 2 only
		// signals a change, and any other code is ignored.
		switch(values[0]) {
		case leftState:
			callback.updateList(leftEntries, rightEntries, sizeLimit);
			break;
		case rightState:
			callback.notifyChanged();
			break;
		}
	}
}
