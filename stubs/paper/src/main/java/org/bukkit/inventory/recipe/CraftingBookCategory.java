// Stand-in of the Paper API: org.bukkit.inventory.recipe.CraftingBookCategory.
package org.bukkit.inventory.recipe;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
