/*
 * Checks the differences between the Paper and Spigot platforms on one backpack type that uses a
 * MiniMessage gradient, a legacy bold code, a key bind tag in the lore and AutoPickup. given joins
 * Alex, gives him the Pack backpack and returns its item meta. On Paper the name is rendered from
 * the gradient and the lore keeps a real key bind component. On Spigot the key bind becomes plain
 * text and AutoPickup is only warned about.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import dev.ixnorio.backpacks.spigot.SpigotPlatform;
import standin.Pickups;
import standin.StandInPlayer;

/** J18: the Paper and Spigot platforms. */
class PlatformTest extends PluginTest {

    private static final String TYPES = "Pack:\n  Name: '<gradient:red:blue>Pack</gradient> &lnow'\n  Title: Pack\n  Material: LEATHER\n"
            + "  Lore:\n    - '&7Open: <key:key.use>'\n  Size: 9\n  AutoPickup: true\n";

    private ItemMeta given() {
        StandInPlayer player = server.join("Alex");
        console("backpack give Pack Alex");
        return player.getInventory().getItem(0).getItemMeta();
    }

    @Test
    void paperShowsKeyBindsAndMiniMessage() throws Exception {
        write("backpacks.yml", TYPES);
        start();
        assertTrue(logged("Enabled with 1 backpack(s) on Paper"));
        ItemMeta meta = given();
        assertEquals("Pack now", plain(meta.getDisplayName()));
        // The gradient starts with plain red (§c) for the first letter and switches to hex §x
        // colours for the letters after it.
        assertTrue(meta.getDisplayName().startsWith("§cP§x"), meta.getDisplayName());
        List<Component> line = meta.lore().getFirst().children();
        // The key bind is the last child of the first lore line, kept as a component that each
        // client shows with its own key.
        assertEquals("key.use", ((KeybindComponent) line.getLast()).keybind());
    }

    @Test
    void spigotShowsPlainKeysAndWarnsAboutAutoPickup() throws Exception {
        write("backpacks.yml", TYPES);
        // start(false) starts on plain Bukkit instead of Paper, which the log line below confirms.
        start(false);
        assertTrue(logged("Enabled with 1 backpack(s) on Bukkit"));
        assertTrue(logged("AutoPickup in backpacks.yml needs Paper or a fork of it, and does nothing on Bukkit."));
        ItemMeta meta = given();
        assertEquals(List.of("§7Open: Right Click"), meta.getLore());
        StandInPlayer player = (StandInPlayer) server.getPlayerExact("Alex");
        // Slots 1 to 35 are filled with full stacks, so only the backpack in slot 0 could take the
        // logs.
        for (int slot = 1; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Material.STICK, 64));
        var logs = player.getWorld().dropItem(player.getLocation(), new ItemStack(Material.OAK_LOG, 5));
        Pickups.touch(player, logs);
        server.tick(5);
        // The log entity still exists, which shows that AutoPickup did not move it into the
        // backpack on Bukkit.
        assertTrue(logs.isValid());
        // A new SpigotPlatform is built here just to check that an action bar text with hex §
        // codes reaches the player unchanged.
        new SpigotPlatform(server.getPluginManager().getPlugin("BackPacksPlus")).sendActionBar(player, "§x§f§f§8§8§0§0+1 §aLog");
        assertTrue(player.actionBars().getFirst().endsWith("§x§f§f§8§8§0§0+1 §aLog"));
    }
}
