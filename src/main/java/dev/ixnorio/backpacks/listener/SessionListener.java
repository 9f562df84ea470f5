/*
 * Guards the inventory view while a player has an open back pack session, which sessions.get
 * reports as non-null. Control items are never moved; a click on one in the top inventory is
 * forwarded to the session by slot. Clicks, drags and drops that would move any back pack are
 * cancelled. Items whose material the session's type does not allow are kept out of the top
 * inventory, with a message naming the pack and the material. Closing the inventory and quitting
 * are passed to sessions.close and sessions.quit.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.Materials;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.session.SessionManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Where a back pack inventory is actually used.
 *
 * <p>Clicks, drags and drops of a player with an open back pack are checked
 * so that no back pack is moved and no item the pack does not allow gets in.
 */
public final class SessionListener implements Listener {

    private final BackPackItems items;
    private final SessionManager sessions;
    private final Messages messages;

    public SessionListener(BackPackItems items, SessionManager sessions, Messages messages) {
        this.items = items;
        this.sessions = sessions;
        this.messages = messages;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Every check below needs an open session; without one the click is left alone.
        SessionManager.Session session = sessions.get(player);
        if (session == null) {
            return;
        }

        ItemStack current = event.getCurrentItem();

        // Control items are never moved; a click on one in the back pack
        // triggers its action.
        if (items.isControl(current)) {
            event.setCancelled(true);
            // Control items in the player's own inventory stay frozen but trigger nothing; only
            // clicks in the top inventory run an action.
            if (event.getView().getTopInventory().equals(event.getClickedInventory())) {
                sessions.clickControl(player, event.getSlot());
            }
            return;
        }

        PlayerInventory inventory = player.getInventory();
        // Number-key and off-hand swaps move a second item besides the cursor, so that item is
        // checked too. Other clicks have no second item.
        ItemStack swapped = switch (event.getClick()) {
            case NUMBER_KEY -> inventory.getItem(event.getHotbarButton());
            case SWAP_OFFHAND -> inventory.getItemInOffHand();
            default -> null;
        };

        // No back pack may be moved while a back pack is open.
        if (items.isBackPack(current) || items.isBackPack(event.getCursor()) || items.isBackPack(swapped)) {
            event.setCancelled(true);
            return;
        }

        // A click outside the window has no clicked inventory, so only the back pack check above
        // applies.
        Inventory clicked = event.getClickedInventory();
        if (clicked == null) {
            return;
        }

        ItemStack entering = null;
        // An item enters the top inventory when placed from the cursor or a swap, or when
        // shift-clicked from the bottom inventory. Other bottom-inventory clicks bring nothing in,
        // and entering stays null.
        if (clicked.equals(event.getView().getTopInventory())) {
            entering = swapped != null ? swapped : event.getCursor();
        } else if (event.isShiftClick()) {
            entering = event.getCurrentItem();
        }

        if (isRejected(session, entering)) {
            event.setCancelled(true);
            sendNotAllowed(player, session, entering);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        SessionManager.Session session = sessions.get(player);
        if (session == null) {
            return;
        }

        // Raw slots below the top inventory's size belong to the back pack. For example, with a
        // 27-slot pack, raw slots 0 to 26 are the pack and 27 upward are the player's inventory.
        int backPackSlots = event.getView().getTopInventory().getSize();
        boolean touchesBackPack = event.getRawSlots().stream().anyMatch(slot -> slot < backPackSlots);
        if (!touchesBackPack) {
            return;
        }

        ItemStack dragged = event.getOldCursor();
        // A dragged back pack is cancelled silently, while a disallowed material is cancelled with
        // a message.
        if (items.isBackPack(dragged)) {
            event.setCancelled(true);
        } else if (isRejected(session, dragged)) {
            event.setCancelled(true);
            sendNotAllowed(player, session, dragged);
        }
    }

    /** Back packs may not be dropped while a back pack is open. */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (sessions.get(event.getPlayer()) == null) {
            return;
        }

        // Items that are not back packs can still be dropped.
        if (items.isBackPack(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            // Non-player viewers have no session to close.
            sessions.close(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sessions.quit(event.getPlayer());
    }

    /**
     * Null and air are never rejected. Any other item is rejected when the session type does not
     * allow its material key.
     */
    private static boolean isRejected(SessionManager.Session session, ItemStack item) {
        return item != null && !item.getType().isAir()
                && !session.type().allows(Materials.keyOf(item.getType()));
    }

    private void sendNotAllowed(Player player, SessionManager.Session session, ItemStack item) {
        messages.send(player, MessageKey.ITEM_NOT_ALLOWED,
                session.type().displayName(), item.getType().toString());
    }
}
