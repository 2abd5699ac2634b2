package app.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** level.dat of a Minecraft PE world: the fields the installed-world list shows. */
public class LevelDataReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream nbt = new ByteArrayOutputStream();

    private void name(int type, String name) {
        nbt.write(type);
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        nbt.write(b.length & 0xff);
        nbt.write(b.length >> 8);
        nbt.write(b, 0, b.length);
    }

    private void le(int size, long v) {
        for (int i = 0; i < size; i++) {
            nbt.write((int) (v >> (8 * i)) & 0xff);
        }
    }

    private File levelDat(int version) throws Exception {
        name(10, "");
        name(3, "GameType");
        le(4, 1);
        name(8, "LevelName");
        byte[] world = "My World".getBytes(StandardCharsets.UTF_8);
        le(2, world.length);
        nbt.write(world, 0, world.length);
        name(4, "SizeOnDisk");
        le(8, 5000000L);
        name(1, "spawnMobs");
        nbt.write(0);
        name(5, "rainLevel");
        le(4, Float.floatToIntBits(0.5f));
        name(9, "abilities");
        nbt.write(3);
        le(4, 2);
        le(4, 7);
        le(4, 8);
        name(3, "SpawnX");
        le(4, -12);
        nbt.write(0);

        File f = tmp.newFile("level.dat");
        FileOutputStream out = new FileOutputStream(f);
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(nbt.size()).array());
        out.write(nbt.toByteArray());
        out.close();
        return f;
    }

    @Test
    public void readsTheWorldFieldsPastOtherTagTypes() throws Exception {
        HashMap tags = new HashMap();
        LevelDataReader.readLevelData(levelDat(4), tags);
        assertEquals("Creative", tags.get("GameType"));
        assertEquals("My World", tags.get("LevelName"));
        assertEquals("4.76 MB", tags.get("SizeOnDisk"));
        assertEquals("false", tags.get("spawnMobs"));
        assertEquals("-12", tags.get("SpawnX"));
    }

    @Test
    public void unknownFormatLeavesNothing() throws Exception {
        HashMap tags = new HashMap();
        tags.put("stale", "value");
        LevelDataReader.readLevelData(levelDat(9), tags);
        assertTrue(tags.isEmpty());
    }
}
