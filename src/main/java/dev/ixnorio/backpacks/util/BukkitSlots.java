/*
 * Exposes count inventory slots starting at first as a zero-based SlotView; every read and write
 * is shifted by first.
 */
package dev.ixnorio.backpacks.util;

import dev.ixnorio.backpacks.backpack.SlotView;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Adapts a range of slots of a Bukkit inventory to a {@link SlotView}. */
public record BukkitSlots(Inventory inventory, int first, int count) implements SlotView<ItemStack> {

    @Override
    public int size() {
        return count;
    }

    @Override
    public ItemStack get(int slot) {
        // With first 9 and count 27, view slot 26 maps to inventory slot 35.
        return inventory.getItem(first + slot);
    }

    @Override
    public void set(int slot, ItemStack item) {
        inventory.setItem(first + slot, item);
    }
}
