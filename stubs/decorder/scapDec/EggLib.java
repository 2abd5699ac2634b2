// Stand-in for the app's native libegg.so (ALZ and EGG archives; no registry serves a reader); the archives are read here in Java.
package decorder.scapDec;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

/**
 * Stand-in for libegg.so, the JNI library that UnEgg loads with System.loadLibrary("egg") and
 * that no registry serves. It reads ALZip's two formats: ALZ ("ALZ\1" head, one "BLZ\1" record per
 * entry with its data behind it, "CLZ\1"/"CLZ\2" closing records) and EGG ("EGGA" head, file
 * headers made of name, file-info and encryption parts, each file's data in "block" headers).
 * Data may be stored, deflated or bzip2-packed, and encrypted the traditional zip way. It reports
 * through UnEgg's static callbacks (onFileStart, onFileEnd, onProgressUpdate), called by name as
 * the native library does, and answers with UnEgg's codes: 0 done, 18 a volume missing, 19 no
 * password, 20 a wrong password, -1 any other failure.
 */
public final class EggLib {
	public static final int OK = 0;
	public static final int NEED_MORE_STREAM = 18;
	public static final int NO_PASSWORD = 19;
	public static final int INVALID_PASSWORD = 20;
	public static final int ERROR = -1;

	private static final int ALZ_HEAD = 0x015A4C41;
	private static final int ALZ_FILE = 0x015A4C42;
	private static final int ALZ_DIR = 0x015A4C43;
	private static final int ALZ_END = 0x025A4C43;
	private static final int EGG_HEAD = 0x41474745;
	private static final int EGG_FILE = 0x0A8590E3;
	private static final int EGG_NAME = 0x0A8591AC;
	private static final int EGG_WININFO = 0x2C86950B;
	private static final int EGG_ENCRYPT = 0x08D1470F;
	private static final int EGG_BLOCK = 0x02B50C13;
	private static final int EGG_END = 0x08E28222;

	private static final int STORE = 0;
	private static final int DEFLATE = 1;
	private static final int BZIP2 = 2;

	private static volatile boolean cancelled;

	private EggLib() {
	}

	/** One entry: its name, sizes, data blocks (offset, packed size, method) and zip-crypto check. */
	static final class Entry {
		String name;
		boolean directory;
		boolean encrypted;
		boolean unsupported;
		long packedSize;
		long size;
		long crc;
		long time;
		/** The 12-byte encryption header (EGG keeps it in the file header, ALZ before the data). */
		byte[] cryptHeader;
		int check;
		final List<long[]> blocks = new ArrayList<long[]>();
	}

	/** Thrown when the archive ends before its closing record: a later volume is missing. */
	static final class TruncatedException extends IOException {
		TruncatedException() {
			super("archive ends early");
		}
	}

	private static void callback(String name, Class<?> type, Object arg) {
		try {
			Class<?> c = Class.forName("decorder.scapDec.UnEgg", false, EggLib.class.getClassLoader());
			Method m = c.getMethod(name, type);
			m.invoke(null, arg);
		} catch (Exception e) {
			// no listener side
		}
	}

	/** Checks that the bzip2 reader is there; a failure is reported as UnsatisfiedLinkError. */
	public static void load() {
		try {
			Class.forName("org.apache.tools.bzip2.CBZip2InputStream", false, EggLib.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new UnsatisfiedLinkError("egg engine: " + e.getMessage());
		}
	}

	public static int cancel() {
		cancelled = true;
		return OK;
	}

	private static int u8(RandomAccessFile in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new TruncatedException();
		}
		return b;
	}

	private static int u16(RandomAccessFile in) throws IOException {
		return u8(in) | (u8(in) << 8);
	}

	private static long u32(RandomAccessFile in) throws IOException {
		return (u16(in) | ((long) u16(in) << 16)) & 0xffffffffL;
	}

