/*
 * Decodes a login reply from a ByteBuffer. parse skips 4 bytes, reads a byte count, decodes that
 * many bytes as UTF-8 JSON and takes "accesstext" from its "logininfo" object.
 */
package app.transfer.packet;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import json.JsonFields;
import text.ByteStrings;
import org.test.flashtest.util.AppLog;

public class LoginResponse implements TransferEvent {
    public String jsonText;
    private ByteBuffer buffer;

    public String accessText;
    public long timestamp;

    public LoginResponse(ByteBuffer buffer) {
        this.buffer = buffer;
        jsonText = "";
        // Starts empty and stays empty when the document or its "logininfo" object is missing,
        // since failures are only logged.
        accessText = "";
        timestamp = System.currentTimeMillis();
    }

    public void parse() {
        buffer.position(4);
        int infoLen = buffer.getInt();
        String infoStr = "";
        byte[] infoBuffer = new byte[infoLen];
        if(infoLen > 0) {
            buffer.get(infoBuffer, 0, infoLen);
            // A leading zero byte is read as no text.
            if(infoBuffer[0] != 0) {
                infoStr = ByteStrings.decode(infoBuffer, "utf-8");
            }
        }
        jsonText = infoStr;

        try {
            JSONObject root = new JSONObject(jsonText);
            JsonFields jfRoot = new JsonFields(root);
            JSONObject json = jfRoot.getObject("logininfo");
            if (json != null) {
                JsonFields jf = new JsonFields(json);
                accessText = jf.getString("accesstext", "");
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        }
    }
}
