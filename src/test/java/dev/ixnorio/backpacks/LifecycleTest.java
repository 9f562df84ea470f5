package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J1: start and stop. */
class LifecycleTest extends PluginTest {

    @Test
    void enablesWithItsFilesAndStops() throws Exception {
        start();
        assertTrue(logged("Enabled with 5 backpack(s) on Paper, storing contents in SQLite."));
        for (String file : new String[] {"config.yml", "backpacks.yml", "lang/en.yml", "backpacks.db"}) {
            assertTrue(Files.exists(data(file)), file);
        }
        assertTrue(plugin.isEnabled());
        stop();
        assertFalse(plugin.isEnabled());
    }
}
