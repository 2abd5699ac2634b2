package k6;

import java.io.File;

import codec.NameCodec;
import recyclebin.AbstractRecycleTarget;

/**
 * A file's place in the hidden zone: "<root>/.HiddenCabinet/.<timestamp>-<encoded name>", and
 * "." + encoded name for the entries inside a hidden folder, as RecycleItem reads them back.
 */
public class HiddenZoneEntry extends AbstractRecycleTarget {

    public HiddenZoneEntry(File file, String hiddenRootPath) {
        super(file);
        targetPath = hiddenRootPath + "/.HiddenCabinet/." + System.currentTimeMillis() + "-"
                + NameCodec.getInstance().encode(file.getName());
    }

    public HiddenZoneEntry(File file, HiddenZoneEntry dir) {
        super(file, dir, "." + NameCodec.getInstance().encode(file.getName()));
    }
}
