package streamarchive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads an LHA (.lzh) archive entry by entry from a stream: header levels 0, 1 and 2, folders
 * (-lhd-), stored entries (-lh0-, -lz4-) and the -lh5-, -lh6- and -lh7- compression methods.
 */
public class ArchiveStreamReader extends InputStream {
	private final InputStream in;
	private ArchiveEntry current;
	private long remaining;
	private long toSkip;
	private Decoder decoder;

	public ArchiveStreamReader(InputStream in) {
		this.in = in;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	private void skipFully(long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					return;
				}
				s = 1;
			}
			n -= s;
		}
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	private static long u32(byte[] b, int off) {
		return (u16(b, off) | ((long) u16(b, off + 2) << 16)) & 0xffffffffL;
	}

	private static long dosTime(long t) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set((int) ((t >> 25) & 0x7f) + 1980, (int) ((t >> 21) & 0x0f) - 1, (int) ((t >> 16) & 0x1f),
				(int) ((t >> 11) & 0x1f), (int) ((t >> 5) & 0x3f), (int) ((t & 0x1f) * 2));
		return c.getTimeInMillis();
	}

	private static String decode(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, ArchiveEntry.charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, len);
		}
	}

	/** The next entry, or null at the end of the archive. Unread data of the last one is skipped. */
	public ArchiveEntry getNextEntry() throws IOException {
		if (current != null) {
			skipFully(toSkip);
		}
		current = null;
		decoder = null;
		int first = in.read();
		if (first <= 0) {
			return null;
		}
		int second = readByte();
		byte[] h = new byte[24];
		h[0] = (byte) first;
		h[1] = (byte) second;
		readFully(h, 2, 19);
		int level = h[20] & 0xff;
		String method = new String(h, 2, 5, "US-ASCII");
		long packed = u32(h, 7);
		long size = u32(h, 11);
		long time;
		String name = "";
		String dir = "";
		if (level == 0 || level == 1) {
			int headerSize = first;
			byte[] rest = new byte[headerSize + 2 - 21];
			readFully(rest, 0, rest.length);
			int nameLen = rest[0] & 0xff;
			name = decode(rest, 1, nameLen);
			time = dosTime(u32(h, 15));
			if (level == 1) {
				int next = u16(rest, rest.length - 2);
				long extTotal = 0;
				while (next > 0) {
					byte[] ext = new byte[next];
					readFully(ext, 0, next);
					extTotal += next;
					String[] nd = extension(ext, next - 2, name, dir);
					name = nd[0];
					dir = nd[1];
					next = u16(ext, next - 2);
				}
				packed -= extTotal;
			}
		} else if (level == 2) {
			int headerSize = u16(h, 0);
			byte[] rest = new byte[headerSize - 21];
			readFully(rest, 0, rest.length);
			time = u32(h, 15) * 1000L;
			// rest: CRC16 (2), OS (1), then extension headers, each preceded by its size
			int pos = 3;
			int next = u16(rest, pos);
			pos += 2;
			while (next > 0 && pos + next <= rest.length) {
				String[] nd = extension(rest, pos, next - 2, name, dir);
				name = nd[0];
				dir = nd[1];
				pos += next - 2;
				next = u16(rest, pos);
				pos += 2;
			}
		} else {
			throw new IOException("unsupported LHA header level " + level);
		}
		name = name.replace('\\', '/');
		int slash = name.lastIndexOf('/');
		if (slash >= 0) {
			dir = dir + name.substring(0, slash + 1);
			name = name.substring(slash + 1);
		}
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		current = new ArchiveEntry(name, dir, size, method, packed, time);
		toSkip = packed;
		remaining = current.isDirectory() ? 0 : size;
		if (method.equals("-lh5-") || method.equals("-lh6-") || method.equals("-lh7-")) {
			decoder = new Decoder(method.charAt(3) == '5' ? 13 : method.charAt(3) == '6' ? 15 : 16);
		} else if (!method.equals("-lh0-") && !method.equals("-lz4-") && !method.equals("-lhd-")) {
			throw new IOException("unsupported LHA method " + method);
		}
		return current;
	}

	private static String[] extension(byte[] ext, int len, String name, String dir) {
		return extension(ext, 0, len, name, dir);
	}

	/** Reads one extension header (type byte and data); returns the name and folder. */
	private static String[] extension(byte[] b, int off, int len, String name, String dir) {
		int type = b[off] & 0xff;
		if (type == 0x01) {
			name = decode(b, off + 1, len - 1);
		} else if (type == 0x02) {
			byte[] d = new byte[len - 1];
			System.arraycopy(b, off + 1, d, 0, d.length);
			for (int i = 0; i < d.length; i++) {
				if (d[i] == (byte) 0xff) {
					d[i] = '/';
				}
			}
			dir = decode(d, 0, d.length);
			if (dir.length() > 0 && !dir.endsWith("/")) {
				dir += "/";
			}
		}
		return new String[]{name, dir};
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return n <= 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (current == null || remaining <= 0) {
			return -1;
		}
		len = (int) Math.min(len, remaining);
		int n;
		if (decoder == null) {
			n = in.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			toSkip -= n;
		} else {
			n = decoder.decode(b, off, len);
		}
		remaining -= n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/** Static Huffman decoder of the -lh5-/-lh6-/-lh7- methods (LZSS with a dictionary of 2^dicbit bytes). */
	private final class Decoder {
		private static final int NC = 510;
		private static final int NT = 19;
		private static final int TBIT = 5;
		private static final int CBIT = 9;
		private final int np;
		private final int pbit;
		private final byte[] window;
		private final int mask;
		private int pos;
		private int copyLeft;
		private int copyFrom;
		private int bitbuf;
		private int subbitbuf;
		private int bitcount;
		private int blocksize;
		private final int[] cLen = new int[NC];
		private final int[] ptLen = new int[32];
		private final int[] cTable = new int[4096];
		private final int[] ptTable = new int[256];
		private final int[] left = new int[2 * NC - 1];
		private final int[] right = new int[2 * NC - 1];

		Decoder(int dicbit) throws IOException {
			np = dicbit + 1;
			pbit = dicbit == 13 ? 4 : 5;
			window = new byte[1 << dicbit];
			mask = window.length - 1;
			fillbuf(16);
		}

		private int nextPackedByte() throws IOException {
			if (toSkip <= 0) {
				return 0;
			}
			int c = in.read();
			if (c < 0) {
				return 0;
			}
			toSkip--;
			return c;
		}

		private void fillbuf(int n) throws IOException {
			bitbuf = (bitbuf << n) & 0xffff;
			while (n > bitcount) {
				n -= bitcount;
				bitbuf |= (subbitbuf << n) & 0xffff;
				subbitbuf = nextPackedByte();
				bitcount = 8;
			}
			bitcount -= n;
			bitbuf |= subbitbuf >> bitcount;
			subbitbuf &= (1 << bitcount) - 1;
		}

		private int getbits(int n) throws IOException {
			int x = bitbuf >> (16 - n);
			fillbuf(n);
			return x;
		}

		private void makeTable(int nchar, int[] bitlen, int tablebits, int[] table) throws IOException {
			int[] count = new int[17];
			int[] weight = new int[17];
			int[] start = new int[18];
			for (int i = 0; i < nchar; i++) {
				count[bitlen[i]]++;
			}
			start[1] = 0;
			for (int i = 1; i <= 16; i++) {
				start[i + 1] = (start[i] + (count[i] << (16 - i))) & 0x1ffff;
			}
			if ((start[17] & 0xffff) != 0) {
				throw new IOException("bad LHA table");
			}
			int jutbits = 16 - tablebits;
			for (int i = 1; i <= tablebits; i++) {
				start[i] >>= jutbits;
				weight[i] = 1 << (tablebits - i);
			}
			for (int i = tablebits + 1; i <= 16; i++) {
				weight[i] = 1 << (16 - i);
			}
			int i = start[tablebits + 1] >> jutbits;
			if (i != 0 && i < (1 << tablebits)) {
				int k = 1 << tablebits;
				while (i != k) {
					table[i++] = 0;
				}
			}
			int avail = nchar;
			int tmask = 1 << (15 - tablebits);
			for (int ch = 0; ch < nchar; ch++) {
				int len = bitlen[ch];
				if (len == 0) {
					continue;
				}
				int nextcode = start[len] + weight[len];
				if (len <= tablebits) {
					for (int j = start[len]; j < nextcode; j++) {
						table[j] = ch;
					}
				} else {
					int k = start[len];
					int[] p = table;
					int pi = k >> jutbits;
					boolean inTable = true;
					int n = len - tablebits;
					while (n != 0) {
						int v = inTable ? p[pi] : (p == left ? left[pi] : right[pi]);
						if (v == 0) {
							right[avail] = 0;
							left[avail] = 0;
							v = avail++;
							if (inTable) {
								p[pi] = v;
							} else if (p == left) {
								left[pi] = v;
							} else {
								right[pi] = v;
							}
						}
						if ((k & tmask) != 0) {
							p = right;
						} else {
							p = left;
						}
						pi = v;
						inTable = false;
						k <<= 1;
						n--;
					}
					if (p == left) {
						left[pi] = ch;
					} else {
						right[pi] = ch;
					}
				}
				start[len] = nextcode;
			}
		}

		private void readPtLen(int nn, int nbit, int special) throws IOException {
			int n = getbits(nbit);
			if (n == 0) {
				int c = getbits(nbit);
				for (int i = 0; i < nn; i++) {
					ptLen[i] = 0;
				}
				for (int i = 0; i < 256; i++) {
					ptTable[i] = c;
				}
				return;
			}
			int i = 0;
			while (i < n) {
				int c = bitbuf >> 13;
				if (c == 7) {
					int m = 1 << 12;
					while ((m & bitbuf) != 0) {
						m >>= 1;
						c++;
					}
				}
				fillbuf(c < 7 ? 3 : c - 3);
				ptLen[i++] = c;
				if (i == special) {
					c = getbits(2);
					while (--c >= 0) {
						ptLen[i++] = 0;
					}
				}
			}
			while (i < nn) {
				ptLen[i++] = 0;
			}
			makeTable(nn, ptLen, 8, ptTable);
		}

		private void readCLen() throws IOException {
			int n = getbits(CBIT);
			if (n == 0) {
				int c = getbits(CBIT);
				for (int i = 0; i < NC; i++) {
					cLen[i] = 0;
				}
				for (int i = 0; i < 4096; i++) {
					cTable[i] = c;
				}
				return;
			}
			int i = 0;
			while (i < n) {
				int c = ptTable[bitbuf >> 8];
				if (c >= NT) {
					int m = 1 << 7;
					do {
						c = (bitbuf & m) != 0 ? right[c] : left[c];
						m >>= 1;
					} while (c >= NT);
				}
				fillbuf(ptLen[c]);
				if (c <= 2) {
					if (c == 0) {
						c = 1;
					} else if (c == 1) {
						c = getbits(4) + 3;
					} else {
						c = getbits(CBIT) + 20;
					}
					while (--c >= 0) {
						cLen[i++] = 0;
					}
				} else {
					cLen[i++] = c - 2;
				}
			}
			while (i < NC) {
				cLen[i++] = 0;
			}
			makeTable(NC, cLen, 12, cTable);
		}

		private int decodeC() throws IOException {
			if (blocksize == 0) {
				blocksize = getbits(16);
				readPtLen(NT, TBIT, 3);
				readCLen();
				readPtLen(np, pbit, -1);
			}
			blocksize--;
			int j = cTable[bitbuf >> 4];
			if (j >= NC) {
				int m = 1 << 3;
				do {
					j = (bitbuf & m) != 0 ? right[j] : left[j];
					m >>= 1;
				} while (j >= NC);
			}
			fillbuf(cLen[j]);
			return j;
		}

		private int decodeP() throws IOException {
			int j = ptTable[bitbuf >> 8];
			if (j >= np) {
				int m = 1 << 7;
				do {
					j = (bitbuf & m) != 0 ? right[j] : left[j];
					m >>= 1;
				} while (j >= np);
			}
			fillbuf(ptLen[j]);
			if (j != 0) {
				j = (1 << (j - 1)) + getbits(j - 1);
			}
			return j;
		}

		int decode(byte[] b, int off, int len) throws IOException {
			int n = 0;
			while (n < len) {
				if (copyLeft > 0) {
					byte v = window[copyFrom & mask];
					copyFrom++;
					copyLeft--;
					window[pos & mask] = v;
					pos++;
					b[off + n++] = v;
					continue;
				}
				int c = decodeC();
				if (c < 256) {
					window[pos & mask] = (byte) c;
					pos++;
					b[off + n++] = (byte) c;
				} else {
					copyLeft = c - 256 + 3;
					copyFrom = pos - decodeP() - 1;
				}
			}
			return n;
		}
	}
}
