/*
 * Contract for an item that can be moved into place under a conflict policy, with a flag passed to
 * the transfer.
 */
package recyclebin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface RecycleTarget {

    enum ConflictPolicy {
        ReqConfirm, OverWrite, Rename
    }

    String getName();

    File getFile();

    boolean moveTo(ConflictPolicy policy, AtomicBoolean aquireToStop) throws IOException;
}
