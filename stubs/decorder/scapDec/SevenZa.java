// Stand-in for the app's native lib7za.so (no registry serves it); the work is handed on to 7-Zip-JBinding.
package decorder.scapDec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.impl.VolumedArchiveInStream;

/**
 * Stand-in for lib7za.so, the app's JNI build of p7zip that Un7Zip loads with
 * System.loadLibrary("7za") and that no registry serves. It takes the same 7za-style arguments
 * ("x"/"l"/"a", "-p&lt;password&gt;", "-o&lt;folder&gt;", the archive path, ...) and hands the work on to
 * 7-Zip-JBinding. Like the native library it reports through Un7Zip's static callbacks
 * (onTotalFileCnt, onFileStart, onFileEnd, onFileInfoList), called by name.
 */
public final class SevenZa {
	public static final int OK = 0;
	public static final int FATAL = 2;
	public static final int NO_PASSWORD = 20;
	public static final int WRONG_PASSWORD = 21;
	public static final int USER_BREAK = 255;

	private static volatile boolean cancelled;
	private static volatile int progress;

	private SevenZa() {
	}

	/** Loads 7-Zip-JBinding's native library; a failure is reported as UnsatisfiedLinkError. */
	public static void load() {
		try {
			if (!SevenZip.isInitializedSuccessfully()) {
				SevenZip.initSevenZipFromPlatformJAR();
			}
		} catch (Throwable e) {
			UnsatisfiedLinkError err = new UnsatisfiedLinkError("7-Zip engine: " + e.getMessage());
			err.initCause(e);
			throw err;
		}
	}

	public static int cancel() {
		cancelled = true;
		return 0;
	}

	public static int getProgressValue() {
		return progress;
	}

	/** The 7za-style arguments of one call. */
	static final class Args {
		String password = "";
		String outDir = "";
		String archive = "";
		String type = "";
		int level = 5;
		long volumeSize;

		static Args parse(String... a) {
			Args r = new Args();
			for (int i = 1; i < a.length; i++) {
				String s = a[i];
				if (s == null || s.length() == 0) {
					continue;
				}
				if (s.startsWith("-p")) {
					r.password = s.substring(2);
				} else if (s.startsWith("-o")) {
					r.outDir = s.substring(2);
				} else if (s.startsWith("-t")) {
					r.type = s.substring(2);
				} else if (s.startsWith("-mx=")) {
					r.level = Integer.parseInt(s.substring(4));
				} else if (s.startsWith("-v")) {
					String v = s.substring(2).toLowerCase(Locale.ROOT);
					long unit = v.endsWith("m") ? 1048576L : v.endsWith("k") ? 1024L : 1L;
					if (unit > 1) {
						v = v.substring(0, v.length() - 1);
					}
					r.volumeSize = Long.parseLong(v) * unit;
				} else if (r.archive.length() == 0) {
					r.archive = s;
				}
			}
			return r;
		}
	}

	private static void callback(String name, Class<?>[] types, Object... args) {
		try {
			Class<?> c = Class.forName("decorder.scapDec.Un7Zip", false, SevenZa.class.getClassLoader());
			Method m = c.getMethod(name, types);
			m.invoke(null, args);
		} catch (Exception e) {
			// no listener side
		}
	}

	private static void fileStart(String name, long length) {
		callback("onFileStart", new Class<?>[]{String.class, int.class}, name, (int) length);
	}

	private static void fileEnd(String name, long length) {
		callback("onFileEnd", new Class<?>[]{String.class, int.class}, name, (int) length);
	}

	private static void totalCount(int count) {
		callback("onTotalFileCnt", new Class<?>[]{int.class}, count);
	}

	private static void fileList(String[] lines) {
		callback("onFileInfoList", new Class<?>[]{String[].class}, (Object) lines);
	}

	/** An open archive with the file handles it holds. */
	private static final class Opened {
		IInArchive archive;
		final List<RandomAccessFile> files = new ArrayList<RandomAccessFile>();
		boolean passwordAsked;

		void close() {
			try {
				if (archive != null) {
					archive.close();
				}
			} catch (Exception e) {
				// closing
			}
			for (RandomAccessFile f : files) {
				try {
					f.close();
				} catch (IOException e) {
					// closing
				}
			}
		}
	}

