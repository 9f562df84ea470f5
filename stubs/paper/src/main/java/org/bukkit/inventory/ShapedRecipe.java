// Stand-in of the Paper API: org.bukkit.inventory.ShapedRecipe, checked as Bukkit checks shapes and symbols.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe extends CraftingRecipe {
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3)
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + (shape == null ? 0 : shape.length));
        int width = -1;
        for (String row : shape) {
            if (row == null) throw new IllegalArgumentException("Shape cannot have null rows");
            if (row.isEmpty() || row.length() > 3)
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row.length());
            if (width != -1 && width != row.length()) throw new IllegalArgumentException("Crafting recipes must be rectangular");
            width = row.length();
        }
        rows = shape.clone();
        Map<Character, RecipeChoice> kept = new LinkedHashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c != ' ') kept.put(c, ingredients.get(c));
            }
        }
        ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> copy = new HashMap<>();
        ingredients.forEach((c, choice) -> copy.put(c, choice == null ? null : choice.clone()));
        return copy;
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> copy = new HashMap<>();
        ingredients.forEach((c, choice) -> copy.put(c, choice == null ? null : choice.getItemStack()));
        return copy;
    }
}
