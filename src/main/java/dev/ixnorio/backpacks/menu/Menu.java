package dev.ixnorio.backpacks.menu;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest-style inventory menu that creates and holds its own inventory and keeps an
 * {@link Action} for each clickable slot.
 */
public final class Menu implements InventoryHolder {

    private final Inventory inventory;
    /**
     * A slot with no entry has no action.
     */
    private final Map<Integer, Action> actions = new HashMap<>();

    public Menu(int size, String title) {
        // The menu is passed as its own holder, so its inventory leads back to this menu and its
        // actions.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void set(int slot, ItemStack icon) {
        inventory.setItem(slot, icon);
    }

    /** Binds an action to a click on a slot, replacing any earlier one. */
    public void onClick(int slot, Action action) {
        actions.put(slot, action);
    }

    Action actionAt(int slot) {
        // Null for a slot that has no action bound.
        return actions.get(slot);
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    /** What a click on a slot does, told whether the click was a shift click. */
    @FunctionalInterface
    public interface Action {
        void click(boolean shift);
    }
}