	private static class OpenCallback implements IArchiveOpenCallback, ICryptoGetTextPassword, IArchiveOpenVolumeCallback {
		final Opened opened;
		final String password;
		final Map<String, RandomAccessFile> volumes = new HashMap<String, RandomAccessFile>();
		String current;

		OpenCallback(Opened opened, String password) {
			this.opened = opened;
			this.password = password;
		}

		public void setTotal(Long files, Long bytes) {
		}

		public void setCompleted(Long files, Long bytes) {
		}

		public String cryptoGetTextPassword() throws SevenZipException {
			opened.passwordAsked = true;
			if (password.length() == 0) {
				throw new SevenZipException("password required");
			}
			return password;
		}

		public Object getProperty(PropID propID) {
			if (propID == PropID.NAME) {
				return current;
			}
			return null;
		}

		public IInStream getStream(String filename) throws SevenZipException {
			try {
				RandomAccessFile f = volumes.get(filename);
				if (f == null) {
					if (!new File(filename).exists()) {
						return null;
					}
					f = new RandomAccessFile(filename, "r");
					volumes.put(filename, f);
					opened.files.add(f);
				}
				current = filename;
				f.seek(0);
				return new RandomAccessFileInStream(f);
			} catch (IOException e) {
				throw new SevenZipException(e);
			}
		}
	}

	private static Opened open(String path, String password) throws SevenZipException, FileNotFoundException {
		Opened opened = new Opened();
		OpenCallback cb = new OpenCallback(opened, password);
		try {
			if (path.endsWith(".001") && path.toLowerCase(Locale.ROOT).endsWith(".7z.001")) {
				opened.archive = SevenZip.openInArchive(ArchiveFormat.SEVEN_ZIP, new VolumedArchiveInStream(path, cb), cb);
			} else if (path.endsWith(".001")) {
				opened.archive = SevenZip.openInArchive(null, new PartsInStream(path, opened.files), cb);
			} else {
				RandomAccessFile f = new RandomAccessFile(path, "r");
				opened.files.add(f);
				opened.archive = SevenZip.openInArchive(null, new RandomAccessFileInStream(f), cb);
			}
			return opened;
		} catch (SevenZipException e) {
			opened.close();
			if (opened.passwordAsked) {
				throw new PasswordException(password.length() == 0);
			}
			throw e;
		}
	}

	/** The parts name.001, name.002, ... of a byte-split archive read as one stream, as 7za opens them. */
	private static final class PartsInStream implements IInStream {
		private final List<RandomAccessFile> parts = new ArrayList<RandomAccessFile>();
		private final List<Long> starts = new ArrayList<Long>();
		private long length;
		private long position;

		PartsInStream(String first, List<RandomAccessFile> opened) throws FileNotFoundException {
			String base = first.substring(0, first.length() - 3);
			for (int i = 1; new File(base + String.format(Locale.US, "%03d", i)).isFile(); i++) {
				RandomAccessFile f = new RandomAccessFile(base + String.format(Locale.US, "%03d", i), "r");
				opened.add(f);
				parts.add(f);
				starts.add(length);
				try {
					length += f.length();
				} catch (IOException e) {
					throw new FileNotFoundException(e.getMessage());
				}
			}
		}

		public long seek(long offset, int origin) {
			position = (origin == SEEK_SET ? 0 : origin == SEEK_CUR ? position : length) + offset;
			return position;
		}

		public int read(byte[] data) throws SevenZipException {
			for (int i = parts.size() - 1; i >= 0; i--) {
				if (position >= starts.get(i)) {
					try {
						RandomAccessFile f = parts.get(i);
						f.seek(position - starts.get(i));
						int n = f.read(data);
						if (n <= 0) {
							return 0;
						}
						position += n;
						return n;
					} catch (IOException e) {
						throw new SevenZipException(e);
					}
				}
			}
			return 0;
		}

		public void close() {
		}
	}

	private static final class PasswordException extends SevenZipException {
		final boolean missing;

		PasswordException(boolean missing) {
			super(missing ? "password required" : "wrong password");
			this.missing = missing;
		}
	}

