package dev.ixnorio.backpacks.menu;

import dev.ixnorio.backpacks.Permissions;
import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.Materials;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;
import dev.ixnorio.backpacks.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The recipe book: a catalog of back pack kinds and, for each kind the player may craft, a page
 * showing its crafting or upgrade recipe.
 *
 * <p>With a single listed kind that can be crafted the menu goes straight to its recipe, otherwise
 * to the catalog first. A recipe page shows the 3x3 grid, a button telling crafting from upgrading,
 * the result, up to three kinds that upgrade from this one, and a back arrow when it was opened
 * from the catalog.
 */
public final class RecipeMenu {

    /** The catalog entries on one page: five rows. */
    private static final int PAGE_SIZE = Paging.ROW * 5;
    /** A full six-row inventory, used by a recipe page and a paged catalog. */
    private static final int RECIPE_SIZE = Paging.ROW * 6;
    /**
     * Slot 10, at row 1, column 1. The 3x3 grid covers slots 10-12, 19-21 and 28-30.
     */
    private static final int GRID_CORNER = Paging.ROW + 1;
    private static final int GRID_WIDTH = 3;
    /**
     * Slot 22, between the grid and the result at slot 24.
     */
    private static final int KIND_BUTTON = 2 * Paging.ROW + 4;
    private static final int RESULT = 2 * Paging.ROW + 6;
    /**
     * Slot 45, the first slot of the bottom row.
     */
    private static final int BACK_BUTTON = RECIPE_SIZE - Paging.ROW;
    /** Where the kinds upgrading from the shown one sit: the last three slots of the bottom row. */
    private static final int[] UPGRADES = { RECIPE_SIZE - 3, RECIPE_SIZE - 2, RECIPE_SIZE - 1 };

    /** A recipe opened without a catalog page has no back arrow. */
    private static final int NO_CATALOG = -1;

    private final BackPackItems items;
    private final BackPackRegistry registry;
    private final SessionManager sessions;
    private final Messages messages;
    private final Paging paging;

    /**
     * Volatile, so a change made on another thread is seen by the next open.
     */
    private volatile boolean showUncraftable;

    public RecipeMenu(BackPackItems items, BackPackRegistry registry, SessionManager sessions, Messages messages) {
        this.items = items;
        this.registry = registry;
        this.sessions = sessions;
        this.messages = messages;
        this.paging = new Paging(items, messages);
    }

    /** Whether the catalog also lists kinds that have neither a recipe nor an upgrade, as no-recipe entries. */
    public void showUncraftable(boolean show) {
        this.showUncraftable = show;
    }

    /** Opens the book for player, unless a session keeps them busy; tells them when nothing is listed. */
    public void open(Player player) {
        // Only the first open checks for a busy session; navigating inside the book does not check
        // again.
        if (sessions.isBusy(player)) return;
        List<BackPackType> listed = listed(player);
        if (listed.isEmpty()) messages.send(player, MessageKey.RECIPES_NONE);
        else if (listed.size() == 1 && craftable(listed.getFirst())) showRecipe(player, listed.getFirst().key(), false, NO_CATALOG);
        else showCatalog(player, 0);
    }

    /** The kinds the catalog lists for player, in the registry's order. */
    private List<BackPackType> listed(Player player) {
        List<BackPackType> listed = new ArrayList<>();
        for (BackPackType type : registry.all()) {
            // A craftable kind needs the craft permission. Other kinds are listed only when
            // showUncraftable is on, with no permission check.
            if (craftable(type) ? Permissions.canCraft(player, type) : showUncraftable) listed.add(type);
        }
        return listed;
    }

    /** A kind that has its own recipe, or an upgrade from another kind. */
    private boolean craftable(BackPackType type) {
        return type.recipe() != null || registry.upgradeSource(type) != null;
    }

    /** Whether player may open the recipe page of a kind. */
    private boolean hasRecipeFor(Player player, BackPackType type) {
        return craftable(type) && Permissions.canCraft(player, type);
    }

