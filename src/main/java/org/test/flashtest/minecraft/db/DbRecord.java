/*
 * Moves data by reflection between public instance fields and database rows or JSON, matching each
 * field name to a column or key. setCursor reads the cursor's current row into String, long, int,
 * boolean and byte[] fields. setJson copies values from a JSON object's keys. toValues builds
 * ContentValues from the public non-static fields other than _id. A subclass such as CraftModel
 * only has to declare public fields named like its columns.
 */
package org.test.flashtest.minecraft.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.AppLog;

public class DbRecord {
    /**
     * Filled by setCursor like any other column. toValues leaves it out so that inserts get a key
     * from the database, and CraftDao treats a value above 0 as a known row.
     */
    public int _id;

    /**
     * <p> 커서 데이터를 이용하여 필드에 값세팅 </p>
     */
    @SuppressLint("DefaultLocale")
    public boolean setCursor(Cursor c) {
        // getFields returns public fields, inherited ones included, so _id is handled here
        // alongside the subclass fields.
        Field fields[] = getClass().getFields();

        for (Field field : fields) {
            String fieldName = field.getName();
            Class<?> type = field.getType();
            Object value = null;
            int modifier = field.getModifiers();
            if (!Modifier.isPublic(modifier) || Modifier.isStatic(modifier)) {
                continue;// modifier check
            }

            // A field with no column of the same name is skipped and keeps its current value.
            int columnIndex = c.getColumnIndex(fieldName);
            if (columnIndex == -1) {
                continue;// field is not valid
            }
            try {
                if (type.equals(String.class)) {
                    value = c.getString(columnIndex);
                } else if (type.equals(long.class)) {
                    value = c.getLong(columnIndex);
                } else if (type.equals(int.class)) {
                    value = c.getInt(columnIndex);
                } else if (type.equals(boolean.class)) {
                    // Booleans are stored as integers, and only 1 reads as true.
                    value = c.getInt(columnIndex) == 1 ? true : false;
                } else if (type.equals(byte[].class)) {
                    value = c.getBlob(columnIndex);
                } else {
                    value = c.getString(columnIndex);
                }
            } catch (Exception e) {
                // A read error stops the copy and returns false. Fields already set keep their new
                // values.
                AppLog.logThrowable(e);
                return false;
            }

            // A field is assigned only when the read gave a non-null value, so a null read leaves
            // its previous value.
            if (value != null) {
                try {
                    if (type.equals(String.class)) {
                        field.set(this, (String) value);
                    } else if (type.equals(long.class)) {
                        field.setLong(this, (Long) value);
                    } else if (type.equals(int.class)) {
                        field.setInt(this, (Integer) value);
                    } else if (type.equals(boolean.class)) {
                        field.setBoolean(this, (Boolean) value);
                    } else {
                        field.set(this, value);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        return true;
    }

    /**
     * <p> JSON 데이터 파싱후 필드에 값 세팅 </p>
     */
    public void setJson(JSONObject json) {
        Field field;
        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            Object value = null;
            field = null;
            try {
                // getField finds only public fields. A key with no matching field is logged and
                // skipped.
                field = getClass().getField(key);
            } catch (NoSuchFieldException e) {
                AppLog.logThrowable(e);
            }
            if (field == null) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type.equals(String.class)) {
                    value = json.getString(key);
                } else if (type.equals(int.class)) {
                    // If getInt, getLong or getString throws, value stays null and the key is
                    // skipped.
                    value = json.getInt(key);
                } else if (type.equals(long.class)) {
                    value = json.getLong(key);
                } else {
                    value = json.get(key);
                }
            } catch (JSONException e) {
                AppLog.logThrowable(e);
            }
            if (value == null) {
                continue;
            }
            try {
                if (type.equals(String.class)) {
                    field.set(this, (String) value);
                } else if (type.equals(int.class)) {
                    field.setInt(this, (Integer) value);
                } else if (type.equals(long.class)) {
                    field.setLong(this, (Long) value);
                } else {
                    // Other field types receive the raw JSON value. Assignment errors are logged
                    // and the loop goes on with the next key.
                    field.set(this, value);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * <p> 필드의 값을 이용하여 컨텐트밸류 세팅 </p>
     */
    public ContentValues toValues() {
        Field field;
        ContentValues cv = new ContentValues();
        Field fields[] = getClass().getFields();
        for (int k = 0; k < fields.length; k++) {// 필드 길이만큼 for문을 돌린다.
            field = fields[k];// 필드 하나를 뽑는다.
            if ("_id".equals(field.getName())) {
                continue;// _id 필드는 제외한다.
            }
            Class<?> type = field.getType();
            int modifier = field.getModifiers();
            if (!Modifier.isPublic(modifier) || Modifier.isStatic(modifier)) {
                continue;
            }
            Object value = null;
            String key;
            try {
                // A field that can't be read is skipped without logging.
                value = field.get(this);
                key = field.getName();
            } catch (Exception e) {
                continue;
            }
            try {
                if (type.equals(int.class)) {
                    cv.put(key, (Integer) value);
                } else if (type.equals(long.class)) {
                    cv.put(key, (Long) value);
                } else if (type.equals(boolean.class)) {
                    cv.put(key, (Boolean) value);
                } else {
                    // Any type other than int, long or boolean is cast to String. If the cast
                    // fails, the error is logged and that field is left out of the values.
                    cv.put(key, (String) value);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return cv;
    }
}
