/*
 * Checks start-up and shutdown: the data files created on enable, contents of an open backpack
 * saved by stop, and enabling refused for a config.yml that cannot be parsed or names an unknown
 * storage type. Each test calls start, which the assertions on logged and plugin then rely on.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J1: start and stop. */
class LifecycleTest extends PluginTest {

    @Test
    void enablesWithItsFilesAndStops() throws Exception {
        start();
        // Five is the number of backpack types in the default backpacks.yml, and SQLite is the
        // default storage.
        assertTrue(logged("Enabled with 5 backpack(s) on Paper, storing contents in SQLite."));
        for (String file : new String[] {"config.yml", "backpacks.yml", "lang/en.yml", "backpacks.db"}) {
            assertTrue(Files.exists(data(file)), file);
        }
        assertTrue(plugin.isEnabled());
        stop();
        assertFalse(plugin.isEnabled());
    }

    @Test
    void stopSavesOpenBackpacks() throws Exception {
        start();
        StandInPlayer alex = server.join("Alex");
        console("backpack give Small Alex");
        // Right clicking the held backpack opens it, and shows confirms the inventory title.
        alex.rightClick(EquipmentSlot.HAND);
        shows(alex, "§6Small Backpack");
        alex.setItemOnCursor(new ItemStack(Material.DIRT, 3));
        // Clicking slot 0 of the open view with dirt on the cursor puts three dirt into the
        // backpack; it is never closed before stop.
        alex.click(0, ClickType.LEFT);
        stop();

        start();
        StandInPlayer again = server.join("Alex");
        again.rightClick(EquipmentSlot.HAND);
        // After the restart the same backpack must show the saved dirt; await polls for up to 5000
        // ms because loading may not finish at once.
        server.await(() -> new ItemStack(Material.DIRT, 3).equals(again.getOpenInventory().getItem(0)), 5000);
    }

    @Test
    void unparsableConfigDisables() throws Exception {
        // The unclosed bracket makes the YAML unreadable.
        write("config.yml", "Storage: [sqlite\n");
        start();
        assertTrue(logged("Could not read config.yml, disabling."));
        assertFalse(plugin.isEnabled());
    }

    @Test
    void unknownStorageTypeDisables() throws Exception {
        write("config.yml", "Config-Version: 4\nStorage:\n  Type: Oracle\n");
        start();
        // The type is lowercased in the message, so 'Oracle' is reported as 'oracle'.
        assertTrue(logged("Storage.Type in config.yml is 'oracle', but must be sqlite, mysql, postgresql or mongodb. Disabling."));
        assertFalse(plugin.isEnabled());
    }
}
