/*
 * Builds outgoing requests by wrapping their fields in a one-key JSON document ("chatinfo",
 * "joininfo", "logininfo" or "fileinfo") and passing its text to the request's constructor. Each
 * method logs a JSON failure and then returns null, so callers must check the result.
 */
package app.transfer.packet;

import java.io.File;

import org.json.JSONObject;
import org.test.flashtest.util.AppLog;

public class PacketFactory {
    public PacketFactory() {
    }

    /**
     * The cmdId argument goes only into the JSON; the packet itself is always written as command
     * 1.
     */
    public ChatRequest createChatRequest(String sender, String message, int cmdId) {
        ChatRequest request = null;
        try {
            JSONObject root = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("cmdId",cmdId);
            json.put("sender", sender);
            json.put("message", message);
            root.put("chatinfo", json);
            request = new ChatRequest(root.toString());
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        return request;
    }

    public JoinRequest createJoinRequest(String sender, String nickname,String message) {
        JoinRequest request = null;
        try {
            JSONObject root = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("sender", sender);
            json.put("message", message);
            json.put("nickname", nickname);
            root.put("joininfo", json);
            request = new JoinRequest(root.toString());
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        return request;
    }

    public LoginRequest createLoginRequest(String accessText) {
        LoginRequest request = null;
        try {
            JSONObject root = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("accesstext", accessText);
            root.put("logininfo", json);
            request = new LoginRequest(root.toString());
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        return request;
    }

    /**
     * Only the file's own name is sent, so the receiver gets no folder path; the size and folder
     * flag are read from the file at this moment.
     */
    public FileSendRequest createFileRequest(File f, int fileCount, int fileIndex,int cmdId,long transferId,MultiFileSendTask parentTask) {
        FileSendRequest request = null;
        try {
            JSONObject root = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("cmdId", cmdId);
            json.put("filename", f.getName());
            // The size is read again from the file when the request is written, so the two values
            // can differ if the file changes in between.
            json.put("filesize", f.length());
            json.put("isdirectory", f.isDirectory());
            root.put("fileinfo", json);
            request = new FileSendRequest(root.toString(), f, fileCount, fileIndex,transferId, parentTask);
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
        return request;
    }

	/**
	 * Sends the path relative to fP's parent, e.g. fP /data/photos and f /data/photos/trip/a.jpg
	 * give "photos/trip/a.jpg". The test is a plain string prefix, so /data/photos2/b.jpg also
	 * matches and becomes "photos2/b.jpg"; for files outside fP, only the file's name is kept.
	 */
	public FileSendRequest createRelativeFileRequest(File f,File fP, int fileCount,int fileIndex, int cmdId, long transferId,MultiFileSendTask parentTask) {
		FileSendRequest request = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject json = new JSONObject();
			json.put("cmdId",cmdId);
			String filePath=f.getAbsolutePath();
			String fPPath=fP.getAbsolutePath();
			String filename;
			String fPName=fP.getName();
			if(filePath.startsWith(fPPath))
			{
				// The separators come from the absolute path, so they are the platform's own.
				filename=fPName+filePath.substring(fPPath.length());
			}else{
				filename=f.getName();
			}
			json.put("filename",filename);
			json.put("filesize", f.length());
			json.put("isdirectory", f.isDirectory());
			root.put("fileinfo", json);
			request = new FileSendRequest(root.toString(), f, fileCount, fileIndex,transferId,parentTask);
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
		return request;
	}
}
