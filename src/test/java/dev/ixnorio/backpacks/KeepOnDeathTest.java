/*
 * Checks that Large backpacks survive a death while Small backpacks and other items drop, and that
 * the kept one comes back after a respawn or a rejoin. give joins Alex and hands out backpacks
 * through the console give command. carried and dropped turn the inventory contents and the
 * world's item entities into ordered lists of names through kinds, so whole results can be
 * compared with List.of. Most checks follow a server.tick, because the kept backpack is handed
 * back on a tick after the respawn or join rather than at once.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Happenings;
import standin.StandInItem;
import standin.StandInPlayer;
import standin.StandInWorld;

/** J11: KeepOnDeath backpacks leave the drops and come back at respawn, or at the next join; other backpacks drop. */
class KeepOnDeathTest extends PluginTest {

    private StandInPlayer alex;

    private StandInPlayer give(String... types) {
        alex = server.join("Alex");
        for (String type : types) console("backpack give " + type + " Alex");
        return alex;
    }

    /** The backpack types (or else materials) of the stacks, in order. */
    private static List<String> kinds(Stream<ItemStack> items) {
        // Empty inventory slots come through as null and are filtered out first. A stack that is
        // no backpack has no name tag, so backPackType gives null and the material name is used
        // instead. For example, a Large backpack, an empty slot and a dirt stack give ["Large",
        // "DIRT"].
        return items.filter(Objects::nonNull).map(item -> Objects.requireNonNullElse(ItemRulesTest.backPackType(item), item.getType().name())).toList();
    }

    private List<String> carried() {
        return kinds(Arrays.stream(alex.getInventory().getContents()));
    }

    private List<String> dropped() {
        return kinds(((StandInWorld) server.getWorld("world")).items().stream().map(StandInItem::getItemStack));
    }

    @Test
    void keptBackpacksComeBackAtRespawnAndOthersDrop() throws Exception {
        start();
        give("Large", "Small").getInventory().addItem(new ItemStack(Material.DIRT));
        Happenings.die(alex, false);
        // The Large backpack is missing from the drops and Small comes before DIRT, which shows
        // that only the kept type is held back.
        assertEquals(List.of("Small", "DIRT"), dropped());
        assertEquals(List.of(), carried());

        Happenings.respawn(alex);
        server.tick();
        assertEquals(List.of("Large"), carried());
    }

    @Test
    void keptBackpacksComeBackAfterAQuit() throws Exception {
        start();
        // Quit while dead: given back at the respawn after the next join.
        Happenings.die(give("Large"), false);
        server.quit(alex);
        alex = server.join("Alex");
        server.tick();
        // After rejoining while still dead nothing is given back yet; the kept backpack waits for
        // the respawn.
        assertTrue(alex.isDead() && carried().isEmpty());
        Happenings.respawn(alex);
        server.tick();
        assertEquals(List.of("Large"), carried());

        // Quit right after respawning: given back at the next join.
        Happenings.die(alex, false);
        Happenings.respawn(alex);
        server.quit(alex);
        // This tick runs after the quit, so the next join must give the backpack back without a
        // further tick.
        server.tick();
        alex = server.join("Alex");
        assertEquals(List.of("Large"), carried());
    }

    @Test
    void aSecondDeathBeforeTheGivingBackKeepsBoth() throws Exception {
        start();
        Happenings.die(give("Large"), false);
        Happenings.respawn(alex);
        console("backpack give Large Alex");
        Happenings.die(alex, false);
        server.tick();
        Happenings.respawn(alex);
        server.tick();
        // No tick ran between the first respawn and the second death, so the first backpack had
        // not been handed back yet; both kept backpacks must still come back together.
        assertEquals(List.of("Large", "Large"), carried());
    }
}
