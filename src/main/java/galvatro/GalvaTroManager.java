/*
 * A single process-wide instance wraps one root shell started with "su" and turns shell commands
 * into directory listings. `runCommand` wraps command lines in a counting command, blocks in
 * `execute` until the shell has handled it, and keeps the output that comes before the end marker.
 * `listEntries` and `listFiles` parse `ls` output obtained this way. `startShell` must run before
 * `execute`, because `execute` uses the shell field directly. Listeners are held as weak
 * references and are notified by the shell once it has started.
 */
package galvatro;

import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rootfile.ChildFileEntry;
import rootfile.FileEntry;
import rootfile.FileFilter2;
import org.test.flashtest.util.AppLog;
import shell.command.CountingCommand;
import shell.command.ShellCommand;

public class GalvaTroManager {
	private final String tag = "GalvaTroMgr";
	private static GalvaTroManager instance = new GalvaTroManager();
	private RootShell shell;
	/**
	 * Set by `startShell`; `cancelShell` checks it so that cancel is called only after a shell
	 * exists.
	 */
	public boolean shellRunning = false;
	/**
	 * Incremented for each command the listing methods run, so each command gets its own id.
	 */
	private int commandCount = 0;
	/**
	 * Holds `WeakReference<Listener>` entries; the loops below skip cleared references rather than
	 * removing them.
	 */
	private Vector listeners = new Vector();

	private GalvaTroManager() {
	}

	public static GalvaTroManager getInstance() {
		return instance;
	}

	/**
	 * Compares by identity, so the same listener object is never added twice.
	 */
	public void addListener(Listener listener) {
		boolean alreadyInList = false;
		for (int i = 0; i < listeners.size(); i++) {
			@SuppressWarnings("unchecked")
			WeakReference<Listener> ref = (WeakReference<Listener>) listeners.get(i);
			if ((ref == null) || (ref.get() == null))
				continue;
			if (ref.get() == listener) {
				alreadyInList = true;
				break;
			}
		}
		
		if (!alreadyInList) {
			listeners.add(new WeakReference<Listener>(listener));
		}
	}
	

	public synchronized void cancelShell() {
		if (shellRunning) {
			shell.cancel();
		}
	}

