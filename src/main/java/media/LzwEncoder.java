/*
 * Compresses an indexed-color pixel buffer with LZW in the variable-width code layout of GIF image
 * data. encode writes the minimum code size, runs compress over width*height bytes taken through
 * readPixel, then writes a zero terminator. compress looks up (prefix code, next pixel) pairs in
 * an open-addressed hash table and hands codes to outputCode. outputCode packs them LSB-first,
 * widens or resets the code size, and feeds bytes to length-prefixed packets of at most 254 bytes.
 */
package media;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
	/**
	 * bitMasks[n] keeps the low n bits; outputCode uses it to drop bits already emitted.
	 */
	int[] bitMasks = { 0, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
	int initCodeSize;
	int hashShift = 12;
	int maxTableSize = 4096;
	int hashSize = 5003;
	/**
	 * Each slot holds the key (pixel<<12)+prefix, or -1 when empty; hashCodes holds the code
	 * assigned at the same slot.
	 */
	int[] hashKeys = new int[hashSize];
	int[] hashCodes = new int[hashSize];
	int nextCode = 0;
	boolean clearPending = false;

	int codeSize;
	int maxCode;
	int clearCode;
	int endCode;

	int bitBuffer = 0;
	int bitCount = 0;

	private int width;
	private int height;
	private int colorDepth;
	private byte[] pixels;

	byte[] packetBuf = new byte[256];
	int packetLength;

	private int remainingInBlock;
	private int dataPos;

	LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		// The minimum of 2 means even 1-bit images start with 3-bit codes.
		this.colorDepth = Math.max(2, colorDepth);
	}

	private int readPixel() {
		if (remainingInBlock == 0) {
			return -1;
		}
		--remainingInBlock;
		byte pixel = pixels[dataPos++];
		return pixel & 0xff;
	}

	final int maxCodeForBits(int bits) {
		return (1 << bits) - 1;
	}

	void addPacketByte(byte b, OutputStream outs) throws IOException {
		packetBuf[packetLength++] = b;
		if (packetLength >= 254) {
			flushPacket(outs);
		}
	}

	/**
	 * Empties the table and restarts numbering after the end code. clearPending makes outputCode,
	 * while writing this clear code at the current width, reset the width to initCodeSize.
	 */
	void emitClear(OutputStream outs) throws IOException {
		resetHashTable(hashSize);
		nextCode = clearCode + 2;
		clearPending = true;
		outputCode(clearCode, outs);
	}

	void resetHashTable(int hsize) {
		for (int i = 0; i < hsize; ++i) {
			hashKeys[i] = -1;
		}
	}

	void compress(int init_bits, OutputStream outs) throws IOException {
		initCodeSize = init_bits;
		clearPending = false;
		codeSize = init_bits;
		maxCode = maxCodeForBits(codeSize);
		// Example with colorDepth 8: init_bits 9, clearCode 256, endCode 257, first new code 258,
		// first maxCode 511.
		clearCode = 1 << (init_bits - 1);
		endCode = clearCode + 1;
		nextCode = clearCode + 2;
		packetLength = 0;
		int init_bits2 = 0, fcode, c;
		int ent = readPixel();
		// 5003 doubles 4 times before reaching 65536, giving a shift of 4, so (c<<4)^ent stays
		// below 4096 for byte pixels and 12-bit codes.
		for (int i = hashSize; i < 65536; i *= 2) {
			init_bits2++;
		}
		init_bits2 = 8 - init_bits2;
		final int hsize = hashSize;
		resetHashTable(hsize);

		outputCode(clearCode, outs);

		outer_loop: while ((c = readPixel()) != -1) {
			fcode = (c << hashShift) + ent;
			int i = (c << init_bits2) ^ ent; /* xor hashing */
			int key = hashKeys[i];
			if (key == fcode) {
				ent = hashCodes[i];
				continue;
			} else if (key >= 0) { /* non-empty slot */
				// On a collision it probes downward by hsize-i with wraparound until it finds a
				// match or an empty slot; i=0 would step a full table, so 1 is used.
				int disp = hsize - i; /* secondary hash */
				if (i == 0) {
					disp = 1;
				}
				do {
					if ((i -= disp) < 0) {
						i += hsize;
					}
					key = hashKeys[i];
					if (key == fcode) {
						ent = hashCodes[i];
						continue outer_loop;
					}
				} while (key >= 0);
			}
			// No match: the prefix goes out and the new string takes the empty slot found, or the
			// table clears once 4096 codes exist; the pixel then starts a new prefix.
			outputCode(ent, outs);
			if (nextCode < maxTableSize) {
				hashCodes[i] = nextCode++;
				hashKeys[i] = fcode;
			} else {
				emitClear(outs);
			}
			ent = c;
		}

		/* Put out the final code */
		outputCode(ent, outs);
		outputCode(endCode, outs);
	}

	void encode(OutputStream os) throws IOException {
		os.write(colorDepth); /* write "initial code size" byte */

		remainingInBlock = width * height; /* reset navigation variables */
		dataPos = 0;

		compress(colorDepth + 1, os); /* compress and write the pixel data */

		os.write(0); /* write block terminator */
	}

	void flushPacket(OutputStream outs) throws IOException {
		if (packetLength > 0) {
			outs.write(packetLength);
			outs.write(packetBuf, 0, packetLength);
			packetLength = 0;
		}
	}

	void outputCode(int code, OutputStream outs) throws IOException {
		// Keeps only the bitCount pending bits, then appends the code above them.
		bitBuffer &= bitMasks[bitCount];

		if (bitCount > 0) {
			bitBuffer |= (code << bitCount);
		} else {
			bitBuffer = code;
		}
		bitCount += codeSize;

		while (bitCount >= 8) {
			addPacketByte((byte) (bitBuffer & 0xff), outs);
			bitBuffer >>= 8;
			bitCount -= 8;
		}

		// If we are at the end of string, reset the entire hash table or
		// increase the code size
		if (nextCode > maxCode || clearPending) {
			if (clearPending) {
				maxCode = maxCodeForBits(codeSize = initCodeSize);
				clearPending = false;
			} else {
				++codeSize;
				if (codeSize == hashShift) {
					maxCode = maxTableSize;
				} else {
					maxCode = maxCodeForBits(codeSize);
				}
			}
		}

		// At the end of the image information put out the end of the image
		// code
		if (code == endCode) {
			// Drains the last partial byte with zero high bits; bitCount may go negative, which
			// ends the loop.
			while (bitCount > 0) {
				addPacketByte((byte) (bitBuffer & 0xff), outs);
				bitBuffer >>= 8;
				bitCount -= 8;
			}

			flushPacket(outs);
		}
	}
}
