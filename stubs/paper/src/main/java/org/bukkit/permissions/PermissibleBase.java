// Stand-in of the Paper API: org.bukkit.permissions.PermissibleBase, the permission calculation of players and the console.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, PermissionAttachmentInfo> permissions = new LinkedHashMap<>();
    // What the calculation was made from; a change of op status or of the server's permissions redoes it.
    private boolean calculatedOp;
    private long calculatedVersion = -1;

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible p ? p : this;
        recalculatePermissions();
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null) throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        opable.setOp(value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return current().containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public boolean hasPermission(String inName) {
        String name = inName.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo info = current().get(name);
        if (info != null) return info.getValue();
        Permission perm = manager() == null ? null : manager().getPermission(name);
        return (perm != null ? perm.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    @Override
    public boolean hasPermission(Permission perm) {
        PermissionAttachmentInfo info = current().get(perm.getName().toLowerCase(Locale.ROOT));
        return info != null ? info.getValue() : perm.getDefault().getValue(isOp());
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment result = addAttachment(plugin);
        result.setPermission(name, value);
        return result;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment result = new PermissionAttachment(plugin, parent);
        attachments.add(result);
        recalculatePermissions();
        return result;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        // Bukkit's removeAttachment also runs the attachment's removal callback before it
        // recalculates; attachments in this stub have no such callback.
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        }
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        permissions.clear();
        calculatedOp = isOp();
        calculatedVersion = version();
        PluginManager pm = manager();
        if (pm != null) {
            for (Permission perm : pm.getDefaultPermissions(calculatedOp)) {
                String name = perm.getName().toLowerCase(Locale.ROOT);
                permissions.put(name, new PermissionAttachmentInfo(parent, name, null, true));
                calculateChildren(pm, perm.getChildren(), false, null, new HashSet<>());
            }
        }
        for (PermissionAttachment attachment : attachments) {
            calculateChildren(pm, attachment.getPermissions(), false, attachment, new HashSet<>());
        }
    }

    private void calculateChildren(PluginManager pm, Map<String, Boolean> children, boolean invert,
                                   PermissionAttachment attachment, Set<String> seen) {
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            String name = child.getKey().toLowerCase(Locale.ROOT);
            boolean value = child.getValue() ^ invert;
            permissions.put(name, new PermissionAttachmentInfo(parent, name, attachment, value));
            Permission perm = pm == null ? null : pm.getPermission(name);
            if (perm != null && seen.add(name)) calculateChildren(pm, perm.getChildren(), !value, attachment, seen);
        }
    }

    @Override
    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new HashSet<>(current().values());
    }

    private synchronized Map<String, PermissionAttachmentInfo> current() {
        // Bukkit's PermissibleBase keeps its map until recalculatePermissions is called; this stub
        // checks the map before every lookup.
        if (calculatedOp != isOp() || calculatedVersion != version()) recalculatePermissions();
        return permissions;
    }

    private static PluginManager manager() {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
    }

    private static long version() {
        return manager() instanceof standin.StandInPluginManager pm ? pm.permissionsVersion() : 0;
    }
}
