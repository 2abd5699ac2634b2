// Stand-in for the app's native libunrar-jni.so (no registry serves it); the work is handed on to junrar.
package decorder.scapDec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.junrar.Archive;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.rarfile.FileHeader;

/**
 * Stand-in for libunrar-jni.so, the app's JNI build of unrar that UnRar loads with
 * System.loadLibrary("unrar-jni") and that no registry serves. It hands the work on to junrar and
 * reports through UnRar's static callbacks (onTotalFileCnt, onFileStart, onFileEnd,
 * onFileInfoList), called by name as the native library does.
 */
public final class UnrarJni {
	public static final int SUCCESS = 0;
	public static final int FAIL = -1;
	public static final int BAD_ARCHIVE = 13;
	public static final int EOPEN = 15;
	public static final int ECREATE = 16;
	public static final int MISSING_PASSWORD = 22;
	public static final int BAD_PASSWORD = 24;

	private static volatile boolean cancelled;

	private UnrarJni() {
	}

	/** Checks that junrar is there; a failure is reported as UnsatisfiedLinkError. */
	public static void load() {
		try {
			Class.forName("com.github.junrar.Archive", false, UnrarJni.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new UnsatisfiedLinkError("unrar engine: " + e.getMessage());
		}
	}

	public static int cancel() {
		cancelled = true;
		return SUCCESS;
	}

	private static void callback(String name, Class<?>[] types, Object... args) {
		try {
			Class<?> c = Class.forName("decorder.scapDec.UnRar", false, UnrarJni.class.getClassLoader());
			Method m = c.getMethod(name, types);
			m.invoke(null, args);
		} catch (Exception e) {
			// no listener side
		}
	}

	private static String nameOf(FileHeader h) {
		String name = h.getFileName();
		return name == null ? "" : name.replace('\\', '/');
	}

	private static Archive open(String path, String password) throws RarException, IOException {
		return password != null && password.length() > 0 ? new Archive(new File(path), password) : new Archive(new File(path));
	}

	/**
	 * Lists the archive through onFileInfoList, one line per entry:
	 * name|packed size|size|1 for a folder|modification time|1 if encrypted|index.
	 */
	public static int list(String archivePath, String password) {
		cancelled = false;
		Archive archive = null;
		try {
			archive = open(archivePath, password);
			List<FileHeader> headers = archive.getFileHeaders();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String[] lines = new String[headers.size()];
			boolean encrypted = archive.isEncrypted();
			for (int i = 0; i < lines.length; i++) {
				FileHeader h = headers.get(i);
				Date date = h.getMTime();
				lines[i] = nameOf(h) + "|" + h.getFullPackSize() + "|" + h.getFullUnpackSize() + "|" + (h.isDirectory() ? 1 : 0)
						+ "|" + (date != null ? fmt.format(date) : "") + "|" + (h.isEncrypted() ? 1 : 0) + "|" + i;
				encrypted |= h.isEncrypted();
			}
			callback("onTotalFileCnt", new Class<?>[]{int.class}, lines.length);
			callback("onFileInfoList", new Class<?>[]{String[].class}, (Object) lines);
			return encrypted && (password == null || password.length() == 0) ? MISSING_PASSWORD : SUCCESS;
		} catch (UnsupportedRarEncryptedException e) {
			return password == null || password.length() == 0 ? MISSING_PASSWORD : BAD_PASSWORD;
		} catch (RarException e) {
			return BAD_ARCHIVE;
		} catch (IOException e) {
			return EOPEN;
		} finally {
			close(archive);
		}
	}

	/** Extracts every entry, or those whose indices are given, into outDir. */
	public static int extract(String outDir, String archivePath, String password, long[] selected, int selectedCount) {
		cancelled = false;
		Archive archive = null;
		try {
			archive = open(archivePath, password);
			List<FileHeader> headers = archive.getFileHeaders();
			List<FileHeader> chosen = new ArrayList<FileHeader>();
			if (selected != null) {
				for (int i = 0; i < Math.min(selectedCount, selected.length); i++) {
					int idx = (int) selected[i];
					if (idx >= 0 && idx < headers.size()) {
						chosen.add(headers.get(idx));
					}
				}
			} else {
				chosen.addAll(headers);
			}
			if ((password == null || password.length() == 0) && archive.isEncrypted()) {
				return MISSING_PASSWORD;
			}
			callback("onTotalFileCnt", new Class<?>[]{int.class}, chosen.size());
			File root = new File(outDir);
			String rootPath = root.getCanonicalPath() + File.separator;
			for (FileHeader h : chosen) {
				if (cancelled) {
					return FAIL;
				}
				if (h.isEncrypted() && (password == null || password.length() == 0)) {
					return MISSING_PASSWORD;
				}
				String name = nameOf(h);
				File target = new File(root, name);
				if (!target.getCanonicalPath().startsWith(rootPath)) {
					return ECREATE;
				}
				callback("onFileStart", new Class<?>[]{String.class, int.class}, name, (int) h.getFullUnpackSize());
				if (h.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						archive.extractFile(h, out);
					} finally {
						out.close();
					}
					if (h.getMTime() != null) {
						target.setLastModified(h.getMTime().getTime());
					}
				}
				callback("onFileEnd", new Class<?>[]{String.class, int.class}, name, (int) h.getFullUnpackSize());
			}
			return SUCCESS;
		} catch (CrcErrorException e) {
			return password != null && password.length() > 0 ? BAD_PASSWORD : BAD_ARCHIVE;
		} catch (UnsupportedRarEncryptedException e) {
			return password == null || password.length() == 0 ? MISSING_PASSWORD : BAD_PASSWORD;
		} catch (RarException e) {
			return password != null && password.length() > 0 ? BAD_PASSWORD : BAD_ARCHIVE;
		} catch (IOException e) {
			return ECREATE;
		} finally {
			close(archive);
		}
	}

	private static void close(Archive archive) {
		if (archive != null) {
			try {
				archive.close();
			} catch (IOException e) {
				// closing
			}
		}
	}
}
