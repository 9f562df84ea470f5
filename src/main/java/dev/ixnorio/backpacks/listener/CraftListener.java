/*
 * Keeps back packs consistent across the crafting grid, crafters and the recipe book. The recipe
 * book is synced through the recipes helper on join and again one tick after each back pack craft.
 * While a grid is being prepared, an upgrade recipe gets its result built from the single back
 * pack in the grid, with that pack's contents moved over. Any other recipe with a back pack among
 * its ingredients has its result cleared. Crafters refuse any recipe reported by crafts and any
 * craft with a back pack in their slots, and a finished craft is checked against the player's
 * craft permission.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.Permissions;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRecipes;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.platform.Platform;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Crafter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Covers the crafting surfaces back packs appear in: the crafting grids,
 * crafters, and the recipe book.
 */
public final class CraftListener implements Listener {

    private final BackPackItems items;
    private final BackPackRegistry registry;
    private final BackPackRecipes recipes;
    private final Messages messages;
    private final Platform platform;

    public CraftListener(Platform platform, BackPackItems items, BackPackRegistry registry, BackPackRecipes recipes,
                         Messages messages) {
        this.platform = platform;
        this.items = items;
        this.registry = registry;
        this.recipes = recipes;
        this.messages = messages;
    }

    /** Syncs the recipe book on login. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        recipes.syncRecipeBook(event.getPlayer());
    }

    /**
     * Builds the result of an upgrade recipe from the single back pack in the
     * grid, and blocks any other recipe that uses a back pack as ingredient.
     */
    @EventHandler
    public void onPrepare(PrepareItemCraftEvent event) {
        // Counts the back packs in the matrix and keeps the last one seen. The upgrade branch only
        // builds a result when the count is exactly one, so backPack is never null there.
        int backPacks = 0;
        ItemStack backPack = null;
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (items.isBackPack(item)) {
                backPacks++;
                backPack = item;
            }
        }
        // Recipes that are not Keyed, and a grid with no matching recipe, give a null key and skip
        // the upgrade branch.
        NamespacedKey recipeKey = event.getRecipe() instanceof Keyed keyed ? keyed.getKey() : null;

        if (recipeKey != null && recipes.isUpgrade(recipeKey)) {
            // Two packs in separate slots, or one slot holding a stack of packs, give no source
            // type. For example, a count of two gives from = null and to = null, so the result is
            // cleared.
            BackPackType from = backPacks == 1 && backPack.getAmount() == 1
                    ? registry.of(backPack)
                    : null;
            BackPackType to = from == null ? null : recipes.upgradeTarget(recipeKey, from);
            if (to == null) {
                event.getInventory().setResult(null);
                return;
            }
            // The new pack takes the old pack's stored contents, and its usage display is set from
            // the old pack's used count, so the upgrade keeps what was inside.
            ItemStack upgraded = items.create(to);
            items.moveContents(backPack, upgraded);
            items.showUsage(upgraded, to, items.usedOf(backPack));
            event.getInventory().setResult(upgraded);
            return;
        }

        // Any other matched recipe loses its result when a back pack is in the grid, so a pack
        // cannot be spent as an ordinary ingredient. A grid with no matching recipe is left alone.
        if (backPacks > 0 && event.getRecipe() != null) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCrafter(CrafterCraftEvent event) {
        // Recipes reported by crafts are refused in crafters before the crafter's contents are
        // even looked at.
        if (recipes.crafts(event.getRecipe().getKey())) {
            event.setCancelled(true);
            return;
        }
        // If the block is no longer a crafter there are no slots to inspect, and the craft goes
        // ahead.
        if (!(event.getBlock().getState() instanceof Crafter crafter)) {
            return;
        }
        // A back pack anywhere in the crafter's slots cancels the craft, whether or not the recipe
        // uses it.
        for (ItemStack item : crafter.getInventory().getContents()) {
            if (items.isBackPack(item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        ItemStack result = event.getCurrentItem();
        // Clicks by non-players, and results that are not back packs, are left to other handlers.
        if (!(event.getWhoClicked() instanceof Player player) || !items.isBackPack(result)) {
            return;
        }

        BackPackType type = registry.of(result);
        // A result with no registered type is denied the same way as a missing permission. Setting
        // DENY and cancelling together keeps the result from being taken.
        if (type == null || !Permissions.canCraft(player, type)) {
            event.setResult(Event.Result.DENY);
            event.setCancelled(true);
            messages.send(player, MessageKey.PERMISSION_CRAFT);
            return;
        }
        // Sends the craft message with the type's display name.
        messages.sendList(player, MessageKey.BACKPACK_CRAFT, type.displayName());

        // Sync the recipe book again on the next tick.
        platform.runNextTickFor(player, () -> recipes.syncRecipeBook(player));
    }
}