	/**
	 * Returns `execute`'s result. The result buffer gets the trimmed text before the marker only
	 * on success and only when the marker is not at index 0. For example, the output
	 * "a\nb\nF*D^W@#FGF ... 0" appends "a\nb", while output that starts with the marker appends
	 * nothing. A timeout of 0 or less keeps the command's default timeout.
	 */
	public boolean runCommand(int id, String[] cmds, StringBuilder result, int timeoutMillis) {
		boolean success = false;
		try {
			final StringBuilder output = new StringBuilder();
			ShellCommand sc = new CountingCommand(id, cmds) {
				@Override
				public void onTimedOut() {
					AppLog.logDebug(tag, "onTimeout");
				}

				@Override
				public void onData(byte[] data, int offset, int size, boolean isMarker) {
					super.onData(data, offset, size, isMarker);
					// Data that arrives after the command is finished or failed is not collected.
					if (finished || failed) {
						return;
					}
					String s = new String(data, offset, size);
					output.append(s);
				}
			};
			if (timeoutMillis > 0) {
				sc.setTimeoutMs(timeoutMillis);
			}
			// Returns only after `RootShell.execute` has waited for the command, and `execute` is
			// synchronized, so commands run one at a time.
			success = getInstance().execute(sc); 
			if (!success) {
				AppLog.logDebug(tag, "Fail (" + cmds[0] + ")");
			}
			if (success) {
				String res = output.toString();
				int index = res.indexOf("F*D^W@#FGF");
				if (index > 0) {
					String s = res.substring(0, index).trim();
					result.append(s);
				} 
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		
		return success;
	}
	
	/**
	 * `resultRef[0]` reports whether the `ls` succeeded. The method returns an empty array, never
	 * null, on failure or exception.
	 */
	public ChildFileEntry[] listEntries(File dir, boolean[] resultRef) {
		ChildFileEntry[] results = null;
		
		try {
			StringBuilder output = new StringBuilder();
			String[] commands = new String[] {"ls -a -l " + ShellCommand.quote(dir.getPath())};
			resultRef[0] = runCommand(commandCount++, commands, output, 0); 
			if (resultRef[0]) {
				String[] lines = output.toString().split("\n");
				
				// A single line starting with "l" means `dir` itself is a symlink listed as one
				// entry, so the text after "-> " is listed instead. For example, "lrwxrwxrwx ...
				// sdcard -> /storage/emulated/0" re-lists /storage/emulated/0. If there is no
				// arrow, the same path is listed again.
				if (lines.length == 1 && lines[0].startsWith("l")) {
					int index = lines[0].indexOf("-> ");
					String sourceDir = dir.getPath(); 
					if (index > -1) {
						sourceDir = lines[0].substring(index + 3);
					}
					output.delete(0, output.length());
					commands = new String[] {"ls -a -l " + ShellCommand.quote(sourceDir)};
					resultRef[0] = runCommand(commandCount++, commands, output, 0);
					if (resultRef[0]) {
						lines = output.toString().split("\n");
					}
				}
				
				int count = lines.length;
				ArrayList<ChildFileEntry> files = new ArrayList<ChildFileEntry>();
				Hashtable<File, Long> dirTimestamps = new Hashtable<File, Long>();
				Vector<FileEntry> dirs = new Vector<FileEntry>();
				for (int i = 0; i < count; i++) {
					FileEntry cfe = new FileEntry(lines[i]);
					if (!cfe.isValid()) {
						continue;
					}
					if (".".equals(cfe.getName())) continue;
					if ("..".equals(cfe.getName())) continue;
					if (TextUtils.isEmpty(cfe.getName())) continue;
					if (cfe.isDirectory()) {
						dirs.add(cfe);
					}
					
					// Children keep `dir` as their parent even when the listing came from the link
					// target.
					ChildFileEntry childEntry = new ChildFileEntry(dir, cfe); 
					files.add(childEntry);
				}
				
				// A second `ls -d` over all subdirectories fetches each directory's own size and
				// time. Its lines are matched to `dirs` by position, so they are applied only when
				// the line count equals the number of directories.
				if (dirs.size() > 0) {
					StringBuilder lsCmd = new StringBuilder("ls -l -a -d");
					for (FileEntry fe : dirs) {
						lsCmd.append( " " + ShellCommand.quote(fe.getPath()));
					}
					
					StringBuilder newOutput = new StringBuilder();
					boolean res = runCommand(commandCount++, new String[]{lsCmd.toString()}, newOutput, 0);
					String[] newLines = newOutput.toString().split("\n");
					if (res) {
						if (newLines != null && newLines.length > 0 && newLines.length == dirs.size()) {
							for (int i = 0; i < newLines.length; i++) {
								FileEntry ff = new FileEntry(newLines[i]);
								if (ff.isValid()) {
									dirs.get(i).setSize(ff.getSize());
									dirs.get(i).setTime(ff.getTime());
								}
							}
						}
					}
					dirs.clear();
				}
				
				results = files.toArray(new ChildFileEntry[files.size()]);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		
		if (results == null) {
			results = new ChildFileEntry[0];
		}

		return results;
	}
	
	/**
	 * Keeps only lines starting "d " or "ld " from the `ls -F` output and returns them as Files
	 * under `dir`. A null or cancelled filter yields an empty array even when `resultRef[0]` is
	 * true.
	 */
	public File[] listFiles(File dir, boolean[] resultRef, FileFilter2 filter2) {
		File[] results = null;
		
		try {
			StringBuilder output = new StringBuilder();
			resultRef[0] = runCommand(commandCount++, new String[] {"ls -F " + ShellCommand.quote(dir.getPath())}, output, 0);
			if (resultRef[0] && filter2 != null && !filter2.cancelled) {
				String[] lines = output.toString().split("\n");
				
				// A single line starting with "ld" means `dir` is itself a link to a directory. It
				// is resolved with `ls -a -l`, and the target is listed with `ls -F`. If that long
				// listing is not exactly one line, the result is empty.
				if (lines != null && lines.length == 1 && lines[0].startsWith("ld")) {
					output.delete(0, output.length());
					resultRef[0] = runCommand(commandCount++, new String[] {"ls -a -l " + ShellCommand.quote(dir.getPath())}, output, 0);
					if (resultRef[0] && !filter2.cancelled) {
						lines = output.toString().split("\n");
						
						if (lines == null || lines.length != 1) {
							lines = null;
						} else {
							int index = lines[0].indexOf("-> ");
							String sourceDir = dir.getPath(); 
							if (index > -1) {
								sourceDir = lines[0].substring(index + 3);
							}
							output.delete(0, output.length());
							resultRef[0] = runCommand(commandCount++, new String[] {"ls -F " + ShellCommand.quote(sourceDir)}, output, 0);
							if (resultRef[0]) {
								lines = output.toString().split("\n");
							} else {
								lines = null;
							}
						}
					} else {
						lines = null;
					}
				}
				
				if (lines != null) {
					int count = lines.length;
					ArrayList<File> files = new ArrayList<File>();
					for (int i = 0; i < count; i++) {
						String tmp = lines[i]; 
						// Strips the prefix: three characters for "ld ", two for "d ". For
						// example, "d Download" becomes `new File(dir, "Download")`.
						if (tmp.startsWith("ld ")) {
							files.add(new File(dir, tmp.substring(3).trim()));
						} else if (tmp.startsWith("d ")) {
							files.add(new File(dir, tmp.substring(2).trim()));
						}
					}
					
					results = files.toArray(new File[files.size()]);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		
		if (results == null) {
			results = new File[0];
		}

		return results;
	}
	
	/**
	 * Called by `RootShell` once its reader and writer threads are running.
	 */
	public void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			@SuppressWarnings("unchecked")
			WeakReference<Listener> ref = (WeakReference<Listener>) listeners.get(i);
			if ((ref == null) || (ref.get() == null))
				continue;
			ref.get().onUpdate();
		}
	}
	
	/**
	 * Removes only the first entry whose referent is `l`, compared by identity.
	 */
	public void removeListener(Listener l) {
		for (int i = 0; i < listeners.size(); i++) {
			@SuppressWarnings("unchecked")
			WeakReference<Listener> ref = (WeakReference<Listener>) listeners.get(i);
			if ((ref == null) || (ref.get() == null))
				continue;
			if (ref.get() == l) {
				listeners.remove(i);
				break;
			}
		}
	}
	
	/**
	 * `startShell` must have been called first; otherwise `shell` is null.
	 */
	public synchronized boolean execute(ShellCommand command) {
		return shell.execute(command);
		
	}
	
	/**
	 * Creates and starts the shell only once; later calls do nothing.
	 */
	public synchronized void startShell() {
		if (shell == null) {
			shell = new RootShell("su");
			shell.start();
			shellRunning = true;
		}
	}
	

}
