// Stand-in of the Paper API: org.bukkit.configuration.MemorySection, with Bukkit's rules for defaults and paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /** A value with the comments above it and after it. */
    private static final class Entry {
        Object data;
        List<String> comments = List.of();
        List<String> inline = List.of();

        Entry(Object data) {
            this.data = data;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = configuration;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        if (root == null) throw new IllegalStateException("Path cannot be orphaned");
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.addAll(defaults.getKeys(deep));
        }
        mapChildren(result, null, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) result.putAll(defaults.getValues(deep));
        }
        mapChildren(null, result, this, deep);
        return result;
    }

    private void mapChildren(Set<String> keys, Map<String, Object> values, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Entry> entry : sec.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                Object data = entry.getValue().data;
                if (keys != null) keys.add(childPath);
                if (values != null) {
                    values.remove(childPath);
                    values.put(childPath, data);
                }
                if (deep && data instanceof ConfigurationSection child) mapChildren(keys, values, child, true);
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                if (keys != null) keys.add(childPath);
                if (values != null) values.put(childPath, entry.getValue());
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root == null) return false;
        if (root.options().copyDefaults()) return contains(path);
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root == null) throw new IllegalStateException("Cannot add default without root");
        if (root == this) throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        root.addDefault(createPath(this, path), value);
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(getCurrentPath())) {
            return defaults.getConfigurationSection(getCurrentPath());
        }
        return null;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is not rejected here and stores the value under the empty key, while
        // Bukkit throws IllegalArgumentException.
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null) return;
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else {
                Entry entry = map.get(key);
                if (entry == null) map.put(key, new Entry(value));
                else entry.data = value;
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // A null path fails here with a NullPointerException, not the IllegalArgumentException
        // Bukkit throws.
        if (path.isEmpty()) return this;
        if (root == null) throw new IllegalStateException("Cannot access section without a root");
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            if (!section.contains(node, true)) return def;
            section = section.getConfigurationSection(node);
            if (section == null) return def;
        }
        String key = path.substring(i2);
        if (section == this) {
            Entry result = map.get(key);
            return result == null ? def : result.data;
        }
        return section.get(key, def);
    }

    /** The entry at a path, without defaults, or null. */
    private Entry entry(String path) {
        int last = path.lastIndexOf(separator());
        if (last < 0) return map.get(path);
        Object section = get(path.substring(0, last), null);
        return section instanceof MemorySection sec ? sec.map.get(path.substring(last + 1)) : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is not rejected here and creates a section under the empty key, where
        // Bukkit throws IllegalArgumentException.
        char separator = separator();
        int i1 = -1, i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            Entry old = map.get(key);
            Entry entry = new Entry(result);
            if (old != null) {
                entry.comments = old.comments;
                entry.inline = old.inline;
            }
            map.put(key, entry);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b ? b : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return get(path, def) instanceof List<?> l ? l : def instanceof List<?> d ? d : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object object : list) {
            if (object instanceof String || object instanceof Integer || object instanceof Long || object instanceof Short
                    || object instanceof Byte || object instanceof Double || object instanceof Float
                    || object instanceof Boolean || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection section ? section : null;
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.inline;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.comments = comments == null ? List.of() : java.util.Collections.unmodifiableList(new ArrayList<>(comments));
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.inline = comments == null ? List.of() : java.util.Collections.unmodifiableList(new ArrayList<>(comments));
    }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    private char separator() {
        return root.options().pathSeparator();
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        // A null section fails here with a NullPointerException, where Bukkit throws
        // IllegalArgumentException.
        Configuration root = section.getRoot();
        if (root == null) throw new IllegalStateException("Cannot create path without a root");
        char separator = root.options().pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo; parent = parent.getParent()) {
            if (!builder.isEmpty()) builder.insert(0, separator);
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (!builder.isEmpty()) builder.append(separator);
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
