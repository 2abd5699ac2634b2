/*
 * A Map that keeps every value put under a key but answers the standard Map queries with only the
 * first one. put appends each value to the key's list in keyLists and records it in firstValues
 * only while no non-null first value exists. get, size, keySet, values and the other Map views
 * read firstValues alone, while getList exposes the full list. It extends TextScanner, so a
 * concrete subclass must still supply onTextUpdated and onTextReset.
 */
package textutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiValueMap extends TextScanner implements Map {
    //-----------------------------------------------------------------
    // Instance Variables
    //-----------------------------------------------------------------
    protected Map       keyLists;       // Map of complete value lists
    protected Map       firstValues;    // Map of the first values before additional values with the same key were added
    //-----------------------------------------------------------------
    // Empty Constructor
    //-----------------------------------------------------------------
    protected MultiValueMap() {
        // Both maps are HashMaps, so a null key is accepted and key iteration order is
        // unspecified.
        keyLists = new HashMap();
        firstValues = new HashMap();
    }
    //-----------------------------------------------------------------
    // clear
    //-----------------------------------------------------------------
    @Override
    public void clear() {
        keyLists.clear();
        firstValues.clear();
    }
    //-----------------------------------------------------------------
    // containsKey
    //-----------------------------------------------------------------
    @Override
    public boolean containsKey(Object key) {
        return firstValues.containsKey(key);
    }
    //-----------------------------------------------------------------
    // containsValue
    //-----------------------------------------------------------------
    @Override
    public boolean containsValue(Object value) {
        // Only first values are searched, so a value added second under a key is not found.
        return firstValues.containsValue(value);
    }
    //-----------------------------------------------------------------
    // entrySet
    //-----------------------------------------------------------------
    @Override
    public Set entrySet() {
        // Returns the HashMap's live view, so changes made through it affect firstValues but not
        // keyLists.
        return firstValues.entrySet();
    }
    //-----------------------------------------------------------------
    // get
    //-----------------------------------------------------------------
    @Override
    public Object get(Object key) { return firstValues.get(key); }
    //-----------------------------------------------------------------
    // isEmpty
    //-----------------------------------------------------------------
    @Override
    public boolean isEmpty() {
        return firstValues.isEmpty();
    }
    //-----------------------------------------------------------------
    // keySet
    //-----------------------------------------------------------------
    @Override
    public Set keySet() {
        return firstValues.keySet();
    }
    //-----------------------------------------------------------------
    // getList
    //-----------------------------------------------------------------
    public List getList(Object key) {
        // Null for a key never put; otherwise the stored list itself, in insertion order.
        return (List)keyLists.get(key);
    }
    //-----------------------------------------------------------------
    // put
    //-----------------------------------------------------------------
    @Override
    public Object put(Object key, Object value) {
        List        valueList = (List)keyLists.get(key);
        Object      previousValue = firstValues.get(key);

        if (valueList == null) {
            valueList = new ArrayList();
            keyLists.put(key, valueList);
        }

        valueList.add(value);

        // Returns null in both branches, because firstValues.put runs only when the stored value
        // is null. Example: put(k, "a") then put(k, "b") leaves get(k) == "a" and getList(k) ==
        // [a, b].
        return previousValue == null ? firstValues.put(key, value) : null;
    }
    //-----------------------------------------------------------------
    // putAll
    //-----------------------------------------------------------------
    @Override
    public void putAll(Map m) {
        for (Object key : m.keySet()) {
            Object value = m.get(key);

            // Null values from m are skipped, although put itself would accept them.
            if (value != null)
                put(key, value);
        }
    }
    //-----------------------------------------------------------------
    // remove
    //-----------------------------------------------------------------
    @Override
    public Object remove(Object key) { return firstValues.remove(key); }
    //-----------------------------------------------------------------
    // size
    //-----------------------------------------------------------------
    @Override
    public int size() { return firstValues.size(); }
    //-----------------------------------------------------------------
    // values
    //-----------------------------------------------------------------
    @Override
    public Collection values() { return firstValues.values(); }
}