    private void showCatalog(Player player, int requestedPage) {
        List<BackPackType> listed = listed(player);
        // The list is rebuilt on every catalog page, so if it has become empty the inventory is
        // closed.
        if (listed.isEmpty()) { player.closeInventory(); return; }

        // PAGE_SIZE is 45, so paging starts at 46 kinds.
        boolean paged = listed.size() > PAGE_SIZE;
        int pages = BackPackType.pagesFor(listed.size());
        // The clamp keeps a requested page in range, for example when the list has shrunk since
        // the page was drawn.
        int page = Math.clamp(requestedPage, 0, pages - 1);
        // An unpaged catalog rounds up to whole rows: 10 kinds give 18 slots. A paged one uses 54
        // slots, with navigation in the row starting at 45.
        int size = paged ? RECIPE_SIZE : (listed.size() + Paging.ROW - 1) / Paging.ROW * Paging.ROW;
        Menu menu = new Menu(size, messages.get(player, MessageKey.RECIPES_TITLE));
        int from = page * PAGE_SIZE;
        for (int slot = 0; slot < PAGE_SIZE && from + slot < listed.size(); slot++) {
            BackPackType type = listed.get(from + slot);
            boolean hasRecipe = hasRecipeFor(player, type);
            menu.set(slot, entry(player, type, messages.get(player, hasRecipe ? MessageKey.RECIPES_CLICK : MessageKey.RECIPES_NO_RECIPE)));
            // page is captured here, so the recipe's back arrow returns to this same catalog page.
            if (hasRecipe) menu.onClick(slot, shift -> showRecipe(player, type.key(), false, page));
        }
        if (paged) paging.draw(menu, PAGE_SIZE, player, page, pages, target -> showCatalog(player, target));
        menu.open(player);
    }

    private void showRecipe(Player player, String key, boolean preferUpgrade, int catalogPage) {
        BackPackType type = registry.get(key);
        // Access is rechecked because the registry or permissions may have changed since the link
        // was drawn; the inventory closes instead.
        if (type == null || !hasRecipeFor(player, type)) { player.closeInventory(); return; }

        BackPackType source = registry.upgradeSource(type);
        // an upgrade-only kind can only be shown as its upgrade; one with both shows the crafting
        // recipe unless the upgrade was asked for
        boolean upgrade = source != null && (preferUpgrade || type.recipe() == null);
        BackPackType.Recipe recipe = upgrade ? type.upgrade().recipe() : type.recipe();

        Menu menu = new Menu(RECIPE_SIZE, type.displayName());
        ItemStack filler = items.filler();
        for (int slot = 0; slot < RECIPE_SIZE; slot++) menu.set(slot, filler);
        // The grid is cleared after the fill, so grid cells the recipe leaves unused show as
        // empty.
        for (int slot = 0; slot < GRID_WIDTH * GRID_WIDTH; slot++) menu.set(gridSlot(slot / GRID_WIDTH, slot % GRID_WIDTH), null);

        // a shape smaller than the grid is drawn centred in it
        List<String> shape = recipe.shape();
        // Integer division centres the shape: a one-row shape gets top 1, and a two-row shape gets
        // top 0. The width comes from the first row only.
        int top = (GRID_WIDTH - shape.size()) / 2;
        int left = (GRID_WIDTH - shape.get(0).length()) / 2;
        for (int row = 0; row < shape.size(); row++) {
            for (int column = 0; column < shape.get(row).length(); column++) {
                char symbol = shape.get(row).charAt(column);
                int slot = gridSlot(top + row, left + column);
                // In an upgrade, the back pack symbol shows the source kind as a link instead of
                // an ingredient.
                if (upgrade && recipe.backPackSymbol() != null && symbol == recipe.backPackSymbol()) link(player, menu, slot, source, null, catalogPage);
                else if (recipe.ingredients().get(symbol) != null) menu.set(slot, items.icon(Materials.of(recipe.ingredients().get(symbol))));
            }
        }
        menu.set(KIND_BUTTON, kindButton(player, type, source, upgrade));
        // The switch exists only for kinds with both recipes. It flips the view and keeps the
        // catalog page.
        if (source != null && type.recipe() != null) menu.onClick(KIND_BUTTON, shift -> showRecipe(player, key, !upgrade, catalogPage));

        ItemStack result = items.create(type);
        menu.set(RESULT, items.display(result, type.displayName(), null));
        // up to three kinds the player may craft by upgrading this one
        int next = 0;
        for (BackPackType other : registry.all()) {
            BackPackType from = registry.upgradeSource(other);
            // Kinds are matched by id. Once the three slots are used, further upgrades are not
            // shown.
            if (next < UPGRADES.length && from != null && from.id().equals(type.id()) && Permissions.canCraft(player, other)) {
                link(player, menu, UPGRADES[next++], other, messages.get(player, MessageKey.RECIPES_UPGRADE_OF, type.displayName()), catalogPage);
            }
        }
        // the back arrow only when the recipe was opened from the catalog
        if (catalogPage != NO_CATALOG) {
            menu.set(BACK_BUTTON, items.control(Material.ARROW, messages.get(player, MessageKey.RECIPES_BACK)));
            menu.onClick(BACK_BUTTON, shift -> showCatalog(player, catalogPage));
        }
        menu.open(player);
    }

