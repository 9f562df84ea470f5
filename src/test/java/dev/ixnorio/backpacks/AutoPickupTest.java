/*
 * Tests auto pickup into a Gatherer backpack when the player's inventory cannot take a dropped
 * item. Whatever spills over goes into the backpack and is reported on the action bar. Refused,
 * owned and cancelled items stay on the ground. What a nearly full backpack cannot hold is dropped
 * back where the item lay, and with the limiter on the item stays put and a limit message is sent.
 * Each test starts the plugin and then builds a player with full.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Pickups;
import standin.StandInItem;
import standin.StandInPlayer;
import standin.StandInWorld;

/** J15: auto pickup on Paper. */
class AutoPickupTest extends PluginTest {

    /** A player holding a Gatherer in slot 0, the rest of the inventory full of sticks. */
    private StandInPlayer full(String name) {
        // The player joins with an empty inventory, so the given Gatherer lands in slot 0. Filling
        // slots 1 to 35 with 64 sticks leaves no free slot in the 36-slot main inventory.
        StandInPlayer player = server.join(name);
        console("backpack give Gatherer " + name);
        for (int slot = 1; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Material.STICK, 64));
        return player;
    }

    private static Item drop(StandInPlayer player, Material type, int amount) {
        return player.getWorld().dropItem(player.getLocation(), new ItemStack(type, amount));
    }

    private List<StandInItem> ground() {
        return ((StandInWorld) server.getWorld("world")).items();
    }

    @Test
    void whatTheInventoryCannotTakeGoesIntoTheBackpack() throws Exception {
        start();
        StandInPlayer player = full("Alex");
        // 60 logs in slot 1 leave room for 64 - 60 = 4 of the 10 dropped logs, so exactly 6 are
        // left over.
        player.getInventory().setItem(1, new ItemStack(Material.OAK_LOG, 60));
        Item logs = drop(player, Material.OAK_LOG, 10);
        // 4 fit in the inventory and the server takes them; the 6 left are only stashed on the next touch
        assertEquals(4, Pickups.touch(player, logs));
        assertTrue(player.actionBars().isEmpty());
        // The second touch puts nothing more in the inventory. The 6 leftover logs are stashed off
        // the click, which is why the test awaits the action bar rather than checking it at once.
        assertEquals(0, Pickups.touch(player, logs));
        server.await(() -> !player.actionBars().isEmpty(), 5000);
        assertEquals("+6 Oak Log into Gatherer's Sack", plain(player.actionBars().getFirst()));
        assertTrue(ground().isEmpty());
        // One kind of item fills one backpack slot, so the lore reads 1 of the Gatherer's 27.
        assertEquals("Slots used: 1/27", plain(player.getInventory().getItem(0).getItemMeta().getLore().getFirst()));
        server.dispatch(player, "backpack open");
        server.await(() -> player.getOpenInventory().getTopInventory().containsAtLeast(new ItemStack(Material.OAK_LOG), 6), 5000);
    }

    @Test
    void refusedOwnedAndKeptItemsStayOnTheGround() throws Exception {
        start();
        StandInPlayer alex = full("Alex"), bob = full("Bob"), carl = full("Carl");
        // Three separate players give three cases: a stick that is refused, a log owned by Alex
        // but touched by Bob, and a log whose pickup event the listener below cancels.
        Item stick = drop(alex, Material.STICK, 1), owned = drop(bob, Material.OAK_LOG, 1), kept = drop(carl, Material.OAK_LOG, 1);
        owned.setOwner(alex.getUniqueId());
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void keep(EntityPickupItemEvent event) {
                event.setCancelled(event.getItem() == kept);
            }
        }, plugin);
        Pickups.touch(alex, stick);
        Pickups.touch(bob, owned);
        Pickups.touch(carl, kept);
        // A few ticks let any deferred handling run before the test checks that nothing was taken.
        server.tick(5);
        assertTrue(stick.isValid() && owned.isValid() && kept.isValid());
        assertTrue(alex.actionBars().isEmpty() && bob.actionBars().isEmpty() && carl.actionBars().isEmpty());
    }

    @Test
    void whatDoesNotFitIsDroppedBackAndAFullBackpackIsSkipped() throws Exception {
        start();
        StandInPlayer player = full("Alex");
        server.dispatch(player, "backpack open");
        server.await(() -> player.getOpenInventory().getTopInventory().getHolder() != player, 5000);
        // 26 full stacks of stone and 60 logs in the last slot leave room for only 4 more logs.
        for (int slot = 0; slot < 26; slot++) player.getOpenInventory().getTopInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        player.getOpenInventory().getTopInventory().setItem(26, new ItemStack(Material.OAK_LOG, 60));
        player.closeInventory();
        Item logs = drop(player, Material.OAK_LOG, 10);
        Pickups.touch(player, logs);
        server.await(() -> !player.actionBars().isEmpty() && !ground().isEmpty(), 5000);
        assertEquals("+4 Oak Log into Gatherer's Sack", plain(player.actionBars().getFirst()));
        StandInItem back = ground().getFirst();
        // The 6 logs that did not fit come back as a new item at the spot of the original one.
        assertEquals(new ItemStack(Material.OAK_LOG, 6), back.getItemStack());
        assertEquals(logs.getLocation(), back.getLocation());
        // The backpack is now full, so it is skipped and the touched item stays valid.
        Pickups.touch(player, back);
        assertTrue(back.isValid());
    }

    @Test
    void pastTheLimitTheItemStaysWithTheLimitMessage() throws Exception {
        write("config.yml", "Config-Version: 4\nBackPackLimiter:\n  Enabled: true\n");
        start();
        StandInPlayer player = full("Alex");
        Pickups.touch(player, drop(player, Material.OAK_LOG, 10));
        // The first message is the receipt from the give command, so the test waits for a second
        // one, the limit message, and for the item to be left on the ground with all 10 logs.
        server.await(() -> player.messages().size() > 1 && !ground().isEmpty(), 5000);
        assertTrue(plain(player.messages().getLast()).endsWith("You can not have more than 0 backpacks."), player.messages().getLast());
        assertEquals(10, ground().getFirst().getItemStack().getAmount());
        assertTrue(player.actionBars().isEmpty());
    }
}
