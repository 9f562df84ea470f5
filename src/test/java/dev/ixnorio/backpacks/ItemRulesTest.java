package dev.ixnorio.backpacks;

import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.SHIFT_LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import standin.Happenings;
import standin.StandInBlock;
import standin.StandInPlayer;

/** J10: backpacks that are not Wearable stay out of armour slots, Wearable ones equip; none is placed, burned or worn down. */
class ItemRulesTest extends PluginTest {

    /** Raw slots of the player's own view: helmet, chestplate, first main slot, hotbar 0 and 1. */
    static final int HELMET = 5, HOT0 = 36, HOT1 = 37;

    private StandInPlayer alex;

    private PlayerInventory join(String... types) {
        alex = server.join("Alex");
        for (String type : types) console("backpack give " + type + " Alex");
        return alex.getInventory();
    }

    private StandInBlock block(Material type) {
        return new StandInBlock(alex.getLocation().add(1, 0, 0), type);
    }

    @Test
    void onlyWearableBackpacksGoIntoArmourSlots() throws Exception {
        start();
        PlayerInventory inventory = join("Small", "Medium", "Medium");
        ItemStack small = inventory.getItem(0);

        assertTrue(alex.click(HOT0, SHIFT_LEFT).isCancelled());
        alex.click(HOT0, LEFT);
        assertTrue(alex.click(HELMET, LEFT).isCancelled());
        assertTrue(alex.drag(Map.of(HELMET, small)).isCancelled());
        assertTrue(small.isSimilar(alex.getItemOnCursor()));
        assertFalse(Happenings.dispenseArmor(block(Material.DISPENSER), small, alex));
        assertNull(inventory.getHelmet());
        alex.click(HOT0, LEFT);

        // The Medium one is worn in the chest slot, by shift click or from a dispenser to whom has it free.
        assertFalse(alex.click(HOT1, SHIFT_LEFT).isCancelled());
        assertEquals("Medium", backPackType(inventory.getChestplate()));
        StandInPlayer steve = server.join("Steve");
        assertTrue(Happenings.dispenseArmor(block(Material.DISPENSER), inventory.getItem(2), steve));
        assertEquals("Medium", backPackType(steve.getInventory().getChestplate()));
    }

    @Test
    void armourRulesFollowTheItemThatEntersTheSlot() throws Exception {
        start();
        PlayerInventory inventory = join("Small");
        // A number key brings the hotbar item into the slot clicked.
        assertTrue(alex.click(HELMET, 0).isCancelled());

        // With the helmet slot taken a shift click only moves the backpack within the inventory.
        inventory.setHelmet(new ItemStack(Material.CARVED_PUMPKIN));
        assertFalse(alex.click(HOT0, SHIFT_LEFT).isCancelled());
        assertEquals("Small", backPackType(inventory.getItem(9)));

        // Heads that are no backpacks are let through.
        inventory.setItem(0, new ItemStack(Material.PLAYER_HEAD));
        inventory.setHelmet(null);
        assertFalse(alex.click(HOT0, SHIFT_LEFT).isCancelled());
        assertEquals(Material.PLAYER_HEAD, inventory.getHelmet().getType());
    }

    @Test
    void backpacksAreNeverPlacedBurnedOrWornDown() throws Exception {
        write("backpacks.yml", "Crate:\n  Name: Crate\n  Title: Crate\n  Material: CHEST\n  Size: 9\n"
                + "Vest:\n  Name: Vest\n  Title: Vest\n  Material: LEATHER_CHESTPLATE\n  Size: 9\n");
        start();
        PlayerInventory inventory = join("Crate", "Vest");
        ItemStack crate = inventory.getItem(0);

        assertNull(Happenings.place(alex, EquipmentSlot.HAND, block(Material.AIR).getLocation()));
        assertTrue(crate.isSimilar(inventory.getItem(0)));
        assertFalse(Happenings.burn(block(Material.FURNACE), crate));
        inventory.setItem(8, inventory.getItem(1));
        inventory.setHeldItemSlot(8);
        assertEquals(0, Happenings.wear(alex, EquipmentSlot.HAND, 1));

        // The same kinds of items that are no backpacks are placed, burned and worn down.
        inventory.setItem(8, new ItemStack(Material.LEATHER_CHESTPLATE));
        assertEquals(1, Happenings.wear(alex, EquipmentSlot.HAND, 1));
        assertTrue(Happenings.burn(block(Material.FURNACE), new ItemStack(Material.CHEST)));
        inventory.setItem(8, new ItemStack(Material.CHEST));
        assertNotNull(Happenings.place(alex, EquipmentSlot.HAND, block(Material.AIR).getLocation()));
    }

    static String backPackType(ItemStack item) {
        return item == null ? null : item.getItemMeta().getPersistentDataContainer()
                .get(org.bukkit.NamespacedKey.fromString("backpacksplus:name"), org.bukkit.persistence.PersistentDataType.STRING);
    }
}
