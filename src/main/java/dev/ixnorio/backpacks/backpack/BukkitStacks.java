/*
 * Lets code written against Stacks count, compare, copy and resize Bukkit item stacks. Nearly
 * every method hands off to the matching ItemStack call. The single shared INSTANCE holds no
 * state.
 */
package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import org.bukkit.inventory.ItemStack;

/** The {@link Stacks} of Bukkit's item stacks. */
public final class BukkitStacks implements Stacks<ItemStack> {

    public static final BukkitStacks INSTANCE = new BukkitStacks();

    private BukkitStacks() {
    }

    @Override
    public boolean isEmpty(ItemStack item) {
        // Null, air and an amount of 0 or less all count as empty, so a stack of stone with amount
        // 0 is empty even though its type is not air.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public boolean similar(ItemStack item, ItemStack other) {
        // isSimilar ignores the amount, so 5 and 64 diamonds with the same meta are similar.
        return item.isSimilar(other);
    }

    @Override
    public int maxStack(ItemStack item) {
        return item.getMaxStackSize();
    }

    @Override
    public int amount(ItemStack item) {
        return item.getAmount();
    }

    @Override
    public void setAmount(ItemStack item, int amount) {
        item.setAmount(amount);
    }

    @Override
    public ItemStack copy(ItemStack item) {
        return item.clone();
    }

    @Override
    public ItemStack[] array(int size) {
        return new ItemStack[size];
    }

    @Override
    public Key key(ItemStack item) {
        // The key comes from the material alone, so two stacks that differ only in meta share a
        // key.
        return Materials.keyOf(item.getType());
    }

    @Override
    public String name(ItemStack item) {
        return item.getType().name();
    }
}
