/*
 * Starts the plug-in beside WorldGuard and checks its two region flags: backpack-use refuses
 * opening and backpack-auto-pickup stops logs from going into a Gatherer. The helpers leave a
 * Gatherer as the only free space, so touching dropped logs shows whether pickup into it happened.
 * A region bypass permission lets a second player ignore both flags. The last tests cover a server
 * without WorldGuard and flag names another plug-in registered first.
 */
package dev.ixnorio.backpacks.hook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import dev.ixnorio.backpacks.PluginTest;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Pickups;
import standin.StandInPlayer;
import standin.StandInServer;

/** J19: the WorldGuard flags backpack-use and backpack-auto-pickup. */
class WorldGuardTest extends PluginTest {

    /**
     * Refusal messages are checked by this ending only, after plain(...) has been applied to them.
     */
    private static final String DENIED = "Backpacks can not be used here.";

    /** A player holding a Gatherer in the hand, the rest of the inventory full of sticks. */
    private StandInPlayer gatherer(String name) {
        StandInPlayer player = server.join(name);
        console("backpack give Gatherer " + name);
        // Slots 1 to 35 are filled with full stacks, so any log that leaves the ground must have
        // gone into the Gatherer.
        for (int slot = 1; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Material.STICK, 64));
        return player;
    }

    /** Touches 10 logs; those going into the backpack leave the ground at once. */
    private Item touch(StandInPlayer player) {
        Item logs = player.getWorld().dropItem(player.getLocation(), new ItemStack(Material.OAK_LOG, 10));
        // The returned entity is no longer valid once all 10 logs were taken into the backpack, so
        // isValid tells whether pickup happened.
        Pickups.touch(player, logs);
        return logs;
    }

    private void opens(StandInPlayer player) {
        player.rightClick(EquipmentSlot.HAND);
        server.await(() -> player.getOpenInventory().getTopInventory().getHolder() != player, 5000);
        // Closing again lets every later step start from the player's own inventory.
        player.closeInventory();
    }

    private void refused(StandInPlayer player) {
        player.rightClick(EquipmentSlot.HAND);
        assertTrue(plain(player.messages().getLast()).endsWith(DENIED));
        // Five ticks give a delayed open time to appear before checking that none did.
        server.tick(5);
        assertTrue(player.getOpenInventory().getTopInventory().getHolder() == player);
    }

    @Test
    void deniedRegionsRefuseOpeningAndAutoPickupUnlessBypassed() throws Exception {
        start(true, "WorldGuard");
        assertTrue(logged("Regions can deny backpacks with the WorldGuard flags backpack-use and backpack-auto-pickup."));
        StandInPlayer alex = gatherer("Alex"), bob = gatherer("Bob");
        bob.addAttachment(plugin, "worldguard.region.bypass.world", true);
        // __global__ covers the whole world, so the deny holds wherever the players stand.
        console("rg flag -w world __global__ backpack-auto-pickup deny");
        // Alex's logs stay on the ground under the deny, while Bob's bypass lets his Gatherer take
        // them.
        assertTrue(touch(alex).isValid());
        assertFalse(touch(bob).isValid());
        // Opening still works here because only auto pickup is denied so far.
        opens(alex);
        console("rg flag -w world __global__ backpack-use deny");
        refused(alex);
        opens(bob);
    }

    @Test
    void withoutWorldGuardNoFlagIsRegistered() throws Exception {
        start();
        assertFalse(logged("WorldGuard"));
        assertNull(WorldGuard.getInstance().getFlagRegistry().get(WorldGuardHook.USE_FLAG));
    }

    @Test
    void takenNamesAreReusedAsStateFlagsAndOtherwiseAllow() throws Exception {
        // The server is started by hand so both names can be registered before BackPacksPlus
        // loads.
        server = StandInServer.start(folder, true);
        server.loadFromClassPath("WorldGuard");
        // Another plug-in took both names: one as a state flag, which is shared, one as a flag of another type
        WorldGuard.getInstance().getFlagRegistry().register(new StateFlag(WorldGuardHook.USE_FLAG, true));
        WorldGuard.getInstance().getFlagRegistry().register(new Flag<String>(WorldGuardHook.AUTO_PICKUP_FLAG) {});
        server.loadFromClassPath("BackPacksPlus");
        server.enablePlugins();
        // The warning is logged, yet the state flag found under backpack-use still refuses
        // opening. The flag of another type under backpack-auto-pickup does not stop pickup.
        assertTrue(logged("Regions can't set the WorldGuard flag backpack-use or backpack-auto-pickup."));
        StandInPlayer alex = gatherer("Alex");
        console("rg flag -w world __global__ backpack-use deny");
        refused(alex);
        assertFalse(touch(alex).isValid());
    }
}
