/*
 * Covers the recipes built from backpacks.yml: which recipes get registered and which go away when
 * their type is removed, the craft permissions, recipe-book discovery on join, and upgrades that
 * keep the backpack's id and contents. It also checks how upgrade recipes are matched, and that
 * crafters never make backpacks while ordinary recipes still work. grid opens a workbench and lays
 * out its matrix, give returns the backpack just given, and id reads the id stored on a backpack.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.Crafting;
import standin.StandInBlock;
import standin.StandInPlayer;

/** J8: recipes, the recipe book, crafting and upgrading, crafters. */
class CraftingTest extends PluginTest {

    private NamespacedKey key(String key) {
        return new NamespacedKey(plugin, key);
    }

    /** Opens a workbench for the player and lays out the grid: rows of symbols, '.' empty. */
    private CraftingInventory grid(StandInPlayer player, Map<Character, ItemStack> items, String... rows) {
        CraftingInventory grid = (CraftingInventory) Bukkit.createInventory(null, InventoryType.WORKBENCH);
        player.openInventory(grid);
        ItemStack[] matrix = new ItemStack[9];
        // Slot i is row i / 3, column i % 3. For i = 5 that is row 1, column 2. A symbol missing
        // from the map, such as '.', yields null, an empty slot.
        for (int i = 0; i < 9; i++) matrix[i] = items.get(rows[i / 3].charAt(i % 3));
        grid.setMatrix(matrix);
        return grid;
    }

    private ItemStack give(StandInPlayer player, String type) {
        console("backpack give " + type + " " + player.getName());
        // A backpack given to an inventory filled in order lands just before the first empty slot.
        return player.getInventory().getItem(player.getInventory().firstEmpty() - 1);
    }

    private String id(ItemStack item) {
        // The id lives in the item's persistent data under the plugin's "id" key, and an upgrade
        // keeps it.
        return item.getItemMeta().getPersistentDataContainer().get(key("id"), PersistentDataType.STRING);
    }

    @Test
    void craftsSmallWithItsPermissionOnly() throws Exception {
        start();
        StandInPlayer player = server.join("Steve");
        Map<Character, ItemStack> in = Map.of('S', new ItemStack(Material.STRING), 'L', new ItemStack(Material.LEATHER),
                'C', new ItemStack(Material.CHEST));
        CraftingInventory grid = grid(player, in, ".S.", "LCL", "LLL");
        assertEquals("§6Small Backpack", grid.getResult().getItemMeta().getDisplayName());
        // Clicking result slot 0 puts the crafted head on the cursor, sends the crafted message
        // and uses up the grid, so no result is left.
        player.click(0, ClickType.LEFT);
        assertEquals(Material.PLAYER_HEAD, player.getItemOnCursor().getType());
        assertTrue(player.messages().getFirst().contains("You crafted §6Small Backpack"), player.messages().toString());
        assertNull(grid.getResult());

        player.setItemOnCursor(null);
        // Negating the backpacks.craft.* wildcard takes away the right to craft Small. The
        // shift-click is then cancelled, nothing reaches the inventory and the centre chest stays
        // in the grid.
        player.addAttachment(plugin, "backpacks.craft.*", false);
        grid = grid(player, in, ".S.", "LCL", "LLL");
        assertTrue(player.click(0, ClickType.SHIFT_LEFT).isCancelled());
        assertTrue(player.messages().getLast().contains("You do not have permission to craft"));
        assertNull(player.getInventory().getItem(0));
        assertNotNull(grid.getMatrix()[4]);
    }

    @Test
    void registersRecipesAndRemovesThoseOfDroppedTypes() throws Exception {
        start();
        ShapedRecipe small = (ShapedRecipe) Bukkit.getRecipe(key("backpack_small"));
        // Empty cells of the recipe shape are spaces.
        assertArrayEquals(new String[] {" S ", "LCL", "LLL"}, small.getShape());
        assertEquals(new RecipeChoice.MaterialChoice(Material.CHEST), small.getChoiceMap().get('C'));
        ShapedRecipe upgrade = (ShapedRecipe) Bukkit.getRecipe(key("upgrade_medium"));
        // The upgrade takes the exact Small backpack item, while the used variant accepts any
        // player head.
        assertInstanceOf(RecipeChoice.ExactChoice.class, upgrade.getChoiceMap().get('B'));
        assertEquals(new RecipeChoice.MaterialChoice(Material.PLAYER_HEAD),
                ((ShapedRecipe) Bukkit.getRecipe(key("upgrade_used_medium"))).getChoiceMap().get('B'));
        for (String k : List.of("backpack_medium", "upgrade_large", "upgrade_used_large", "backpack_gatherer", "backpack_ender")) {
            assertNotNull(Bukkit.getRecipe(key(k)), k);
        }
        // Large has no recipe of its own in the default file; it is reached only by upgrading.
        assertNull(Bukkit.getRecipe(key("backpack_large")));

        String yml = java.nio.file.Files.readString(data("backpacks.yml"));
        // Cutting from "Medium:" up to "Gatherer:" removes every type between them. After a reload
        // their recipes and upgrades must be gone while Small's stays.
        write("backpacks.yml", yml.substring(0, yml.indexOf("Medium:")) + yml.substring(yml.indexOf("Gatherer:")));
        console("backpack reload");
        for (String k : List.of("backpack_medium", "upgrade_medium", "upgrade_used_medium", "upgrade_large")) {
            assertNull(Bukkit.getRecipe(key(k)), k);
        }
        assertNotNull(Bukkit.getRecipe(key("backpack_small")));
    }

