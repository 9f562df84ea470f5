// Stand-in of the Paper API: org.bukkit.plugin.PluginDescriptionFile, a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<?, ?> map;
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(load(stream));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        this(load(reader));
    }

    private PluginDescriptionFile(Map<?, ?> map) throws InvalidDescriptionException {
        this.map = map;
        name = text("name");
        // Bukkit turns spaces in the name into underscores after this check; here the name keeps
        // them.
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' is invalid.");
        main = text("main");
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        version = text("version");
        if (version == null) throw new InvalidDescriptionException("version is not defined");
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) m.forEach((k, v) -> values.put(k.toString(), v));
                commands.put(e.getKey().toString(), values);
            }
        }
    }

    private static Map<?, ?> load(Object source) throws InvalidDescriptionException {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            Object read = source instanceof Reader r ? yaml.load(r) : yaml.load((InputStream) source);
            if (read instanceof Map<?, ?> m) return m;
            throw new InvalidDescriptionException("plugin.yml is not a map");
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "Invalid plugin.yml");
        }
    }

    private String text(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        // A single value counts as a one-item list here, where Bukkit requires a list for depend,
        // softdepend, loadbefore and authors.
        if (map.get(key) instanceof List<?> l) l.forEach(v -> result.add(v.toString()));
        else if (map.get(key) != null) result.add(map.get(key).toString());
        return result;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public String getDescription() {
        return text("description");
    }

    public String getAPIVersion() {
        return text("api-version");
    }

    public String getPrefix() {
        return text("prefix");
    }

    public List<String> getAuthors() {
        List<String> authors = list("author");
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public List<String> getLoadBefore() {
        return list("loadbefore");
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        if (permissions == null) {
            // An unknown default-permission value gives a null default here, read on the first
            // call; Bukkit rejects it with InvalidDescriptionException when the file is loaded.
            PermissionDefault def = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                    : PermissionDefault.getByName(text("default-permission"));
            permissions = map.get("permissions") instanceof Map<?, ?> perms
                    ? Permission.loadPermissions(perms, "Permission node '%s' in plugin description file for " + getFullName() + " is invalid", def)
                    : List.of();
        }
        return permissions;
    }
}
