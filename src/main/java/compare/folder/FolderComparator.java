package compare.folder;

import fc.app.FolderCompareJni;
import fc.filecomparator.CompareTask2;

import compare.CompareNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Every method checks cancelled first, so once it is set all remaining comparisons report "not
 * equal".
 */
public class FolderComparator {

    private CompareTask2 task;
	private boolean compareContents = true;
	private boolean recursive = true;
	private boolean caseSensitive = true;
	private boolean cancelled;
    private FolderCompareJni folderCompareJni;
    
	public FolderComparator(CompareTask2 task) {
	    this.task = task;
	    folderCompareJni= new FolderCompareJni();
	}

	/**
	 * @param nodea  Directory A
	 * @param nodeb  Directory B
	 * @param dir1  Base path of A
	 * @param dir2  Base path of B
	 * @return boolean Whether A and B are equal
	 */
	private boolean compareDirectories(CompareNode nodea, CompareNode nodeb, String dir1, String dir2) {
		if (cancelled) {
			return false;
		}
        task.setStatusText(nodea.getPath()); // update status text

		File a = nodea.getFile();
		File b = nodeb.getFile();

		// listFiles returns null for something unreadable or not a directory. That counts as
		// empty, so two such directories compare equal.
		File[] aFiles = a.listFiles();
		File[] bFiles = b.listFiles();

		int aSize = (null != aFiles && aFiles.length > 0) ? aFiles.length : 0;
	    int bSize = (null != bFiles && bFiles.length > 0) ? bFiles.length : 0;

	    // Child counts are recorded before any early return, so they are set even when the
	    // directories differ.
	    nodea.setChildCount(aSize);
	    nodeb.setChildCount(bSize);

	    // Directories both have 0 files so we will say that they are equal
		if (aSize == 0 && bSize == 0) {
			return true;
		}

		// Directories have different number of files
		if (aSize != bSize) {
			return false;
		}

		// Each entry of A must match some entry of B by name, type and content. That is up to
		// aSize*bSize calls to compareNodes, and B entries are not consumed by a match.
		for (int i = 0; i < aSize; i++) {
		    boolean matchFound = false;
		    for (int j = 0; j < bSize; j++) {
		        if (cancelled) {
	                return false;
	            }
		        // Fresh entries and nodes are built for every pair. dir1 and dir2 pass down
		        // unchanged, so relative paths stay rooted at the top-level folders.
		        FileEntry fentrya = new FileEntry();
	            fentrya.setFile(aFiles[i], dir1);
	            CompareNode subnodea = new CompareNode(fentrya, false, -1, 1);
		        FileEntry fentryb = new FileEntry();
		        fentryb.setFile(bFiles[j], dir2);
		        CompareNode subnodeb = new CompareNode(fentryb, false, -1, 1);
		        boolean result = compareNodes(subnodea, subnodeb, dir1, dir2);
		        if (result == true) {
		            matchFound = true;
		            break;
		        }
		    }
		    if (!matchFound) {
		        return false;
		    }
		}

		return true;
	}

	/**
	 * Compares both files to see if they are equal.
	 *
	 * @param nodea The first file to compare
	 * @param nodeb The second file to compare
	 * @return boolean Whether the files are equal or not
	 */
	private boolean compareFiles(CompareNode nodea, CompareNode nodeb) {
	    if (cancelled) {
            return false;
        }
        File a = nodea.getFile();
        File b = nodeb.getFile();
	    task.setStatusText(nodea.getPath());
		// Anything other than two regular files, such as special files, is reported unequal.
		if(a.isFile() && b.isFile()) {
			if(a.length() != b.length()) {
				return false;
			}
			// With content comparison off, equal length alone counts as equal.
			if (!compareContents) {
				return true; //optimized case
			}
			if (FolderCompareJni.isAvailable()){
			    return folderCompareJni.filesEqual(a.getAbsolutePath(), b.getAbsolutePath());
			} else {
			    return compareFileContents(a, b);
			}
		}

		return false;
	}

