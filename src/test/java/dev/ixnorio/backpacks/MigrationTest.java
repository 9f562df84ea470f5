/*
 * Checks how config.yml is brought up to version 4. A version 2 file has its backpacks moved into
 * backpacks.yml and messages.yml moved into lang/custom.yml. A version 3 file gains the new
 * sections with their comments, and BackPackLimiter is lifted out of General. Files with no
 * version or version 1 get a warning and are left byte for byte as they were.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J23: config.yml of versions 2 and 3 brought up to 4; older files left alone. */
class MigrationTest extends PluginTest {

    @Test
    void version2MovesBackPacksAndMessagesOut() throws Exception {
        // Recipe materials are given here in the old nested form {Material: LEATHER}; the migrated
        // backpacks.yml must hold the flat form L: LEATHER.
        write("config.yml", """
                Config-Version: 2
                Language: en
                Check-For-Update: false
                BackPacks:
                  Travel:
                    Name: '&bTravel Pack'
                    Title: '&bTravel'
                    Material: CHEST
                    Enchanted: true
                    Size: 27
                    Recipe:
                      Shape: ['LLL', 'LCL', 'LLL']
                      Materials:
                        L: {Material: LEATHER}
                        C: {Material: CHEST}
                """);
        // The old messages file carries its own Version key, which must not survive into
        // lang/custom.yml.
        write("messages.yml", "Version: 1\nPrefix: '[Old] '\nGeneral:\n  BadArgs: '%prefix%Nope.'\n");
        start();
        assertTrue(logged("Enabled with 1 backpack(s) on Paper"));
        assertFalse(logged("WARN"), String.join("\n", server.log()));
        assertEquals(4, plugin.getConfig().getInt("Config-Version"));
        // The moved messages become the language named custom, so Language is switched from en to
        // custom.
        assertEquals("custom", plugin.getConfig().getString("Language"));
        assertFalse(Files.readString(data("config.yml")).contains("BackPacks"));
        String backPacks = Files.readString(data("backpacks.yml"));
        assertTrue(backPacks.contains("L: LEATHER") && backPacks.contains("Whitelist: []"), backPacks);
        assertFalse(Files.exists(data("messages.yml")));
        String custom = Files.readString(data("lang/custom.yml"));
        // ItemNotAllowed is not in the old messages.yml, so finding it shows that missing messages
        // were filled in from the defaults.
        assertTrue(custom.contains("ItemNotAllowed") && !custom.contains("Version"), custom);
        // An unknown subcommand must answer with the migrated BadArgs text and prefix, which
        // proves that lang/custom.yml is in use.
        assertEquals("[Old] Nope.", console("backpack nonsense").getFirst());
    }

    @Test
    void version3GainsTheNewSectionsWithComments() throws Exception {
        write("config.yml", """
                Config-Version: 3
                Language: en
                Check-For-Update: false
                EnderChest:
                  Enabled: true
                General:
                  BackPackLimiter:
                    Enabled: true
                """);
        start();
        String config = Files.readString(data("config.yml"));
        // Each part is a section and its comment that the migration must write; the strings with
        // \n also pin the indentation and the key order.
        for (String part : new String[] {"Config-Version: 4", "# Where backpack contents are saved", "Storage:\n  Type: sqlite",
                "# true to show each player", "Use-Client-Language: false", "EnderChest:\n  Enabled: true\n",
                "# Enabled: true lets every player", "BackPackLimiter:\n  Enabled: true", "# The menu /backpack opens",
                "RecipeMenu:\n  ShowUncraftable: false", "# The items of the buttons", "Buttons:\n  Previous:\n    Material: ARROW"}) {
            assertTrue(config.contains(part), part + " in\n" + config);
        }
        // General must be gone after its BackPackLimiter moves to the top level, and Size: 54 must
        // not be added.
        assertFalse(config.contains("General") || config.contains("Size: 54"), config);
        assertTrue(plugin.getConfig().getBoolean("BackPackLimiter.Enabled"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "Config-Version: 1\n"})
    void olderFilesWarnAndStayAsTheyAre(String version) throws Exception {
        // The empty string case has no Config-Version at all; both cases still hold the old
        // General.BackPackLimiter layout.
        String old = version + "Language: en\nCheck-For-Update: false\nGeneral:\n  BackPackLimiter:\n    Enabled: true\n";
        write("config.yml", old);
        start();
        assertTrue(logged("config.yml has no Config-Version from 2 to 4, so it can't be brought up to date."));
        // The file must be unchanged down to every character.
        assertEquals(old, Files.readString(data("config.yml")));
    }
}
