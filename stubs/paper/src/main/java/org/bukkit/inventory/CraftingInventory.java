// Stand-in of the Paper API: org.bukkit.inventory.CraftingInventory, a crafting grid with its result (slot 0).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();

    ItemStack[] getMatrix();

    void setResult(ItemStack newResult);

    void setMatrix(ItemStack[] contents);

    Recipe getRecipe();
}
