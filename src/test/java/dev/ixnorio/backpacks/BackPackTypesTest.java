/*
 * Checks that the default types in backpacks.yml build their items: name, slot-count lore, item
 * model, custom model data, material, glint and head skin. An entry that fails validation is
 * skipped with a warning while the others still load. /backpack reload takes config.yml and
 * backpacks.yml together, or changes nothing if either cannot be read.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J2: backpack types from backpacks.yml, and /backpack reload. */
class BackPackTypesTest extends PluginTest {

    /**
     * Clearing first makes the given backpack land in slot 0, which is the slot this helper
     * returns.
     */
    private ItemStack give(StandInPlayer player, String type) {
        player.getInventory().clear();
        console("backpack give " + type + " " + player.getName());
        return player.getInventory().getItem(0);
    }

    @Test
    void typesMakeTheirItems() throws Exception {
        start();
        StandInPlayer steve = server.join("Steve");

        ItemMeta gatherer = give(steve, "Gatherer").getItemMeta();
        assertEquals("Gatherer's Sack", plain(gatherer.getDisplayName()));
        assertEquals("Slots used: 0/27", plain(gatherer.getLore().get(0)));
        assertEquals("minecraft:bundle", gatherer.getItemModel().toString());
        assertEquals(List.of(1001f), gatherer.getCustomModelDataComponent().getFloats());

        ItemStack large = give(steve, "Large");
        assertEquals(Material.LEATHER_CHESTPLATE, large.getType());
        assertTrue(large.getItemMeta().getEnchantmentGlintOverride());
        // The Large type holds 90 slots, ten rows of 9.
        assertEquals("Slots used: 0/90", plain(large.getItemMeta().getLore().get(0)));

        SkullMeta small = (SkullMeta) give(steve, "Small").getItemMeta();
        assertTrue(small.getOwnerProfile().getTextures().getSkin().getPath().endsWith("/b3fbd454b599df593f57101bfca34e67d292a8861213d2202bb575da7fd091ac"));
    }

    @Test
    void badEntryIsSkippedWithItsWarning() throws Exception {
        // Size 10 is not a multiple of 9, so only Good should load.
        write("backpacks.yml", "Good:\n  Name: Good\n  Title: Good\n  Material: CHEST\n  Size: 9\nBad:\n  Name: Bad\n  Title: Bad\n  Material: CHEST\n  Size: 10\n");
        start();
        assertTrue(logged("Skipping backpack 'Bad': 'Size' must be a multiple of 9 from 9 to 900 but is 10"));
        // Tab completion of give lists the loaded type names, which shows that Bad was dropped.
        assertEquals(List.of("Good"), server.complete(server.console(), "backpack give "));
    }

    @Test
    void reloadReadsBothFilesOrChangesNothing() throws Exception {
        start();
        Files.writeString(data("backpacks.yml"), "Only:\n  Name: Only\n  Title: Only\n  Material: CHEST\n  Size: 9\n");
        assertEquals("[BackPacks] Reloaded config.yml and backpacks.yml.", plain(console("backpack reload").get(0)));
        assertEquals(List.of("Only"), server.complete(server.console(), "backpack give "));

        Files.writeString(data("backpacks.yml"), "Other:\n  Name: Other\n  Title: Other\n  Material: CHEST\n  Size: 9\n");
        // The flow list is never closed, so config.yml cannot be parsed. The new Other type in
        // backpacks.yml must then not take effect either, and Only stays the sole type.
        Files.writeString(data("config.yml"), "Language: [en\n");
        assertTrue(plain(console("backpack reload").get(0)).contains("Could not read config.yml, so nothing was reloaded."));
        assertEquals(List.of("Only"), server.complete(server.console(), "backpack give "));
    }
}
