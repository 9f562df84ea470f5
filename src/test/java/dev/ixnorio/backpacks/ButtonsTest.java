/*
 * Feeds the shipped config.yml with its Buttons section broken in several ways. Each bad button
 * must log a warning and fall back to a default. The valid filler settings, a new material, item
 * model and custom model data, must show up in the backpack menu and on the recipe page alike.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J25: the Buttons section of config.yml. */
class ButtonsTest extends PluginTest {

    @Test
    void buttonsFollowTheSectionAndBadMaterialsAreReplaced() throws Exception {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Each replacement makes one case: Sort gets an unknown material, Deposit a non-item
        // material, and the filler pane a new material with a model and custom data. Page becomes
        // a plain value instead of a section, and Previous gets a model without the namespace:path
        // form.
        write("config.yml", config.replace("Material: HOPPER", "Material: NO_SUCH_THING").replace("Material: CHEST", "Material: WATER")
                .replace("Material: GRAY_STAINED_GLASS_PANE", "Material: BLACK_STAINED_GLASS_PANE\n    Model: 'packs:pane'\n    CustomData: 7")
                .replace("Page:\n    Material: PAPER", "Page: PAPER").replace("Material: ARROW", "Material: ARROW\n    Model: 'Bad Model'"));
        start();
        assertTrue(logged("Buttons.Sort.Material in config.yml is the unknown material 'NO_SUCH_THING', using hopper."));
        assertTrue(logged("Buttons.Deposit.Material in config.yml is WATER, which is not an item, using chest."));
        assertTrue(logged("Buttons.Page in config.yml must be a section with a Material, using the default."));
        assertTrue(logged("Buttons.Previous.Model in config.yml must look like namespace:path"));

        StandInPlayer player = server.join("Steve");
        console("backpack give Small Steve");
        server.dispatch(player, "backpack open");
        server.await(() -> player.getOpenInventory().getType() == InventoryType.CHEST, 5000);
        Inventory backPack = player.getOpenInventory().getTopInventory();
        // The Sort and Deposit buttons fall back to hopper and chest, the defaults named in the
        // warnings.
        assertEquals(Material.HOPPER, backPack.getItem(21).getType());
        assertEquals(Material.CHEST, backPack.getItem(23).getType());
        ItemMeta filler = backPack.getItem(18).getItemMeta();
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, backPack.getItem(18).getType());
        assertEquals(NamespacedKey.fromString("packs:pane"), filler.getItemModel());
        assertEquals(List.of(7f), filler.getCustomModelDataComponent().getFloats());

        player.closeInventory();
        // With no sub-command, /backpack opens a menu. Menu actions run on the next tick, so the
        // test ticks once after clicking slot 0 before reading the page that opened.
        server.dispatch(player, "backpack");
        player.click(0, org.bukkit.event.inventory.ClickType.LEFT);
        server.tick();
        // The recipe page uses the same configured filler as the backpack menu.
        assertEquals(backPack.getItem(18), player.getOpenInventory().getTopInventory().getItem(0), "the recipe page's filler");
    }
}
