/*
 * Holds one stored file record: its path, modification time, size, insert time, a 0/1 flag, and a
 * JSON string of level entries. DbRecord's reflection loads and saves the public fields by name.
 * isEqualFile tells whether a file on disk still matches the record. setMapInfo and
 * toArrayOfMapInfo convert a string list to and from the stored JSON.
 */
package org.test.flashtest.minecraft.db;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.StringUtils;

public class CraftModel extends DbRecord {
    public long insertDate;
    public String filePath;
    public long fileDate;
    public long fileSize;
    public String levelInfo;
    public int isMapFile;

    public boolean isEqualFile(File f) {
        if (f.getAbsolutePath().equals(filePath) && f.length() == fileSize && f.lastModified() == fileDate) {
            return true;
        }
        return false;
    }

    public void setMapInfo(ArrayList<String> levelinfo) throws JSONException {
        JSONObject jobj = new JSONObject();
        JSONArray jarray = new JSONArray();
        for (String info : levelinfo) {
            jarray.put(info);
        }
        jobj.put("levelinfo", jarray);
        levelInfo = jobj.toString();
    }

    public ArrayList<String> toArrayOfMapInfo() throws JSONException {
        ArrayList<String> plist = new ArrayList<>();
        // levelInfo must hold JSON object text, or JSONException is thrown. A missing or empty
        // "levelinfo" array gives an empty list, and empty entries are dropped.
        JSONObject jobj = new JSONObject(levelInfo);
        JSONArray jarray = jobj.optJSONArray("levelinfo");
        if (jarray == null || jarray.length() <= 0) {
            return plist;
        }
        for (int i = 0; i < jarray.length(); i++) {
            String path = jarray.optString(i);
            if (StringUtils.isNotEmpty(path)) {
                plist.add(path);
            }
        }
        return plist;
    }

    public CraftModel() {
    }

    public CraftModel(long insertDate, String filePath, long fileDate, long fileSize, boolean isMapFile) {
        this.insertDate = insertDate;
        this.filePath = filePath;
        this.fileDate = fileDate;
        this.fileSize = fileSize;
        this.isMapFile = isMapFile ? 1 : 0;
    }
}
