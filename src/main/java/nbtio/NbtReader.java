package nbtio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nbt.ByteTag;
import nbt.CompoundTag;
import nbt.IntTag;
import nbt.LongTag;
import nbt.StringTag;
import nbt.Tag;
import nbt.ValueTag;

/**
 * Reads NBT tags: Java edition files are big endian and gzip-compressed, Pocket/Bedrock edition
 * level.dat is little endian and plain.
 */
public class NbtReader {
	private static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
			BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

	private final DataInputStream in;
	private final boolean littleEndian;

	public NbtReader(InputStream stream, boolean compressed, boolean littleEndian) throws IOException {
		this.in = new DataInputStream(compressed ? new GZIPInputStream(stream) : stream);
		this.littleEndian = littleEndian;
	}

	/** The next named tag, or null at an end tag. */
	public Tag readTag() throws IOException {
		int type = in.readUnsignedByte();
		if (type == END) {
			return null;
		}
		return readPayload(type, readString());
	}

	private Tag readPayload(int type, String name) throws IOException {
		switch (type) {
			case BYTE:
				return new ByteTag(name, in.readByte());
			case SHORT:
				return new ValueTag(name, Short.valueOf(readShort()));
			case INT:
				return new IntTag(name, readInt());
			case LONG:
				return new LongTag(name, readLong());
			case FLOAT:
				return new ValueTag(name, Float.valueOf(Float.intBitsToFloat(readInt())));
			case DOUBLE:
				return new ValueTag(name, Double.valueOf(Double.longBitsToDouble(readLong())));
			case BYTE_ARRAY: {
				byte[] bytes = new byte[readLength()];
				in.readFully(bytes);
				return new ValueTag(name, bytes);
			}
			case STRING:
				return new StringTag(name, readString());
			case LIST: {
				int elementType = in.readUnsignedByte();
				int count = readLength();
				List<Tag> items = new ArrayList<Tag>(count);
				for (int i = 0; i < count; i++) {
					items.add(readPayload(elementType, ""));
				}
				return new ValueTag(name, items);
			}
			case COMPOUND: {
				List<Tag> children = new ArrayList<Tag>();
				Tag child;
				while ((child = readTag()) != null) {
					children.add(child);
				}
				return new CompoundTag(name, children);
			}
			case INT_ARRAY: {
				int[] values = new int[readLength()];
				for (int i = 0; i < values.length; i++) {
					values[i] = readInt();
				}
				return new ValueTag(name, values);
			}
			case LONG_ARRAY: {
				long[] values = new long[readLength()];
				for (int i = 0; i < values.length; i++) {
					values[i] = readLong();
				}
				return new ValueTag(name, values);
			}
			default:
				throw new IOException("Unknown NBT tag type " + type);
		}
	}

	private int readLength() throws IOException {
		int length = readInt();
		if (length < 0) {
			throw new IOException("Negative NBT length " + length);
		}
		return length;
	}

	private String readString() throws IOException {
		byte[] bytes = new byte[readShort() & 0xFFFF];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private short readShort() throws IOException {
		short v = in.readShort();
		return littleEndian ? Short.reverseBytes(v) : v;
	}

	private int readInt() throws IOException {
		int v = in.readInt();
		return littleEndian ? Integer.reverseBytes(v) : v;
	}

	private long readLong() throws IOException {
		long v = in.readLong();
		return littleEndian ? Long.reverseBytes(v) : v;
	}
}
