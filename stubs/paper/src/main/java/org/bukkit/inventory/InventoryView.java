// Stand-in of the Paper API: org.bukkit.inventory.InventoryView, an open window of a top and a bottom inventory addressed by raw slots.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    void close();

    int countSlots();

    String getTitle();

    String getOriginalTitle();
}
