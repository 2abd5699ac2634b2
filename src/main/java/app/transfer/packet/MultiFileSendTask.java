/*
 * Groups the per-file requests of one multi-file send under a single transfer. It writes no bytes
 * itself; it holds its FileSendRequest children and forwards cancel to them.
 */
package app.transfer.packet;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class MultiFileSendTask implements OutgoingPacket {
    public int cmdId=6;
    public File file;
    public int fileCount;
    public long timestamp;
    private Vector subTasks;
    private boolean cancelled;
    public MultiFileSendTask(File file,int fileCount,long timestamp)
    {
        this.file=file;
        this.fileCount=fileCount;
        this.timestamp=timestamp;
        this.subTasks=new Vector<>();
    }

    @Override
    public int getCmdId() {
        return cmdId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
        try {
            // Only children added before this call are cancelled, and a failure while iterating is
            // logged after the flag is already set.
            for (FileSendRequest sendRequest : (Vector<FileSendRequest>) subTasks) {
                sendRequest.cancel();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public boolean writeTo(ByteBuffer destBuffer) {
        return false;
    }

    public void addSubTask(FileSendRequest sendRequest)
    {
        // Duplicates are found with equals, which FileSendRequest does not override, so only the
        // very same object is skipped.
        if(!subTasks.contains(sendRequest)){
            subTasks.add(sendRequest);
        }
    }
}
