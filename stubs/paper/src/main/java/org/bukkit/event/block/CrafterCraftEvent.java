// Stand-in of the Paper API: org.bukkit.event.block.CrafterCraftEvent, a crafter block crafting.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.ItemStack;

public class CrafterCraftEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final CraftingRecipe recipe;
    private ItemStack result;
    private boolean cancelled;

    public CrafterCraftEvent(Block theBlock, CraftingRecipe recipe, ItemStack result) {
        super(theBlock);
        this.result = result;
        this.recipe = recipe;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    public CraftingRecipe getRecipe() {
        return recipe;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
