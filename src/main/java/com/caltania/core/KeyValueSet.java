package com.caltania.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Comma-separated "key=value" settings, kept in their written order. */
public class KeyValueSet {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public KeyValueSet() {}

    /** Parses data.toString(); a null tag or string gives an empty set. */
    public KeyValueSet(Object data) {
        String text = data != null ? data.toString() : "";
        for (String entry : text.split(",")) {
            int separator = entry.indexOf('=');
            // Entries without a key are dropped; the value is everything after the first '='.
            if (separator <= 0) continue;
            String key = entry.substring(0, separator).trim();
            if (!key.isEmpty()) values.put(key, entry.substring(separator + 1).trim());
        }
    }

    public String get(String key) {
        return get(key, "");
    }

    /** An absent or empty value gives the fallback. */
    public String get(String key, String fallback) {
        String value = values.get(key);
        return value != null && !value.isEmpty() ? value : fallback;
    }

    public int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(get(key));
        }
        catch (NumberFormatException e) {
            return fallback;
        }
    }

    public float getFloat(String key, float fallback) {
        try {
            return Float.parseFloat(get(key));
        }
        catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void put(String key, Object value) {
        values.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (result.length() > 0) result.append(',');
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }
}
