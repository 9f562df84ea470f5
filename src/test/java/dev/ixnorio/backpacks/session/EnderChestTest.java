/*
 * Checks the ender chest option and the Ender backpack. When the option is on, a vanilla ender
 * chest open is cancelled and the plug-in's paged chest is shown instead. Its first open moves the
 * vanilla items over at the same slots. An Ender backpack then opens that same chest. When the
 * option is off, the Ender backpack opens the vanilla ender chest and its sounds are played.
 */
package dev.ixnorio.backpacks.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixnorio.backpacks.PluginTest;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInWorld;

/** J7: the ender chest replaced by the plug-in's bigger one, and Ender backpacks. */
class EnderChestTest extends PluginTest {

    @Test
    void replacedEnderChestTakesVanillaItemsOnFirstOpen() throws Exception {
        write("config.yml", "Config-Version: 4\nEnderChest:\n  Enabled: true\n  Size: 54\n  Title: '&5Big Chest'\n");
        start();
        StandInPlayer alex = server.join("Alex");
        alex.getEnderChest().setItem(3, new ItemStack(Material.DIAMOND, 7));
        // A null return means the vanilla open did not go ahead, and the plug-in's chest opened in
        // its place.
        assertNull(alex.openInventory(alex.getEnderChest()));
        shows(alex, "§5Big Chest");
        assertEquals(54, alex.getOpenInventory().getTopInventory().getSize()); // 45 slots a page and the button row
        // The diamond keeps slot 3 when it moves over.
        assertEquals(new ItemStack(Material.DIAMOND, 7), alex.getOpenInventory().getItem(3));
        // The vanilla chest is emptied, so the items exist only in the plug-in's chest.
        assertTrue(alex.getEnderChest().isEmpty());
        alex.closeInventory();
        alex.getEnderChest().setItem(0, new ItemStack(Material.STONE)); // only the first open moves items
        console("backpack give Ender Alex");
        alex.rightClick(EquipmentSlot.HAND);
        shows(alex, "§5Big Chest");
        assertEquals(new ItemStack(Material.DIAMOND, 7), alex.getOpenInventory().getItem(3));
        assertNull(alex.getOpenInventory().getItem(0));
    }

    @Test
    void enderBackPackOpensTheVanillaOneWhenNotReplaced() throws Exception {
        start();
        StandInPlayer alex = server.join("Alex");
        console("backpack give Ender Alex");
        alex.rightClick(EquipmentSlot.HAND);
        assertEquals(InventoryType.ENDER_CHEST, alex.getOpenInventory().getType());
        alex.closeInventory();
        // The world records the vanilla ender chest sounds for both open and close.
        assertEquals(java.util.List.of("minecraft:block.ender_chest.open", "minecraft:block.ender_chest.close"),
                ((StandInWorld) alex.getWorld()).sounds());
    }
}
