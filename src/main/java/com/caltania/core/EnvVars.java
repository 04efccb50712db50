/*
 * Keeps environment variables in insertion order, parsed from and printed back to a
 * space-separated KEY=VALUE string. putAll splits on whitespace and keeps each token that has a
 * key before its first '=', toString joins the entries with single spaces, and iteration yields
 * the keys in their order.
 */
package com.caltania.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Environment variables written as space-separated KEY=VALUE pairs; iterates over the keys. */
public class EnvVars implements Iterable<String> {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars() {}

    public EnvVars(String values) {
        putAll(values);
    }

    /** Later pairs replace earlier ones with the same key; tokens without a key are ignored. */
    public void putAll(String values) {
        if (values == null) return;
        // For example "A=1 B=x=y =z C" stores A as "1" and B as "x=y", and it drops "=z" and "C".
        // An empty string yields one empty token, which is skipped.
        for (String token : values.trim().split("\\s+")) {
            int separator = token.indexOf('=');
            if (separator > 0) vars.put(token.substring(0, separator), token.substring(separator + 1));
        }
    }

    public void put(String key, Object value) {
        // String.valueOf stores a null value as the text "null".
        vars.put(key, String.valueOf(value));
    }

    /** An absent key gives "". */
    public String get(String key) {
        String value = vars.get(key);
        return value != null ? value : "";
    }

    public boolean has(String key) {
        return vars.containsKey(key);
    }

    public void remove(String key) {
        vars.remove(key);
    }

    @Override
    public Iterator<String> iterator() {
        return vars.keySet().iterator();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            if (result.length() > 0) result.append(' ');
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }
}