    private static int gridSlot(int row, int column) {
        // gridSlot(0, 0) is 10, and gridSlot(2, 2) is 30.
        return GRID_CORNER + row * Paging.ROW + column;
    }

    /** Shows a kind's item in a slot with an optional note, opening its recipe on click when player may see it. */
    private void link(Player player, Menu menu, int slot, BackPackType type, String note, int catalogPage) {
        // A kind the player may not craft is still shown, but without the click hint or an action.
        boolean hasRecipe = hasRecipeFor(player, type);
        List<String> description = new ArrayList<>();
        if (note != null) description.add(note);
        if (hasRecipe) {
            description.add(messages.get(player, MessageKey.RECIPES_CLICK));
            menu.onClick(slot, shift -> showRecipe(player, type.key(), false, catalogPage));
        }
        menu.set(slot, items.display(items.create(type), type.displayName(), description));
    }

    /** The button telling whether the page shows crafting or upgrading, with a hint to switch when the kind has both. */
    private ItemStack kindButton(Player player, BackPackType type, BackPackType source, boolean upgrade) {
        List<String> description = new ArrayList<>();
        if (upgrade) description.add(messages.get(player, MessageKey.RECIPES_KEEPS_CONTENTS));
        if (source != null && type.recipe() != null) {
            // A blank line separates the switch hint from the line above it.
            description.add("");
            description.add(upgrade ? messages.get(player, MessageKey.RECIPES_SHOW_CRAFT) : messages.get(player, MessageKey.RECIPES_SHOW_UPGRADE, source.displayName()));
        }
        String name = upgrade ? messages.get(player, MessageKey.RECIPES_UPGRADE, source.displayName()) : messages.get(player, MessageKey.RECIPES_CRAFT);
        return items.display(new ItemStack(upgrade ? Material.SMITHING_TABLE : Material.CRAFTING_TABLE), name, description);
    }

    private ItemStack entry(Player player, BackPackType type, String hint) {
        List<String> description = new ArrayList<>();
        // Ender chest kinds show no slot count.
        if (!type.enderChest()) description.add(messages.get(player, MessageKey.RECIPES_SLOTS, Integer.toString(type.size())));
        if (type.wearable()) description.add(messages.get(player, MessageKey.RECIPES_WEARABLE));
        if (type.keepOnDeath()) description.add(messages.get(player, MessageKey.RECIPES_KEEP_ON_DEATH));
        if (type.autoPickup()) description.add(messages.get(player, MessageKey.RECIPES_AUTO_PICKUP));
        if (!description.isEmpty()) description.add("");
        description.add(hint);
        return items.display(items.create(type), type.displayName(), description);
    }
}
