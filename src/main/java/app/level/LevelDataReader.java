/*
 * Reads a level data file whose first four bytes hold a big-endian version header. When that
 * header matches one of the listed versions, it parses the rest of the stream as an NBT compound
 * and copies selected fields into a map as display strings. readLevelData clears the map, checks
 * the header, hands the stream to NbtReader and passes the root compound to putLevelTags, which
 * converts each known tag by name and logs the rest.
 */
package app.level;

import nbt.ByteTag;
import nbt.CompoundTag;
import nbt.IntTag;
import nbt.LongTag;
import nbt.StringTag;
import nbt.Tag;
import nbtio.NbtReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.test.flashtest.util.AppLog;

public abstract class LevelDataReader {
	/**
	 * Read `int` in big endian
	 * 
	 * @param buf
	 *            Buffer to read from (must be at least 4 bytes long)
	 * @return the int
	 */
	public static int readBigEndianInt(byte[] buf) {
		// Each byte is masked with 0xFF before shifting so negative bytes don't sign-extend; e.g.
		// {0x04, 0x00, 0x00, 0x00} gives 0x04000000, while a leading 0x80 gives a negative int.
		return ((buf[0] & 0xFF) << 24) + ((buf[1] & 0xFF) << 16)
				+ ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);
	}

	public static void readLevelData(File file, HashMap tags) throws IOException {
		// The map is cleared first, so a short header or an unlisted version leaves it empty
		// rather than holding an earlier file's values.
		tags.clear();

		CompoundTag levelTag = null;
		// Header values of the level data formats that are read
		final int[] GIANT_WORLD_VERSIONS = { 0x04000000, 0x03000000 };

		InputStream levelStream = new FileInputStream(file);

		BufferedInputStream bis = new BufferedInputStream(levelStream);
		try {
			/*
			 * Get the first 8 bytes of the file. The first 4 bytes hold the
			 * version header.
			 */
			byte[] levelHeader = new byte[8];
			// Eight bytes are consumed although only the first four are compared, so the NBT
			// reader starts at byte 8. A single read that returns fewer bytes ends the call with
			// no values.
			if (bis.read(levelHeader) != levelHeader.length) {
				return;
			}
			byte[] magicBytes = new byte[4];
			System.arraycopy(levelHeader, 0, magicBytes, 0, 4);

			// Which version of level data is this?
			int magic = readBigEndianInt(magicBytes);
			boolean isGiantFormat = false;
			for (int version : GIANT_WORLD_VERSIONS) {
				if (version == magic) {
					isGiantFormat = true;
					break;
				}
			}
			if (isGiantFormat) {
				NbtReader reader = new NbtReader(bis, false, true);
				// The root tag must be a CompoundTag or the cast throws; the finally block still
				// closes the stream.
				levelTag = (CompoundTag) reader.readTag();
				putLevelTags(levelTag, tags);
				for (String key : (Set<String>) tags.keySet()) {
					AppLog.logInfo("" + key + "= " + tags.get(key));
				}
			}
		} finally {
			// Close the input stream
			try {
				bis.close();
			} catch (IOException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Each tag is cast by its name, so a tag with an expected name but a different tag type throws
	 * ClassCastException. Every stored value is a String.
	 */
	private static void putLevelTags(CompoundTag levelTag, HashMap tags) {
		List<Tag> theLevelTags = levelTag.getValue();
		for (Tag t : theLevelTags) {
			String tagName = t.getName();
			if (tagName.equals("GameType")) {
				int type = ((IntTag) t).getValue();
				// Type values other than 0, 1 or 2 are stored as an empty string.
				String gameType = "";
				if (type == 0)
					gameType = "Survival";
				else if (type == 1)
					gameType = "Creative";
				else if (type == 2)
					gameType = "Adventure";
				tags.put("GameType", gameType);

			} else if (tagName.equals("LastPlayed")) {
				// stored in seconds
				long lastPlayed = ((LongTag) t).getValue();
				DateFormat df = DateFormat.getInstance();
				// Seconds are scaled to milliseconds and formatted with the default locale's
				// DateFormat instance.
				tags.put("LastPlayed", df.format(new Date(lastPlayed * 1000)));
			} else if (tagName.equals("LevelName")) {
				tags.put("LevelName", ((StringTag) t).getValue());
			} else if (tagName.equals("Platform")) {
				tags.put("Platform", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("Player")) {
				// ignored
			} else if (tagName.equals("RandomSeed")) {
				tags.put("RandomSeed", String.valueOf(((LongTag) t).getValue()));
			} else if (tagName.equals("SizeOnDisk")) {
				long sizeOnDisk = ((LongTag) t).getValue();
				// Integer steps keep two truncated decimals: 1,500,000 bytes gives 1464, then
				// 146400, then 142, shown as "1.42 MB".
				sizeOnDisk = sizeOnDisk / 1024;
				sizeOnDisk = sizeOnDisk * 100;
				sizeOnDisk = sizeOnDisk / 1024;
				tags.put("SizeOnDisk", sizeOnDisk / 100.0f + " MB");
			} else if (tagName.equals("SpawnX")) {
				tags.put("SpawnX", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("SpawnY")) {
				tags.put("SpawnY", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("SpawnZ")) {
				tags.put("SpawnZ", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("StorageVersion")) {
				tags.put("StorageVersion", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("Time")) {
				tags.put("Time", String.valueOf(((LongTag) t).getValue()));
			} else if (tagName.equals("dayCycleStopTime")) {
				tags.put("dayCycleStopTime", String.valueOf(((LongTag) t).getValue()));
			} else if (tagName.equals("spawnMobs")) {
				boolean spawnMobs = true;
				// Any nonzero byte counts as true.
				if (((ByteTag) t).getValue() == 0)
					spawnMobs = false;
				tags.put("spawnMobs", String.valueOf(spawnMobs));
			} else if (tagName.equals("Dimension")) {
				tags.put("Dimension", String.valueOf(((IntTag) t).getValue()));
			} else if (tagName.equals("Generator")) {
				tags.put("Generator", String.valueOf(((IntTag) t).getValue()));
			} else {
				AppLog.logInfo("Unhandled level tag: " + tagName + ":" + t);
			}
		}
	}
}
