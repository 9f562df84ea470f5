/*
 * Adapts a Bukkit Permissible to the PermissionNodes checks, passing either its hasPermission
 * method as a lookup or its effective permissions as name and value pairs.
 */
package dev.ixnorio.backpacks;

import dev.ixnorio.backpacks.backpack.BackPackType;

import java.util.Map;

import org.bukkit.permissions.Permissible;

/** The server-backed form of {@link PermissionNodes}. */
public final class Permissions {

    private Permissions() {
    }

    /**
     * The check is keyed by the backpack type's id.
     */
    public static boolean canUse(Permissible who, BackPackType type) {
        return PermissionNodes.canUse(who::hasPermission, type.id());
    }

    public static boolean canCraft(Permissible who, BackPackType type) {
        return PermissionNodes.canCraft(who::hasPermission, type.id());
    }

    /**
     * Each effective permission becomes a name-to-granted-value entry, so negated nodes are passed
     * on with a false value.
     */
    public static int limitOf(Permissible who) {
        return PermissionNodes.limitOf(who.getEffectivePermissions().stream()
                .map(info -> Map.entry(info.getPermission(), info.getValue()))
                .toList());
    }
}
