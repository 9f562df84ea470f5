/*
 * Checks that a dropped backpack whose item entity is removed for good is recorded as lost in
 * storage. fill opens a backpack, stores dirt in it and returns its id, which is read from the
 * item's persistent data. lost runs /backpack view Alex from the console and checks, for each id,
 * whether a reply line contains it together with "(lost ". The removal causes tried cover DESPAWN,
 * DEATH and OUT_OF_WORLD, which must mark the backpack lost, and UNLOAD and PICKUP, which must
 * not.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.entity.EntityRemoveEvent.Cause;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/** J12: a dropped backpack that despawns, is destroyed or falls out of the world is marked lost in the storage. */
class LossTest extends PluginTest {

    /** Opens the backpack in hotbar slot `slot` by right click, puts dirt in, closes it; its id. */
    static String fill(StandInServer server, StandInPlayer player, int slot) {
        player.getInventory().setHeldItemSlot(slot);
        player.rightClick(EquipmentSlot.HAND);
        // The view type stays CRAFTING until the backpack inventory really opens, so waiting for
        // it to change makes the following setItem land in the backpack.
        server.await(() -> player.getOpenInventory().getType() != InventoryType.CRAFTING, 5000);
        player.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.DIRT));
        player.closeInventory();
        // The id is read after closing, from the item left in the hotbar slot.
        return player.getInventory().getItem(slot).getItemMeta().getPersistentDataContainer()
                .get(org.bukkit.NamespacedKey.fromString("backpacksplus:id"), PersistentDataType.STRING);
    }

    /** Whether `/backpack view Alex` lists each backpack id as lost. */
    private Map<String, Boolean> lost(String... ids) {
        int before = server.console().messages().size();
        server.dispatch(server.console(), "backpack view Alex");
        // Waits until more than one new line per id has arrived, so that the reply is complete
        // before it is searched.
        server.await(() -> server.console().messages().size() > before + ids.length, 5000);
        List<String> lines = server.console().messages().subList(before, server.console().messages().size());
        return java.util.Arrays.stream(ids).collect(java.util.stream.Collectors.toMap(id -> id,
                id -> lines.stream().anyMatch(line -> line.contains(id) && plain(line).contains("(lost "))));
    }

    private StandInPlayer alex(int backpacks) {
        StandInPlayer alex = server.join("Alex");
        console("backpack give Small Alex " + backpacks);
        return alex;
    }

    @Test
    void aDroppedBackpackThatDespawnsIsMarkedLost() throws Exception {
        start();
        StandInPlayer alex = alex(1);
        String id = fill(server, alex, 0);
        alex.drop(true).remove(Cause.DESPAWN);
        assertEquals(Map.of(id, true), lost(id));
    }

    @Test
    void onlyRemovalsForGoodMarkItLost() throws Exception {
        start();
        StandInPlayer alex = alex(4);
        Map<Cause, String> ids = new java.util.EnumMap<>(Cause.class);
        for (Cause cause : List.of(Cause.DEATH, Cause.OUT_OF_WORLD, Cause.UNLOAD, Cause.PICKUP)) {
            // ids.size() is the next hotbar slot, so the four backpacks are filled from slots 0 to
            // 3 in turn.
            ids.put(cause, fill(server, alex, ids.size()));
            alex.drop(true).remove(cause);
        }
        // Removals that end the item for good (DEATH, OUT_OF_WORLD) mark it lost; UNLOAD and
        // PICKUP leave the item able to come back, so they do not.
        assertEquals(Map.of(ids.get(Cause.DEATH), true, ids.get(Cause.OUT_OF_WORLD), true, ids.get(Cause.UNLOAD), false,
                ids.get(Cause.PICKUP), false), lost(ids.values().toArray(String[]::new)));
    }
}