	/**
	 * The entry's path; an unnamed one (the single file of a .gz or .bz2) is named as 7za names
	 * it, after the archive less its extension ("notes.txt.bz2" gives "notes.txt", "a.tgz" a.tar).
	 */
	private static String pathOf(IInArchive archive, int i, String archivePath) throws SevenZipException {
		String p = archive.getStringProperty(i, PropID.PATH);
		if (p == null || p.length() == 0) {
			String name = new File(archivePath).getName();
			int dot = name.lastIndexOf('.');
			String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
			p = dot <= 0 ? "file" + i : name.substring(0, dot) + (ext.equals("tgz") || ext.startsWith("tbz") ? ".tar" : "");
		}
		return p.replace('\\', '/');
	}

	private static boolean isFolder(IInArchive archive, int i) throws SevenZipException {
		return Boolean.TRUE.equals(archive.getProperty(i, PropID.IS_FOLDER));
	}

	private static long longProp(IInArchive archive, int i, PropID id) throws SevenZipException {
		Object v = archive.getProperty(i, id);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	/**
	 * Lists the archive through onFileInfoList, one line per entry:
	 * name|packed size|size|1 for a folder|modification time|index.
	 */
	public static int list(String... args) {
		Args a = Args.parse(args);
		cancelled = false;
		Opened opened = null;
		try {
			opened = open(a.archive, a.password);
			IInArchive archive = opened.archive;
			int n = archive.getNumberOfItems();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String[] lines = new String[n];
			boolean encrypted = false;
			for (int i = 0; i < n; i++) {
				if (cancelled) {
					return USER_BREAK;
				}
				Date date = (Date) archive.getProperty(i, PropID.LAST_MODIFICATION_TIME);
				lines[i] = pathOf(archive, i, a.archive) + "|" + longProp(archive, i, PropID.PACKED_SIZE) + "|"
						+ longProp(archive, i, PropID.SIZE) + "|" + (isFolder(archive, i) ? 1 : 0) + "|"
						+ (date != null ? fmt.format(date) : "") + "|" + i;
				encrypted |= Boolean.TRUE.equals(archive.getProperty(i, PropID.ENCRYPTED));
			}
			totalCount(n);
			fileList(lines);
			return encrypted && a.password.length() == 0 ? NO_PASSWORD : OK;
		} catch (PasswordException e) {
			return e.missing ? NO_PASSWORD : WRONG_PASSWORD;
		} catch (Exception e) {
			return FATAL;
		} finally {
			if (opened != null) {
				opened.close();
			}
		}
	}

	/** Extracts every entry, or the entries whose indices are given, into the -o folder. */
	public static int extract(long[] selected, int selectedCount, String... args) {
		final Args a = Args.parse(args);
		cancelled = false;
		progress = 0;
		Opened opened = null;
		final boolean[] missingPassword = {false};
		// the file being written, dropped when its password was missing or wrong
		final File[] current = {null};
		final OutputStream[] writing = {null};
		try {
			opened = open(a.archive, a.password);
			final IInArchive archive = opened.archive;
			int n = archive.getNumberOfItems();
			int[] indices;
			if (selected != null) {
				int count = Math.min(selectedCount, selected.length);
				indices = new int[count];
				for (int i = 0; i < count; i++) {
					indices[i] = (int) selected[i];
				}
			} else {
				indices = new int[n];
				for (int i = 0; i < n; i++) {
					indices[i] = i;
				}
			}
			totalCount(indices.length);
			final File outDir = new File(a.outDir.length() > 0 ? a.outDir : new File(a.archive).getParent());
			final String outRoot = outDir.getCanonicalPath() + File.separator;
			final int[] result = {OK};
			final boolean[] passwordAsked = {false};
			archive.extract(indices, false, new ExtractCallback() {
				long total;
				OutputStream out;
				String name;
				long length;

				public void setTotal(long t) {
					total = t;
				}

				public void setCompleted(long done) throws SevenZipException {
					if (total > 0) {
						progress = (int) (done * 100 / total);
					}
					if (cancelled) {
						throw new SevenZipException("cancelled");
					}
				}

				public String cryptoGetTextPassword() throws SevenZipException {
					passwordAsked[0] = true;
					if (a.password.length() == 0) {
						result[0] = NO_PASSWORD;
						missingPassword[0] = true;
						throw new SevenZipException("password required");
					}
					return a.password;
				}

				public ISequentialOutStream getStream(int index, ExtractAskMode mode) throws SevenZipException {
					closeOut();
					if (mode != ExtractAskMode.EXTRACT || cancelled) {
						return null;
					}
					name = pathOf(archive, index, a.archive);
					length = longProp(archive, index, PropID.SIZE);
					try {
						File target = new File(outDir, name);
						if (!target.getCanonicalPath().startsWith(outRoot)) {
							throw new SevenZipException("entry outside the folder: " + name);
						}
						fileStart(name, length);
						if (isFolder(archive, index)) {
							target.mkdirs();
							return null;
						}
						target.getParentFile().mkdirs();
						out = new FileOutputStream(target);
						writing[0] = out;
						current[0] = target;
						Date date = (Date) archive.getProperty(index, PropID.LAST_MODIFICATION_TIME);
						final File written = target;
						final long time = date != null ? date.getTime() : 0;
						final OutputStream o = out;
						pendingTime = new Runnable() {
							public void run() {
								if (time > 0) {
									written.setLastModified(time);
								}
							}
						};
						return new ISequentialOutStream() {
							public int write(byte[] data) throws SevenZipException {
								try {
									o.write(data);
								} catch (IOException e) {
									throw new SevenZipException(e);
								}
								return data.length;
							}
						};
					} catch (IOException e) {
						throw new SevenZipException(e);
					}
				}

				Runnable pendingTime;

				private void closeOut() {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							// next entry
						}
						out = null;
						writing[0] = null;
						if (pendingTime != null) {
							pendingTime.run();
							pendingTime = null;
						}
					}
				}

				public void prepareOperation(ExtractAskMode mode) {
				}

				public void setOperationResult(ExtractOperationResult r) {
					closeOut();
					if (r == ExtractOperationResult.WRONG_PASSWORD
							|| (passwordAsked[0] && (r == ExtractOperationResult.CRCERROR || r == ExtractOperationResult.DATAERROR))) {
						result[0] = WRONG_PASSWORD;
					} else if (r != ExtractOperationResult.OK && result[0] == OK) {
						result[0] = FATAL;
					}
					if (current[0] != null && (result[0] == WRONG_PASSWORD || result[0] == NO_PASSWORD)) {
						current[0].delete();
					}
					current[0] = null;
					if (name != null) {
						fileEnd(name, length);
						name = null;
					}
				}
			});
			progress = 100;
			return result[0];
		} catch (PasswordException e) {
			return e.missing ? NO_PASSWORD : WRONG_PASSWORD;
		} catch (SevenZipException e) {
			if (cancelled) {
				return USER_BREAK;
			}
			if (missingPassword[0] && current[0] != null) {
				try {
					writing[0].close();
				} catch (Exception closing) {
					// dropped below
				}
				current[0].delete();
			}
			return missingPassword[0] || (e.getMessage() != null && e.getMessage().contains("password required")) ? NO_PASSWORD : FATAL;
		} catch (Exception e) {
			return FATAL;
		} finally {
			if (opened != null) {
				opened.close();
			}
		}
	}

	/** Extract callback with the 7-Zip-JBinding progress types narrowed to long. */
	private abstract static class ExtractCallback implements IArchiveExtractCallback, ICryptoGetTextPassword {
		public abstract void setTotal(long total) throws SevenZipException;

		public abstract void setCompleted(long done) throws SevenZipException;
	}

	/**
	 * Creates a 7z archive: "a", "-t7z", "-mx=level", "-p&lt;password&gt;" or "", "-v&lt;size&gt;" or "",
	 * the archive path, the names ("a|b") and the folder they are in. With a volume size the
	 * archive is written as path.001, path.002, ...
	 */
	public static int create7z(String cmd, String type, String level, String password, String volume, String archivePath,
							   String names, String baseDir) {
		Args a = Args.parse(cmd, type, level, password, volume);
		cancelled = false;
		progress = 0;
		final List<File> files = new ArrayList<File>();
		final List<String> paths = new ArrayList<String>();
		for (String name : names.split("\\|")) {
			if (name.length() > 0) {
				collect(new File(baseDir, name), name, files, paths);
			}
		}
		File target = new File(archivePath);
		RandomAccessFile raf = null;
		IOutCreateArchive7z out = null;
		boolean ok = false;
		try {
			raf = new RandomAccessFile(target, "rw");
			raf.setLength(0);
			out = SevenZip.openOutArchive7z();
			out.setLevel(a.level);
			if (a.password.length() > 0) {
				out.setHeaderEncryption(true);
			}
			totalCount(files.size());
			// Only a callback that answers the password makes 7-Zip encrypt.
			CreateCallback callback = a.password.length() > 0
					? new PasswordCreateCallback(files, paths, a.password) : new CreateCallback(files, paths);
			out.createArchive(new RandomAccessFileOutStream(raf), files.size(), callback);
			ok = true;
		} catch (Exception e) {
			ok = false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				ok = false;
			}
		}
		if (!ok || cancelled) {
			target.delete();
			return cancelled ? USER_BREAK : FATAL;
		}
		if (a.volumeSize > 0 && target.length() > a.volumeSize) {
			try {
				split(target, a.volumeSize);
			} catch (IOException e) {
				return FATAL;
			}
		}
		progress = 100;
		return OK;
	}

	private static void collect(File f, String path, List<File> files, List<String> paths) {
		files.add(f);
		paths.add(path);
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					collect(c, path + "/" + c.getName(), files, paths);
				}
			}
		}
	}

	private static void split(File archive, long size) throws IOException {
		byte[] buf = new byte[65536];
		InputStream in = new FileInputStream(archive);
		try {
			int part = 1;
			int len = 0;
			while (len != -1) {
				File vol = new File(archive.getPath() + String.format(Locale.US, ".%03d", part++));
				OutputStream out = new FileOutputStream(vol);
				try {
					long written = 0;
					while (written < size && (len = in.read(buf, 0, (int) Math.min(buf.length, size - written))) != -1) {
						out.write(buf, 0, len);
						written += len;
					}
				} finally {
					out.close();
				}
				if (vol.length() == 0) {
					vol.delete();
				}
			}
		} finally {
			in.close();
		}
		archive.delete();
	}

	private static class CreateCallback implements IOutCreateCallback<IOutItem7z> {
		private final List<File> files;
		private final List<String> paths;
		private long total;
		private int startedIndex = -1;

		CreateCallback(List<File> files, List<String> paths) {
			this.files = files;
			this.paths = paths;
		}

		public void setTotal(long t) {
			total = t;
		}

		public void setCompleted(long done) throws SevenZipException {
			if (total > 0) {
				progress = (int) (done * 100 / total);
			}
			if (cancelled) {
				throw new SevenZipException("cancelled");
			}
		}

		public void setOperationResult(boolean ok) {
			if (startedIndex >= 0) {
				fileEnd(paths.get(startedIndex), files.get(startedIndex).length());
				startedIndex = -1;
			}
		}

		public IOutItem7z getItemInformation(int index, OutItemFactory<IOutItem7z> factory) {
			IOutItem7z item = factory.createOutItem();
			File f = files.get(index);
			item.setPropertyPath(paths.get(index));
			item.setPropertyIsDir(f.isDirectory());
			if (!f.isDirectory()) {
				item.setDataSize(f.length());
			}
			item.setPropertyLastModificationTime(new Date(f.lastModified()));
			return item;
		}

		public ISequentialInStream getStream(int index) throws SevenZipException {
			File f = files.get(index);
			startedIndex = index;
			fileStart(paths.get(index), f.length());
			if (f.isDirectory()) {
				return null;
			}
			try {
				final InputStream in = new FileInputStream(f);
				return new ISequentialInStream() {
					public int read(byte[] data) throws SevenZipException {
						try {
							int len = in.read(data);
							if (len <= 0) {
								in.close();
								return 0;
							}
							return len;
						} catch (IOException e) {
							throw new SevenZipException(e);
						}
					}

					public void close() throws IOException {
						in.close();
					}
				};
			} catch (IOException e) {
				throw new SevenZipException(e);
			}
		}

	}

	private static final class PasswordCreateCallback extends CreateCallback implements ICryptoGetTextPassword {
		private final String password;

		PasswordCreateCallback(List<File> files, List<String> paths, String password) {
			super(files, paths);
			this.password = password;
		}

		public String cryptoGetTextPassword() {
			return password;
		}
	}
}