	private static long number(RandomAccessFile in, int bytes) throws IOException {
		long v = 0;
		for (int i = 0; i < bytes; i++) {
			v |= (long) u8(in) << (8 * i);
		}
		return v;
	}

	private static byte[] bytes(RandomAccessFile in, int n) throws IOException {
		byte[] b = new byte[n];
		try {
			in.readFully(b);
		} catch (EOFException e) {
			throw new TruncatedException();
		}
		return b;
	}

	private static void skip(RandomAccessFile in, long n) throws IOException {
		if (in.getFilePointer() + n > in.length()) {
			throw new TruncatedException();
		}
		in.seek(in.getFilePointer() + n);
	}

	private static long dosTime(long t) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set((int) ((t >> 25) & 0x7f) + 1980, (int) ((t >> 21) & 0x0f) - 1, (int) (t >> 16) & 0x1f,
				(int) (t >> 11) & 0x1f, (int) (t >> 5) & 0x3f, (int) (t & 0x1f) * 2);
		return c.getTimeInMillis();
	}

	private static String name(byte[] raw, String charset) {
		return new String(raw, Charset.forName(charset)).replace('\\', '/');
	}

	static List<Entry> read(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			int head = (int) u32(in);
			if (head == ALZ_HEAD) {
				return readAlz(in);
			}
			if (head == EGG_HEAD) {
				return readEgg(in);
			}
			throw new IOException("not an ALZ or EGG archive");
		} finally {
			in.close();
		}
	}

	private static List<Entry> readAlz(RandomAccessFile in) throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		skip(in, 4);
		while (true) {
			int sig = (int) u32(in);
			if (sig == ALZ_END) {
				return entries;
			} else if (sig == ALZ_DIR) {
				skip(in, 12);
			} else if (sig == ALZ_FILE) {
				Entry e = new Entry();
				int nameLength = u16(in);
				int attribute = u8(in);
				long time = u32(in);
				int descriptor = u8(in);
				u8(in);
				int sizeBytes = descriptor >> 4;
				int method = STORE;
				if (sizeBytes > 0) {
					int alzMethod = u8(in);
					method = alzMethod == 2 ? DEFLATE : alzMethod == 1 ? BZIP2 : alzMethod == 0 ? STORE : -1;
					u8(in);
					e.crc = u32(in);
					e.packedSize = number(in, sizeBytes);
					e.size = number(in, sizeBytes);
				}
				e.name = name(bytes(in, nameLength), "MS949");
				e.directory = (attribute & 0x10) != 0;
				e.time = dosTime(time);
				e.unsupported = method < 0;
				e.encrypted = (descriptor & 1) != 0;
				if (e.encrypted) {
					e.cryptHeader = bytes(in, 12);
					e.check = (descriptor & 8) != 0 ? (int) (time >> 8) & 0xff : (int) (e.crc >>> 24);
				}
				e.blocks.add(new long[]{in.getFilePointer(), e.packedSize, method});
				skip(in, e.packedSize);
				entries.add(e);
			} else {
				throw new IOException("broken ALZ record");
			}
		}
	}

	/** Skips an extra part: a flag byte, a 2-byte size (4-byte when the flag's bit 0 is set), the data. */
	private static long partSize(RandomAccessFile in, int flag) throws IOException {
		return (flag & 1) != 0 ? u32(in) : u16(in);
	}

	private static List<Entry> readEgg(RandomAccessFile in) throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		skip(in, 10);
		if ((int) u32(in) != EGG_END) {
			throw new IOException("split or solid EGG");
		}
		Entry e = null;
		while (in.getFilePointer() < in.length()) {
			int sig = (int) u32(in);
			if (sig == EGG_END) {
				return entries;
			} else if (sig == EGG_FILE) {
				e = new Entry();
				u32(in);
				e.size = number(in, 8);
				e.name = "";
				for (int part = (int) u32(in); part != EGG_END; part = (int) u32(in)) {
					int flag = u8(in);
					long size = partSize(in, flag);
					long end = in.getFilePointer() + size;
					if (part == EGG_NAME) {
						int left = (int) size;
						if ((flag & 0x08) != 0) {
							u16(in);
							left -= 2;
						}
						if ((flag & 0x10) != 0) {
							u32(in);
							left -= 4;
						}
						e.name = name(bytes(in, left), (flag & 0x08) != 0 ? "MS949" : "UTF-8");
					} else if (part == EGG_WININFO) {
						e.time = number(in, 8) / 10000 - 11644473600000L;
						e.directory = (u8(in) & 0x80) != 0;
					} else if (part == EGG_ENCRYPT) {
						e.encrypted = true;
						if (u8(in) == 0) {
							e.cryptHeader = bytes(in, 12);
							e.check = (int) (u32(in) >>> 24);
						} else {
							e.unsupported = true;
						}
					}
					in.seek(end);
				}
				entries.add(e);
			} else if (sig == EGG_BLOCK) {
				int method = u8(in);
				u8(in);
				u32(in);
				long packed = u32(in);
				long crc = u32(in);
				if ((int) u32(in) != EGG_END || e == null) {
					throw new IOException("broken EGG block");
				}
				e.blocks.add(new long[]{in.getFilePointer(), packed, method <= BZIP2 ? method : -1});
				e.unsupported |= method > BZIP2;
				e.packedSize += packed;
				e.crc = crc;
				skip(in, packed);
			} else {
				int flag = u8(in);
				skip(in, partSize(in, flag));
			}
		}
		throw new TruncatedException();
	}

	/** The entries that are files; list lines and extraction indices count these. */
	private static List<Entry> files(List<Entry> entries) {
		List<Entry> files = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (!e.directory) {
				files.add(e);
			}
		}
		return files;
	}

	/** One line per file: name|packed size|size|1 when encrypted. */
	public static String[] getFileInfoList(String path) {
		try {
			List<Entry> files = files(read(new File(path)));
			String[] lines = new String[files.size()];
			for (int i = 0; i < lines.length; i++) {
				Entry e = files.get(i);
				lines[i] = e.name + "|" + e.packedSize + "|" + e.size + "|" + (e.encrypted ? 1 : 0);
			}
			return lines;
		} catch (IOException e) {
			return null;
		}
	}

	/** info[0] becomes 1 when a file is encrypted, info[1] the number of files. */
	public static int printList(String path, int[] info) {
		try {
			List<Entry> files = files(read(new File(path)));
			info[0] = 0;
			for (Entry e : files) {
				if (e.encrypted) {
					info[0] = 1;
				}
			}
			info[1] = files.size();
			return OK;
		} catch (TruncatedException e) {
			return NEED_MORE_STREAM;
		} catch (IOException e) {
			return ERROR;
		}
	}

	/** Traditional zip encryption (PKWARE): three keys updated with each plain byte. */
	static final class ZipCrypto {
		private static final int[] TABLE = new int[256];

		static {
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				TABLE[i] = c;
			}
		}

		private int key0 = 0x12345678;
		private int key1 = 0x23456789;
		private int key2 = 0x34567890;

		ZipCrypto(byte[] password) {
			for (byte b : password) {
				update(b & 0xff);
			}
		}

		private void update(int plain) {
			key0 = TABLE[(key0 ^ plain) & 0xff] ^ (key0 >>> 8);
			key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
			key2 = TABLE[(key2 ^ (key1 >>> 24)) & 0xff] ^ (key2 >>> 8);
		}

		int decrypt(int cipher) {
			int t = (key2 | 2) & 0xffff;
			int plain = (cipher ^ ((t * (t ^ 1)) >>> 8)) & 0xff;
			update(plain);
			return plain;
		}

		InputStream decrypt(final InputStream in) {
			return new InputStream() {
				public int read() throws IOException {
					int b = in.read();
					return b < 0 ? b : decrypt(b);
				}

				public int read(byte[] buf, int off, int len) throws IOException {
					int n = in.read(buf, off, len);
					for (int i = 0; i < n; i++) {
						buf[off + i] = (byte) decrypt(buf[off + i] & 0xff);
					}
					return n;
				}
			};
		}
	}

	private static InputStream unpack(InputStream data, int method) throws IOException {
		if (method == DEFLATE) {
			return new InflaterInputStream(data, new Inflater(true));
		}
		if (method == BZIP2) {
			if (data.read() != 'B' || data.read() != 'Z') {
				throw new IOException("not bzip2 data");
			}
			return new CBZip2InputStream(data);
		}
		return data;
	}

	/** The entry's data as one stream: each block read from the archive and unpacked after decryption. */
	private static InputStream open(final RandomAccessFile in, Entry e, ZipCrypto crypto) throws IOException {
		List<InputStream> parts = new ArrayList<InputStream>();
		for (long[] block : e.blocks) {
			in.seek(block[0]);
			InputStream raw = new ByteArrayInputStream(bytes(in, (int) block[1]));
			if (crypto != null) {
				raw = crypto.decrypt(raw);
			}
			parts.add(unpack(raw, (int) block[2]));
		}
		return new SequenceInputStream(Collections.enumeration(parts));
	}

	/**
	 * Extracts every entry, or the files at the given list positions, into destPath. Entries
	 * whose path leaves the folder are refused.
	 */
	public static int extract(String path, String destPath, String password, long[] selected, int selectedCount) {
		cancelled = false;
		List<Entry> entries;
		try {
			entries = read(new File(path));
		} catch (TruncatedException e) {
			return NEED_MORE_STREAM;
		} catch (IOException e) {
			return ERROR;
		}
		List<Entry> todo = entries;
		if (selected != null) {
			List<Entry> files = files(entries);
			todo = new ArrayList<Entry>();
			for (int i = 0; i < Math.min(selected.length, selectedCount); i++) {
				if (selected[i] >= 0 && selected[i] < files.size()) {
					todo.add(files.get((int) selected[i]));
				}
			}
		}
		byte[] buf = new byte[65536];
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(path, "r");
			File dest = new File(destPath);
			String root = dest.getCanonicalPath() + File.separator;
			for (int i = 0; i < todo.size(); i++) {
				Entry e = todo.get(i);
				File target = new File(dest, e.name);
				if (cancelled || !target.getCanonicalPath().startsWith(root) || e.unsupported) {
					return ERROR;
				}
				callback("onFileStart", String.class, e.name);
				if (e.directory) {
					target.mkdirs();
					continue;
				}
				ZipCrypto crypto = null;
				if (e.encrypted) {
					if (password == null || password.length() == 0) {
						return NO_PASSWORD;
					}
					crypto = new ZipCrypto(password.getBytes("MS949"));
					int last = 0;
					for (byte b : e.cryptHeader) {
						last = crypto.decrypt(b & 0xff);
					}
					if (last != e.check) {
						return INVALID_PASSWORD;
					}
				}
				target.getParentFile().mkdirs();
				CRC32 crc = new CRC32();
				InputStream data = open(in, e, crypto);
				OutputStream out = new FileOutputStream(target);
				try {
					for (int n; (n = data.read(buf)) > 0; ) {
						if (cancelled) {
							return ERROR;
						}
						out.write(buf, 0, n);
						crc.update(buf, 0, n);
					}
				} finally {
					out.close();
				}
				if (crc.getValue() != e.crc) {
					target.delete();
					return e.encrypted ? INVALID_PASSWORD : ERROR;
				}
				if (e.time > 0) {
					target.setLastModified(e.time);
				}
				callback("onFileEnd", String.class, e.name);
				callback("onProgressUpdate", int.class, (i + 1) * 100 / todo.size());
			}
			return OK;
		} catch (IOException e) {
			return ERROR;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// closing
			}
		}
	}
}
