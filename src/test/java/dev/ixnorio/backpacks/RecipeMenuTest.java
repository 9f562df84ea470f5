/*
 * Drives the bare /backpack command as a joined player and checks the menus it opens by reading
 * item types, display names and titles at fixed slots. Each test starts a server through the base
 * class, joins one player, dispatches the command, then clicks slots and ticks the server so the
 * menu change is applied before the open view is read again. The tests cover the default kinds, a
 * backpacks.yml with one craftable and one uncraftable kind, and a file of 46 kinds that needs a
 * second catalog page.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import dev.ixnorio.backpacks.menu.Menu;
import standin.StandInPlayer;

/** J9: the recipe menu of a bare /backpack. */
class RecipeMenuTest extends PluginTest {

    /**
     * One backpacks.yml entry whose recipe is a single leather symbol; the trailing newline lets
     * copies be joined into one file, and its "Small" key and its "S," name and title are the
     * parts catalogPagesPast45Kinds rewrites.
     */
    private static final String SMALL = "Small: {Name: S, Title: S, Material: CHEST, Size: 9, Recipe: {Shape: [L], Materials: {L: LEATHER}}}\n";

    /**
     * Set by each test right after joining; menu() and click() read its open view.
     */
    private StandInPlayer player;

    /**
     * Fails the test unless the top inventory's holder is a Menu, so every read also checks that a
     * plug-in menu is what is shown.
     */
    private Inventory menu() {
        Inventory top = player.getOpenInventory().getTopInventory();
        assertInstanceOf(Menu.class, top.getHolder());
        return top;
    }

    /**
     * The single tick lets a menu that the click replaces be open before menu() reads it.
     */
    private Inventory click(int slot) {
        player.click(slot, ClickType.LEFT);
        server.tick();
        return menu();
    }

    /**
     * Returns null for an empty slot instead of throwing, so assertNull can check empty recipe
     * cells.
     */
    private static Material at(Inventory menu, int slot) {
        return menu.getItem(slot) == null ? null : menu.getItem(slot).getType();
    }

    /**
     * Throws on an empty slot, so it is only used where an item is expected.
     */
    private static String name(Inventory menu, int slot) {
        return menu.getItem(slot).getItemMeta().getDisplayName();
    }

    /**
     * Default kinds give a one-row catalog; Medium's page shows its grid from slot 10, a chest at
     * 20, a crafting table at 22, the result at 24, Large at 51 and a back arrow at 45. Clicking
     * 22 switches to a smithing-table view whose slot 20 is Small, which opens Small's page. After
     * going back, the click on catalog slot 0 is cancelled yet still opens Small's page, as the
     * final title check shows, and a shift-click there is cancelled too, leaving the diamond in
     * the hotbar and the cursor empty.
     */
    @Test
    void catalogLeadsToRecipePagesAndBack() throws Exception {
        start();
        player = server.join("Steve");
        server.dispatch(player, "backpack");
        Inventory catalog = menu();
        assertEquals(9, catalog.getSize());
        assertEquals("§eMedium Backpack", name(catalog, 1));
        assertEquals("§5Ender Backpack", name(catalog, 4));

        Inventory page = click(1);
        assertEquals("§eMedium Backpack", player.getOpenInventory().getTitle());
        assertEquals(Material.IRON_INGOT, at(page, 10));
        assertEquals(Material.CHEST, at(page, 20));
        assertEquals(Material.CRAFTING_TABLE, at(page, 22));
        assertEquals("§eMedium Backpack", name(page, 24));
        assertEquals("§bLarge Backpack", name(page, 51));
        assertEquals(Material.ARROW, at(page, 45));

        page = click(22);
        assertEquals(Material.SMITHING_TABLE, at(page, 22));
        assertEquals("§6Small Backpack", name(page, 20));
        page = click(20);
        assertEquals("§6Small Backpack", player.getOpenInventory().getTitle());
        assertNull(at(page, 10), "the shape's empty corner");

        assertEquals(catalog.getSize(), click(45).getSize());
        assertTrue(player.click(0, ClickType.LEFT).isCancelled());
        player.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        assertTrue(player.click(36, ClickType.SHIFT_LEFT).isCancelled());
        server.tick();
        assertTrue(player.getItemOnCursor().isEmpty());
        assertEquals(Material.DIAMOND, player.getInventory().getItem(0).getType());
        assertEquals("§6Small Backpack", player.getOpenInventory().getTitle(), "the click opened the recipe instead");
    }

    /**
     * With only one craftable kind, /backpack skips the catalog and opens that kind's page; the
     * one-symbol shape lands in the middle cell, slot 20, and slot 45 holds a pane because there
     * is no catalog to return to.
     */
    @Test
    void singleRecipeOpensAtOnceAndShowUncraftableListsTheRest() throws Exception {
        write("backpacks.yml", SMALL + "Plain: {Name: P, Title: P, Material: BARREL, Size: 9}\n");
        start();
        player = server.join("Steve");
        server.dispatch(player, "backpack");
        Inventory page = menu();
        assertEquals("S", player.getOpenInventory().getTitle());
        assertEquals(Material.LEATHER, at(page, 20), "a one-symbol shape in the middle");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, at(page, 45), "no way back");

        // The edit only takes effect if the config.yml written at start contains "ShowUncraftable:
        // false"; otherwise the file stays the same and the catalog checks below fail.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("ShowUncraftable: false", "ShowUncraftable: true"));
        console("backpack reload");
        server.dispatch(player, "backpack");
        Inventory catalog = menu();
        assertEquals("P", name(catalog, 1));
        assertTrue(catalog.getItem(1).getItemMeta().getLore().contains("§cCan not be crafted"));
        // assertSame demands the very same inventory object, so the click must not have opened or
        // rebuilt any view.
        assertSame(catalog, click(1), "no recipe to open");
    }

    /**
     * 46 kinds is one more than the 45 slots of a 54-slot page above its bottom row, so T45 sits
     * alone on page two. Slot 53 pages forward and 45 pages back, and the side with nowhere to go
     * shows a grey pane.
     */
    @Test
    void catalogPagesPast45Kinds() throws Exception {
        StringBuilder yml = new StringBuilder();
        // Each copy renames the key to T<i> and the name and title to T<i>, so T0 to T45 can be
        // told apart by display name.
        for (int i = 0; i < 46; i++) yml.append(SMALL.replace("Small", "T" + i).replace("S,", "T" + i + ","));
        write("backpacks.yml", yml.toString());
        start();
        player = server.join("Steve");
        server.dispatch(player, "backpack");
        Inventory first = menu();
        assertEquals(54, first.getSize());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, at(first, 45));
        Inventory second = click(53);
        assertEquals("T45", name(second, 0));
        assertNull(at(second, 1));
        assertEquals(Material.ARROW, at(second, 45));
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, at(second, 53));
        assertEquals("T0", name(click(45), 0));
    }
}
