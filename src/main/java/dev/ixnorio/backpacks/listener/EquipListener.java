/*
 * Stops back pack types that are not wearable from reaching an armour slot by any route: a click
 * on an armour slot, a shift-click from the player's own inventory, a drag across an armour slot,
 * or a dispenser equipping an entity. Each route comes down to isUnwearable, which flags only
 * items with a registered type whose wearable flag is off. Other items and wearable packs pass
 * untouched.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps back packs that are not wearable out of the armour slots.
 */
public final class EquipListener implements Listener {

    private final BackPackRegistry registry;

    public EquipListener(BackPackRegistry registry) {
        this.registry = registry;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        PlayerInventory inventory = event.getWhoClicked().getInventory();

        // For a click on an armour slot, the item that would land there depends on the click: the
        // hotbar item for a number key, the off-hand item for a swap, and the cursor otherwise.
        if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
            ItemStack entering = switch (event.getClick()) {
                case NUMBER_KEY -> inventory.getItem(event.getHotbarButton());
                case SWAP_OFFHAND -> inventory.getItemInOffHand();
                default -> event.getCursor();
            };
            if (isUnwearable(entering)) {
                event.setCancelled(true);
            }
            return;
        }

        // Shift-clicking in the player's own inventory moves an item into
        // its armour slot when that slot is empty.
        boolean shift = event.getClick() == ClickType.SHIFT_LEFT || event.getClick() == ClickType.SHIFT_RIGHT;
        // A CRAFTING top inventory means only the player's own inventory is open. With a container
        // open, a shift-click sends the item to that container instead of the armour.
        if (!shift || event.getView().getTopInventory().getType() != InventoryType.CRAFTING) {
            return;
        }

        ItemStack current = event.getCurrentItem();
        if (!isUnwearable(current)) {
            return;
        }
        EquipmentSlot slot = armourSlotOf(current);
        // Cancelled only when the target armour slot is empty, since an occupied slot sends the
        // item elsewhere. For example, a pack whose slot is HEAD is blocked when no helmet is
        // worn.
        if (slot != null && isEmpty(inventory.getItem(slot))) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns the armour slot a shift-click would send the item to, or null for hand and other
     * slots, which leaves the click alone.
     */
    private static EquipmentSlot armourSlotOf(ItemStack item) {
        // The equippable component, where present, takes the place of the
        // material's own slot.
        ItemMeta meta = item.getItemMeta();
        EquipmentSlot slot = meta != null && meta.hasEquippable() ? meta.getEquippable().getSlot()
                : item.getType().getEquipmentSlot();
        return switch (slot) {
            case HEAD, CHEST, LEGS, FEET -> slot;
            default -> null;
        };
    }

    /** Spreading one item across several slots can pass its way into the armour. */
    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!isUnwearable(event.getOldCursor())) {
            return;
        }
        // Raw slots span the whole view, so getSlotType resolves each one. A single armour slot in
        // the drag cancels the whole drag.
        for (int raw : event.getRawSlots()) {
            if (event.getView().getSlotType(raw) == InventoryType.SlotType.ARMOR) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDispense(BlockDispenseArmorEvent event) {
        // A dispenser equipping an entity is refused the same way.
        if (isUnwearable(event.getItem())) {
            event.setCancelled(true);
        }
    }

    private boolean isUnwearable(ItemStack item) {
        BackPackType type = registry.of(item);
        return type != null && !type.wearable();
    }

    /**
     * Both null and air count as an empty slot.
     */
    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir();
    }
}