    @Test
    void recipeBookOnJoinHoldsWhatThePlayerMayCraft() throws Exception {
        start();
        server.getPluginManager().registerEvents(new Listener() {
            // LOWEST priority runs this before the plugin's own join handling, so the recipe book
            // is built from these permissions.
            @EventHandler(priority = EventPriority.LOWEST)
            public void onJoin(PlayerJoinEvent event) {
                if (!event.getPlayer().getName().equals("Alex")) return;
                event.getPlayer().addAttachment(plugin, "backpacks.craft.*", false); // only Small, as a permissions plug-in sets it
                event.getPlayer().addAttachment(plugin, "backpacks.craft.small", true);
            }
        }, plugin);
        StandInPlayer steve = server.join("Steve"), alex = server.join("Alex");
        assertTrue(steve.hasDiscoveredRecipe(key("backpack_medium")));
        assertTrue(steve.hasDiscoveredRecipe(key("upgrade_large")));
        // upgrade_used_large is not discovered because it is not in the list of recipes given on
        // join.
        assertFalse(steve.hasDiscoveredRecipe(key("upgrade_used_large")), "unlisted");
        // Alex, with all craft permissions denied except Small, discovers only Small's recipe.
        assertEquals(java.util.Set.of(key("backpack_small")), alex.getDiscoveredRecipes());
    }

    @Test
    void upgradeCarriesContentsAndUsage() throws Exception {
        start();
        StandInPlayer player = server.join("Steve");
        give(player, "Small");
        server.dispatch(player, "backpack open");
        server.await(() -> player.getOpenInventory().getType() == InventoryType.CHEST, 5000);
        player.getOpenInventory().getTopInventory().setItem(3, new ItemStack(Material.DIAMOND, 5));
        player.closeInventory();
        ItemStack small = player.getInventory().getItem(0);
        player.getInventory().clear();

        ItemStack iron = new ItemStack(Material.IRON_INGOT), leather = new ItemStack(Material.LEATHER);
        CraftingInventory grid = grid(player, Map.of('I', iron, 'L', leather, 'B', small), "ILI", "LBL", "ILI");
        ItemStack medium = grid.getResult();
        assertEquals("§eMedium Backpack", medium.getItemMeta().getDisplayName());
        // The upgraded item keeps the Small's id, so it opens the same stored contents.
        assertEquals(id(small), id(medium));
        // The diamonds fill 1 of Medium's 36 slots.
        assertEquals("§7Slots used: §f1§7/§f36", medium.getItemMeta().getLore().getFirst());

        player.click(0, ClickType.SHIFT_LEFT);
        player.closeInventory();
        server.dispatch(player, "backpack open");
        server.await(() -> player.getOpenInventory().getType() == InventoryType.CHEST, 5000);
        assertEquals("§eMedium Backpack", player.getOpenInventory().getTitle());
        assertEquals(new ItemStack(Material.DIAMOND, 5), player.getOpenInventory().getTopInventory().getItem(3));
    }

    @Test
    void upgradesTakeTheirSourceAndOtherRecipesGiveNothing() throws Exception {
        // Each upgrade type is an 18-slot barrel made from the source %s with the shape %s. In the
        // shape, B is the source backpack and D a diamond. Twin's shape BB needs two backpacks.
        String up = ", Material: BARREL, Size: 18, Upgrade: {From: %s, Shape: [%s], Materials: {B: BACKPACK, D: DIAMOND}}}\n";
        write("backpacks.yml", "A: {Name: A, Title: A, Material: CHEST, Size: 9, Recipe: {Shape: [L], Materials: {L: LEATHER}}}\n"
                + "B: {Name: B, Title: B, Material: CHEST, Size: 9}\n" + "A2: {Name: A2, Title: A2" + up.formatted("A", "BD")
                + "B2: {Name: B2, Title: B2" + up.formatted("B", "BD") + "Twin: {Name: T, Title: T" + up.formatted("A", "BB"));
        start();
        Bukkit.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("obsidian"), new ItemStack(Material.OBSIDIAN))
                .shape("C").setIngredient('C', Material.CHEST));
        StandInPlayer player = server.join("Steve");
        ItemStack a = give(player, "A"), b = give(player, "B"), chest = new ItemStack(Material.CHEST);
        // A2 and B2 share the shape BD; the grid holds it mirrored as DB. With B as the source,
        // the result must be B2, the upgrade whose From is B.
        assertEquals("B2", grid(player, Map.of('B', b, 'D', new ItemStack(Material.DIAMOND)), "DB.", "...", "...").getResult()
                .getItemMeta().getDisplayName(), "the same recipe upgrades each source to its own target, mirrored too");
        // Two backpacks side by side fit Twin's shape, yet no result is given.
        assertNull(grid(player, Map.of('A', a), "...", ".AA", "...").getResult(), "two backpacks");
        // A backpack alone in the grid matches no upgrade and must not count as an ingredient of
        // another recipe.
        assertNull(grid(player, Map.of('A', a), "...", "...", "A..").getResult(), "not an upgrade");
        // A recipe the plugin did not register still crafts in the workbench.
        assertEquals(Material.OBSIDIAN, grid(player, Map.of('C', chest), "C..", "...", "...").getResult().getType());

        // In a crafter, neither a backpack nor the ingredients of the plugin's own recipe A give a
        // result, while the chest recipe still makes obsidian.
        StandInBlock crafter = new StandInBlock(new Location(server.getWorld("world"), 0, 64, 0), Material.CRAFTER);
        crafter.inventory().setItem(4, a);
        assertNull(Crafting.craft(crafter), "a backpack in a crafter");
        crafter.inventory().setItem(4, new ItemStack(Material.LEATHER));
        assertNull(Crafting.craft(crafter), "the plug-in's recipe");
        crafter.inventory().setItem(4, chest);
        assertEquals(Material.OBSIDIAN, Crafting.craft(crafter).getType());
    }
}
