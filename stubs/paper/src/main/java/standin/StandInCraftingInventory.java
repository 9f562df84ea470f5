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
    private boolean batch;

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
        batch = true;
        try {
            for (int i = 1; i < items.length; i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
        } finally {
            batch = false;
        }
        Crafting.prepare(this);
    }

    /** A grid slot changing makes the server work out the result again (see Crafting.prepare). */
    @Override
    public void setItem(int index, ItemStack item) {
        super.setItem(index, item);
        if (index > 0 && !batch) Crafting.prepare(this);
    }

    /** A craft uses one item of each filled grid slot. */
    void useOne() {
        ItemStack[] matrix = getMatrix();
        for (ItemStack item : matrix) if (item != null) item.setAmount(item.getAmount() - 1);
        setMatrix(matrix);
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
