// Stand-in of the Paper API: org.bukkit.permissions.Permission, a node with its default and children.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name) {
        this(name, null, null, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null) this.defaultValue = defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /**
     * Bukkit's setDefault rejects null and recalculates the permissibles holding this permission;
     * this stub does neither.
     */
    public void setDefault(PermissionDefault value) {
        defaultValue = value;
    }

    public String getDescription() {
        return description;
    }

    /** Reads the permissions section of a plugin.yml: description, default and children (a map or a list). */
    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            try {
                result.add(loadPermission(entry.getKey().toString(), (Map<?, ?>) entry.getValue(), def, result));
            } catch (RuntimeException ex) {
                org.bukkit.Bukkit.getLogger().severe(String.format(error, entry.getKey()) + ": " + ex);
            }
        }
        return result;
    }

    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        PermissionDefault value = def;
        Map<String, Boolean> children = new LinkedHashMap<>();
        String desc = null;
        // Null data gives a permission with the given default and no children here, where Bukkit's
        // loadPermission rejects null data with IllegalArgumentException.
        if (data != null) {
            if (data.get("default") != null) {
                value = PermissionDefault.getByName(data.get("default").toString());
                if (value == null) throw new IllegalArgumentException("'default' key contained unknown value");
            }
            // A children value that is neither a map nor a list is ignored here; Bukkit throws
            // IllegalArgumentException for it.
            if (data.get("children") instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> child : map.entrySet()) {
                    String childName = child.getKey().toString();
                    if (child.getValue() instanceof Boolean b) {
                        children.put(childName, b);
                    } else if (child.getValue() instanceof Map<?, ?> nested) {
                        Permission perm = loadPermission(childName, nested, value, output);
                        children.put(perm.getName(), true);
                        if (output != null) output.add(perm);
                    } else {
                        throw new IllegalArgumentException("Child '" + childName + "' contains invalid value");
                    }
                }
            } else if (data.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(child.toString(), true));
            }
            if (data.get("description") != null) desc = data.get("description").toString();
        }
        return new Permission(name, desc, value, children);
    }
}
