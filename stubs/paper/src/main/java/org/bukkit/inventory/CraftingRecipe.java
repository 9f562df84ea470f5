// Stand-in of the Paper API: org.bukkit.inventory.CraftingRecipe, a keyed crafting-table recipe with group and category.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.recipe.CraftingBookCategory;

public abstract class CraftingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String group = "";
    private CraftingBookCategory category = CraftingBookCategory.MISC;

    protected CraftingRecipe(NamespacedKey key, ItemStack result) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = new ItemStack(result);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return output.clone();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        if (group == null) throw new IllegalArgumentException("group cannot be null");
        this.group = group;
    }

    public CraftingBookCategory getCategory() {
        return category;
    }

    public void setCategory(CraftingBookCategory category) {
        if (category == null) throw new IllegalArgumentException("category cannot be null");
        this.category = category;
    }
}
