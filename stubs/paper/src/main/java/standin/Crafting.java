// Stand-in of the Paper server: crafting as the server does it (recipe matching, grid changes, taking the result, crafters).
package standin;

import java.util.Iterator;
import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

public final class Crafting {
    private Crafting() {
    }

    /** The first registered crafting recipe the square grid (3x3 or 2x2, row by row) matches, or null. */
    public static CraftingRecipe match(ItemStack[] grid) {
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext(); ) {
            if (it.next() instanceof ShapedRecipe shaped && matches(shaped, grid)) return shaped;
        }
        return null;
    }

    /** Shaped matching: the grid trimmed to its filled box must have the shape's size and fit it, as is or mirrored. */
    static boolean matches(ShapedRecipe recipe, ItemStack[] grid) {
        int side = (int) Math.sqrt(grid.length), top = side, left = side, bottom = -1, right = -1;
        for (int i = 0; i < grid.length; i++) {
            if (empty(grid[i])) continue;
            top = Math.min(top, i / side); bottom = Math.max(bottom, i / side);
            left = Math.min(left, i % side); right = Math.max(right, i % side);
        }
        String[] shape = recipe.getShape();
        int height = shape.length, width = shape[0].length();
        if (bottom < 0 || bottom - top + 1 != height || right - left + 1 != width) return false;
        for (boolean mirror : new boolean[] {false, true}) {
            boolean all = true;
            for (int r = 0; r < height && all; r++) {
                for (int c = 0; c < width && all; c++) {
                    RecipeChoice choice = recipe.getChoiceMap().get(shape[r].charAt(mirror ? width - 1 - c : c));
                    ItemStack item = grid[(top + r) * side + left + c];
                    all = choice == null ? empty(item) : !empty(item) && choice.test(item);
                }
            }
            if (all) return true;
        }
        return false;
    }

    /** A grid slot changed: the server works out the recipe and result, then fires PrepareItemCraftEvent. */
    public static void prepare(StandInCraftingInventory inventory) {
        InventoryView view = viewOf(inventory);
        if (view == null) return;
        CraftingRecipe recipe = match(inventory.getMatrix());
        inventory.setRecipe(recipe);
        inventory.setResult(recipe == null ? null : recipe.getResult());
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, view, false));
    }

    private static InventoryView viewOf(Inventory inventory) {
        if (inventory.getHolder() instanceof HumanEntity owner && owner.getOpenInventory().getTopInventory() == inventory) return owner.getOpenInventory();
        for (HumanEntity viewer : inventory.getViewers()) {
            if (viewer.getOpenInventory().getTopInventory() == inventory) return viewer.getOpenInventory();
        }
        return null;
    }

    /**
     * The player clicks the result slot of their open crafting view: CraftItemEvent fires, and unless cancelled the result
     * goes to the cursor (shift: the inventory), one of each ingredient is used up and the grid is prepared again.
     */
    public static CraftItemEvent take(StandInPlayer player, ClickType click) {
        InventoryView view = player.getOpenInventory();
        if (!(view.getTopInventory() instanceof StandInCraftingInventory grid) || empty(grid.getResult())) return null;
        ItemStack result = grid.getResult(), cursor = player.getItemOnCursor();
        boolean shift = click.isShiftClick();
        if (!shift && !empty(cursor) && !(cursor.isSimilar(result) && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize())) return null;
        CraftItemEvent event = new CraftItemEvent(grid.getRecipe(), view, SlotType.RESULT, 0, click,
                shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY : empty(cursor) ? InventoryAction.PICKUP_ALL : InventoryAction.PLACE_ALL);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return event;
        if (shift) {
            if (!player.getInventory().addItem(result.clone()).isEmpty()) return event;
        } else {
            if (!empty(cursor)) result.setAmount(cursor.getAmount() + result.getAmount());
            player.setItemOnCursor(result);
        }
        grid.useOne();
        return event;
    }

    /** A crafter block is powered: it crafts its grid's recipe unless CrafterCraftEvent is cancelled; returns the dropped result. */
    public static ItemStack craft(StandInBlock crafter) {
        Inventory grid = crafter.inventory();
        CraftingRecipe recipe = match(grid.getContents());
        if (recipe == null) return null;
        CrafterCraftEvent event = new CrafterCraftEvent(crafter, recipe, recipe.getResult());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        for (int slot = 0; slot < grid.getSize(); slot++) {
            ItemStack item = grid.getItem(slot);
            if (!empty(item)) { item.setAmount(item.getAmount() - 1); grid.setItem(slot, item); }
        }
        crafter.getWorld().dropItem(crafter.getLocation().add(0.5, 1, 0.5), event.getResult());
        return event.getResult();
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
