/*
 * Command holding an offset and two byte ranges for a hex editor activity, kept through a weak
 * reference so the history does not hold the activity.
 */
package undo;

import java.lang.ref.WeakReference;

import org.test.flashtest.editor.hex.HexEditorActivity;

public class HexEditCommand implements Command {
    WeakReference activityRef;
    long offset;
    byte[] bytes;
    int length;
    byte[] previousBytes;
    int previousLength;

    public HexEditCommand(HexEditorActivity activity, long offset,
                          byte[] bytes, int length, byte[] prev_bytes, int prev_length) {
        this.activityRef = new WeakReference<>(activity);
        this.offset = offset;
        this.bytes = bytes;
        this.length = length;
        this.previousBytes = prev_bytes;
        this.previousLength = prev_length;
    }

    @Override
    public void execute() {
        final HexEditorActivity activity = (HexEditorActivity) activityRef.get();
        if (activity == null)
            return;
    }

    @Override
    public void undo() {
        // Skips the call once the activity is gone; otherwise it passes offset, bytes and length
        // to the activity's undoWrite.
        if (activityRef.get() == null)
            return;
        ((HexEditorActivity) activityRef.get()).undoWrite(offset, bytes, length);
    }

}
