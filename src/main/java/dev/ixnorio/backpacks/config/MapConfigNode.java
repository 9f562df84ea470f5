/*
 * Holds a configuration as nested LinkedHashMaps, so keys keep the order in which they were read.
 * The public constructor copies the input through fill, which turns dotted keys into nested
 * sections and null values into removals. Each lookup goes through get, and get uses parent to
 * walk the dotted path without creating anything before reading the last name. The typed getters
 * fall back to null, 0, false or an empty list. A node returned by section wraps its parent's
 * inner map, so the two share that map.
 */
package dev.ixnorio.backpacks.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration kept as nested maps. */
public final class MapConfigNode implements ConfigNode {

    private static final char DOT = '.';

    private final Map<String, Object> values;

    /** @param values nested maps and scalars; dotted keys become nested sections */
    public MapConfigNode(Map<?, ?> values) {
        // Nested maps are copied into new maps, but lists and other values are stored as given.
        this.values = new LinkedHashMap<>();
        if (values != null) {
            fill(this.values, values);
        }
    }

    /**
     * The unused flag only tells this constructor apart from the public one, and the map is used
     * without a copy.
     */
    private MapConfigNode(Map<String, Object> ordered, boolean ignored) {
        this.values = ordered;
    }

    /**
     * Entries apply in order, so a later one can replace or remove an earlier one: "a.b": 1
     * followed by "a": null leaves no a.
     */
    private static void fill(Map<String, Object> section, Map<?, ?> read) {
        for (Map.Entry<?, ?> entry : read.entrySet()) {
            String path = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                Map<String, Object> parent = parent(section, path, false);
                if (parent != null) {
                    parent.remove(name(path));
                }
            } else if (value instanceof Map<?, ?> map) {
                // A nested map becomes a new section, filled from it.
                Map<String, Object> made = new LinkedHashMap<>();
                // A map replaces anything already at that name, so "a.b": 1 followed by "a": {c:
                // 2} loses a.b.
                parent(section, path, true).put(name(path), made);
                fill(made, map);
            } else {
                parent(section, path, true).put(name(path), value);
            }
        }
    }

    private static String name(String path) {
        // For example, "a.b.c" gives "c", a path with no dot gives the whole path, and "a." gives
        // "".
        return path.substring(path.lastIndexOf(DOT) + 1);
    }

    /** The section one path name before the end, or null when <code>create</code> is off and it is missing. */
    private static Map<String, Object> parent(Map<String, Object> from, String path, boolean create) {
        Map<String, Object> section = from;
        int start = 0;
        int dot = path.indexOf(DOT);
        while (dot >= 0) {
            String name = path.substring(start, dot);
            start = dot + 1;
            // Names left empty by a leading or doubled dot are skipped, so "a..b" walks only
            // through a.
            if (name.isEmpty()) {
                dot = path.indexOf(DOT, start);
                continue;
            }
            Object next = section.get(name);
            // When creating, a scalar in the way is replaced by a new section, so "a": 1 followed
            // by "a.b": 2 drops the 1.
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }
                next = new LinkedHashMap<String, Object>();
                section.put(name, next);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> ordered = (Map<String, Object>) next;
            section = ordered;
            dot = path.indexOf(DOT, start);
        }
        return section;
    }

    @Override
    public Set<String> keys() {
        return Collections.unmodifiableSet(this.values.keySet());
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSection(String path) {
        return get(path) instanceof Map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigNode section(String path) {
        return get(path) instanceof Map<?, ?> map ? new MapConfigNode((Map<String, Object>) map, true) : null;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        // Any other value, including a list, becomes its String.valueOf text, for example 5
        // becomes "5".
        return value == null || value instanceof Map ? null : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        // Numbers are truncated by intValue, so 2.9 gives 2, and the text "3" gives 0.
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        // Only a Boolean true counts, so the text "true" gives false.
        return get(path) instanceof Boolean value && value;
    }

    @Override
    public List<String> getStringList(String path) {
        if (get(path) instanceof List<?> list) {
            List<String> texts = new ArrayList<>();
            for (Object entry : list) {
                // A nested list or section can not become a line of text.
                if (isPlain(entry)) {
                    texts.add(String.valueOf(entry));
                }
            }
            return Collections.unmodifiableList(texts);
        }
        return List.of();
    }

    private static boolean isPlain(Object entry) {
        return entry instanceof String || entry instanceof Boolean || entry instanceof Character
            || entry instanceof Integer || entry instanceof Long || entry instanceof Short
            || entry instanceof Byte || entry instanceof Double || entry instanceof Float;
    }

    /** The value at <code>path</code>: a scalar, a nested map, or null. */
    private Object get(String path) {
        if (path.isEmpty()) {
            // An empty path means this node itself, so isSection("") is true.
            return this.values;
        }
        Map<String, Object> parent = parent(this.values, path, false);
        if (parent == null) {
            return null;
        }
        String name = name(path);
        // A path ending in a dot names the section before it, so "a." returns a's map, while "."
        // looks up the empty key at the top level.
        return name.isEmpty() && parent != this.values ? parent : parent.get(name);
    }

}
