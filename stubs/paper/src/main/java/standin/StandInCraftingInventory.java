// Stand-in of the Paper server: a crafting grid (WORKBENCH 3x3, or CRAFTING 2x2 of the player's own view), result in slot 0.
package standin;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    private Recipe recipe;

    public StandInCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), null);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(items, 1, items.length);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        if (contents.length > items.length - 1) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + (items.length - 1) + " or less");
        for (int i = 1; i < items.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
    }

    /** The recipe the grid matches, as the server worked it out (set by whoever drives the craft). */
    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
