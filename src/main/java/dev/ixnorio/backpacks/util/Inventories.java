/*
 * Static helpers that hand items to a player and drop whatever cannot be stored.
 */
package dev.ixnorio.backpacks.util;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Bukkit inventory helpers. */
public final class Inventories {

    private Inventories() {}

    /** Gives {@code items} to a player, dropping at his feet what does not fit in his inventory. */
    public static void giveOrDrop(Player player, ItemStack... items) {
        // addItem returns the stacks that did not fit, keyed by argument index, so only those
        // leftovers are dropped; an empty map means everything was stored.
        for (ItemStack leftover : player.getInventory().addItem(items).values()) {
            drop(player, leftover);
        }
    }

    /** Drops {@code item} at the position of a player. */
    public static void drop(Player player, ItemStack item) {
        player.getWorld().dropItemNaturally(player.getLocation(), item);
    }
}
