/*
 * Starts back pack sessions from a right click with a pack in hand, from sneaking while swapping
 * hands, and, when enabled, from the player's own ender chest. It also keeps packs from being
 * placed as blocks. Right clicks and ender chest opens are always cancelled once they start a
 * session. The hand swap is cancelled only when the session manager reports that a pack was
 * opened.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.session.SessionManager;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Where a back pack starts being used: right click, swapping hands, the ender chest. */
public final class UseListener implements Listener {

    private final BackPackItems items;
    private final SessionManager sessions;

    public UseListener(BackPackItems items, SessionManager sessions) {
        this.items = items;
        this.sessions = sessions;
    }

    /**
     * Runs at HIGH priority, so earlier handlers can deny item use first, and the useItemInHand
     * check then respects that.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }

        ItemStack item = event.getItem();
        // A null hand is skipped, since openFrom needs the slot the pack is held in.
        if (event.getHand() == null || item == null || !items.isBackPack(item)) {
            return;
        }

        // Cancelling stops the pack's own vanilla use before the session opens.
        event.setCancelled(true);
        sessions.openFrom(event.getPlayer(), event.getHand());
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        // Sneaking plus the swap key opens the pack worn in the chest slot. Without a sneak, or
        // when nothing opens, the swap goes through as normal.
        if (event.getPlayer().isSneaking() && sessions.openFrom(event.getPlayer(), EquipmentSlot.CHEST)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        if (!sessions.replacesEnderChest() || event.getInventory().getType() != InventoryType.ENDER_CHEST) {
            return;
        }
        // Only the player's own ender chest is replaced; other inventories of ender chest type
        // pass.
        if (!(event.getPlayer() instanceof Player player) || !event.getInventory().equals(player.getEnderChest())) {
            return;
        }
        event.setCancelled(true);
        sessions.openEnderChest(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Cancelling keeps a back pack from being placed from the hand as a block.
        if (items.isBackPack(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }
}
