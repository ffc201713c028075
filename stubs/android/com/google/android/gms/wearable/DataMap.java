/* Stand-in (see Wearable): the typed key-value map of a data item. */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    DataMap copy() {
        DataMap copy = new DataMap();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            copy.values.put(e.getKey(), v instanceof ArrayList ? new ArrayList<>((ArrayList<?>) v) : v instanceof float[] ? ((float[]) v).clone() : v);
        }
        return copy;
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : defaultValue;
    }

    public boolean containsKey(String key) { return values.containsKey(key); }
    public Set<String> keySet() { return values.keySet(); }

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putFloatArray(String key, float[] value) { values.put(key, value); }
    public void putStringArrayList(String key, ArrayList<String> value) { values.put(key, value); }
    public void putIntegerArrayList(String key, ArrayList<Integer> value) { values.put(key, value); }
    public void putAsset(String key, Asset value) { values.put(key, value); }

    public String getString(String key) { return get(key, String.class, null); }
    public int getInt(String key) { return get(key, Integer.class, 0); }
    public int getInt(String key, int defaultValue) { return get(key, Integer.class, defaultValue); }
    public boolean getBoolean(String key) { return get(key, Boolean.class, false); }
    public long getLong(String key) { return get(key, Long.class, 0L); }
    public float getFloat(String key) { return get(key, Float.class, 0f); }
    public float[] getFloatArray(String key) { return get(key, float[].class, null); }
    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) { return get(key, ArrayList.class, null); }
    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayList(String key) { return get(key, ArrayList.class, null); }
    public Asset getAsset(String key) { return get(key, Asset.class, null); }
}
