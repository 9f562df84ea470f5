/*
 * Cancels fuel burning and durability loss whenever the item involved is a back pack, and leaves
 * all other items to normal handling.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackItems;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;

/** Keeps back packs from burning as fuel or taking durability damage. */
public final class ProtectListener implements Listener {

    private final BackPackItems items;

    public ProtectListener(BackPackItems items) {
        this.items = items;
    }

    /**
     * Cancelling keeps the pack in the fuel slot instead of burning it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent event) {
        if (items.isBackPack(event.getFuel())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancelling leaves the pack's durability unchanged.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(PlayerItemDamageEvent event) {
        if (items.isBackPack(event.getItem())) {
            event.setCancelled(true);
        }
    }
}
