package dev.ixnorio.backpacks.menu;

import dev.ixnorio.backpacks.platform.Platform;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Keeps the items of a {@link Menu} in place and runs the action of a clicked slot.
 */
public final class MenuListener implements Listener {

    private final Platform platform;

    public MenuListener(Platform platform) {
        this.platform = platform;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        // Nothing moves while a menu is open, not even in the player's own inventory.
        event.setCancelled(true);
        if (!menu.getInventory().equals(event.getClickedInventory())) {
            return;
        }
        Menu.Action action = menu.actionAt(event.getSlot());
        if (action != null) {
            boolean shift = event.isShiftClick();
            // Actions open other inventories, which is not allowed while the click is handled.
            platform.runNextTickFor(event.getWhoClicked(), () -> action.click(shift));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }
}