	/**
	 * This is a quick comparison using a Java FileInputStream. If the files are different
	 * sizes we will automatically return as not equal before comparing.
	 *
	 * @param a File1
	 * @param b File2
	 * @return boolean Whether the files are equal or not
	 */
	private boolean compareFileContents(File a, File b) {
	    if (cancelled) {
            return false;
        }
		if (a.length() != b.length()) {
			// why read all that data for nothing?
			return false;
		}

		InputStream streamA = null, streamB = null;
		try {
			streamA = new FileInputStream(a);
			streamB = new FileInputStream(b);
			boolean result = streamsEqual(streamA, streamB);
			streamA.close();
			streamB.close();
			// Nulled so the finally block does not close the streams a second time.
			streamA = streamB = null;
			return result;
		} catch (Exception e) {
			// Any open or read error is reported as "not equal".
			return false;
		} finally {
			try {
				if (streamA != null) {
					streamA.close();
				}
				if (streamB != null) {
					streamB.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @param streamA InputStream a to compare with stream b
	 * @param streamB InputStream b to compare with stream a
	 * @return boolean Whether the streams are equal or not
	 */
	private boolean streamsEqual(InputStream streamA, InputStream streamB) {
		if (streamA == streamB) {
			return true;
		}
		if (streamA == null && streamB == null) {
			return true;
		}
		if (streamA == null || streamB == null) {
			return false;
		}

		try {
			// 64K should cover disk pages and file stream buffering, worst case.
			byte[] buf1 = new byte[0x10000];
			byte[] buf2 = new byte[0x10000];
			int nread1 = -1, nread2 = -1;
			do {
				// read from a
				int totalA = 0;
				// read may return fewer bytes than asked, so it loops until the 64K buffer is full
				// or the stream ends.
				while (totalA < buf1.length) {
					nread1 = streamA.read(buf1, totalA, buf1.length - totalA);
					if (nread1 < 0) {
						break;
					}
					totalA += nread1;
	                if (cancelled) {
	                    return false;
	                }

				}
				// read from b
				int totalB = 0;
				while (totalB < buf2.length) {
					nread2 = streamB.read(buf2, totalB, buf2.length - totalB);
					if (nread2 < 0) {
						break;
					}
					totalB += nread2;
	                if (cancelled) {
	                    return false;
	                }
				}
				// compare what we read
				if (totalA != totalB) {
					return false;
				}
				// compare buffer contents
				if (totalA != buf1.length) {
					Arrays.fill(buf1, totalA, buf1.length, (byte) 0);
					Arrays.fill(buf2, totalB, buf2.length, (byte) 0);
				}
				if (!Arrays.equals(buf1, buf2)) {
					return false;
				}
				if (cancelled) {
					return false;
				}
			} while (nread1 >= 0 && nread2 >= 0);
			// Equal only if both streams reached the end. A file of exactly 65536 bytes takes a
			// second pass that reads 0 bytes and then sees -1.
			return nread1 < 0 && nread2 < 0;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Figures out whether the files are directories (calls compareDirectories)
	 * or whether they are files (calls compareFiles)
	 * note: we compare the files by name.
	 *
	 * @param nodea File a Path to compare path b with
	 * @param nodeb File b Path to compare path a with
	 * @param dir1  Base path of a
	 * @param dir2  Base path of b
	 * @return boolean Whether the files are equal or not
	 */
	public boolean compareNodes(CompareNode nodea, CompareNode nodeb, String dir1, String dir2) {
		if (cancelled) {
			return false;
		}
		//If one file is a directory and the other isn't then we know they aren't equal
		if(nodea.getFile().isDirectory() != nodeb.getFile().isDirectory()) {
			return false;
		}
		//If their file name (ignoring full path) isn't equal then we know the files aren't equal
		if (caseSensitive) {
			if(!nodea.getFile().getName().equals(nodeb.getFile().getName())) {
				return  false;
			}
		} else {
			if(!nodea.getFile().getName().equalsIgnoreCase(nodeb.getFile().getName())) {
				return false;
			}
		}

		//Compare the directories
		if (nodea.getFile().isDirectory()) {
		    // Without recursion, directories with the same name count as equal and their entries
		    // are not marked.
		    if (!recursive) {
	            return true; // optimized case
	        }
		    // check result in the cache
		    boolean[] foundInCache = {false};
		    // Looks up the cache. foundInCache[0] tells a cached false apart from a miss.
		    // Directory results are only read here, never stored.
		    boolean cached = task.getCachedResult(nodea, nodeb, foundInCache);
            boolean result;
            if (foundInCache[0]) {
                // we have the result
                result = cached;
            } else {
                // recursively compare using brute force algorithm
    		    result = compareDirectories(nodea, nodeb, dir1, dir2);
            }
		    // mark both entries as compared
		    nodea.getEntry().setDirty(false);
		    nodeb.getEntry().setDirty(false);
		    nodea.getEntry().setEqual(result);
		    nodeb.getEntry().setEqual(result);
		    nodea.getEntry().setCompared(true);
		    nodeb.getEntry().setCompared(true);
		    return result;
		} else {
		    // check result in the cache
            boolean[] foundInCache = {false};
            // only files are cached
            boolean cached = task.getCachedResult(nodea, nodeb, foundInCache);
            boolean result;
            if (foundInCache[0]) {
                // we have the result
                result = cached;
            } else {
                // compute result and cache it
                result = compareFiles(nodea, nodeb);
                // Only file results are written to the cache.
                task.putCachedResult(nodea, nodeb, result);
            }
            // mark both entries as compared
            nodea.getEntry().setDirty(false);
            nodeb.getEntry().setDirty(false);
            nodea.getEntry().setEqual(result);
            nodeb.getEntry().setEqual(result);
            nodea.getEntry().setCompared(true);
            nodeb.getEntry().setCompared(true);
            return result;
 		}
	}

	public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    

}
