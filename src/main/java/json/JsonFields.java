package json;

import org.json.JSONObject;

/**
 * Reads the fields of a received packet's JSON: each getter returns the given default when the
 * field is missing or of another type.
 */
public class JsonFields {
    private final JSONObject json;

    public JsonFields(JSONObject json) {
        this.json = json;
    }

    /** The nested object, or null. */
    public JSONObject getObject(String key) {
        return json.optJSONObject(key);
    }

    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }
}
