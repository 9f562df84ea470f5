package dev.ixnorio.backpacks.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixnorio.backpacks.PluginTest;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInView;

/** J6: inside a backpack: pages, sort and deposit, allowed items, backpacks kept in place. */
class InsideTest extends PluginTest {

    private StandInPlayer alex;

    /** Alex, holding a new backpack of the type, opens it. */
    private InventoryView open(String type, String title) throws Exception {
        // The server is still null only on the first open in a test, so the server and Alex are
        // created once.
        if (server == null) {
            start();
            alex = server.join("Alex");
        }
        // The held slot moves to the first empty slot, so the right click that follows uses the
        // backpack just given there.
        alex.getInventory().setHeldItemSlot(alex.getInventory().firstEmpty());
        console("backpack give " + type + " Alex");
        alex.rightClick(EquipmentSlot.HAND);
        shows(alex, title);
        return alex.getOpenInventory();
    }

    /** The raw slot of the open view showing this slot of Alex's inventory. */
    private int raw(int slot) {
        // Where the player's slots sit in the view depends on the top inventory's size, so the raw
        // slot is taken from the open view.
        return ((StandInView) alex.getOpenInventory()).rawSlotOf(slot);
    }

    private void put(int raw, Material material, int amount) {
        // A stack is placed the way a player would: on the cursor first, then a left click on the
        // slot.
        alex.setItemOnCursor(new ItemStack(material, amount));
        alex.click(raw, ClickType.LEFT);
    }

    private boolean refused(String item) {
        return alex.messages().getLast().endsWith("§cdoes not let you store §e" + item + " §cinside.");
    }

    @Test
    void ninetySlotsTurnPagesAndKeepBoth() throws Exception {
        InventoryView view = open("Large", "§bLarge Backpack");
        // 90 slots make two pages of 45, shown in 54 slots with the button row.
        assertEquals(54, view.getTopInventory().getSize());
        put(0, Material.DIRT, 1);
        alex.click(53, ClickType.LEFT); // next page
        // The second page starts empty, because the dirt stays on page 1.
        assertNull(view.getItem(0));
        put(44, Material.STONE, 2);
        alex.closeInventory();
        alex.rightClick(EquipmentSlot.HAND);
        shows(alex, "§bLarge Backpack");
        view = alex.getOpenInventory();
        assertEquals(Material.DIRT, view.getItem(0).getType());
        alex.click(53, ClickType.LEFT);
        assertEquals(new ItemStack(Material.STONE, 2), view.getItem(44));
        // On the last page the next button becomes a gray pane.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, view.getItem(53).getType()); // no next page
    }

    @Test
    void sortMergesAndOrdersDepositTakesKindsInside() throws Exception {
        InventoryView view = open("Small", "§6Small Backpack");
        put(5, Material.STONE, 3);
        put(2, Material.DIRT, 40);
        put(9, Material.DIRT, 40);
        // 40 + 40 dirt merge into 64 and 16 and go before the stone.
        alex.click(21, ClickType.LEFT); // sort
        assertEquals(new ItemStack(Material.DIRT, 64), view.getItem(0));
        assertEquals(new ItemStack(Material.DIRT, 16), view.getItem(1));
        assertEquals(new ItemStack(Material.STONE, 3), view.getItem(2));
        PlayerInventory inventory = alex.getInventory();
        inventory.setItem(9, new ItemStack(Material.STONE, 10));
        inventory.setItem(10, new ItemStack(Material.STICK));
        // The stone in slot 9 is in the main inventory. The stone in slot 5 is on the hotbar.
        inventory.setItem(5, new ItemStack(Material.STONE, 5)); // hotbar
        alex.click(23, ClickType.LEFT); // deposit
        // Stone is already inside, so deposit moves the 10 from the main inventory to reach 3 + 10
        // = 13. The stick stays because no stick is inside, and the hotbar's 5 stone stay too.
        assertEquals(new ItemStack(Material.STONE, 13), view.getItem(2));
        assertNull(inventory.getItem(9));
        assertEquals(Material.STICK, inventory.getItem(10).getType());
        assertEquals(5, inventory.getItem(5).getAmount());
    }

    @Test
    void whitelistAndBlacklistKeepItemsOut() throws Exception {
        InventoryView view = open("Gatherer", "§aGatherer's Sack");
        put(0, Material.STICK, 1);
        // Placing a stick in the Gatherer is refused with a message naming the item, and the slot
        // stays empty.
        assertTrue(refused("STICK"));
        assertNull(view.getItem(0));
        alex.drag(Map.of(1, new ItemStack(Material.STICK)));
        assertNull(view.getItem(1));
        // The cursor is cleared so the shift click that follows starts with nothing on it.
        alex.setItemOnCursor(null);
        alex.getInventory().setItem(20, new ItemStack(Material.STICK));
        alex.click(raw(20), ClickType.SHIFT_LEFT);
        // The shift-clicked stick stays in Alex's slot 20.
        assertEquals(Material.STICK, alex.getInventory().getItem(20).getType());
        alex.getInventory().setItem(8, new ItemStack(Material.STICK));
        alex.click(3, 8); // number key 9 over a backpack slot
        // A swap with hotbar slot 8 cannot put the stick in either.
        assertNull(view.getItem(3));
        alex.messages().clear();
        put(4, Material.OAK_LOG, 3); // #minecraft:logs
        assertEquals(Material.OAK_LOG, view.getItem(4).getType());
        // The log is allowed through its tag, and no refusal message is sent.
        assertTrue(alex.messages().isEmpty());
        alex.closeInventory();
        view = open("Large", "§bLarge Backpack");
        put(0, Material.TNT, 1);
        // The Large refuses TNT yet takes a stick, unlike the Gatherer.
        assertTrue(refused("TNT"));
        put(1, Material.STICK, 1);
        assertEquals(Material.STICK, view.getItem(1).getType());
    }

    @Test
    void noBackPackMovesWhileOneIsOpen() throws Exception {
        InventoryView view = open("Small", "§6Small Backpack");
        console("backpack give Medium Alex");
        // Slot 0 holds the open Small, so the Medium lands in slot 1.
        int other = 1; // the Medium
        // Shift click, number-key swap, placing from the cursor and dragging must each come back
        // cancelled.
        assertTrue(alex.click(raw(other), ClickType.SHIFT_LEFT).isCancelled());
        assertTrue(alex.click(0, other).isCancelled());
        alex.setItemOnCursor(alex.getInventory().getItem(other));
        assertTrue(alex.click(0, ClickType.LEFT).isCancelled());
        assertTrue(alex.drag(Map.of(0, alex.getItemOnCursor())).isCancelled());
        alex.setItemOnCursor(null);
        // Dropping the held, open Small creates no item, and it stays in the hand as a player
        // head.
        assertNull(alex.drop(true));
        assertTrue(alex.getInventory().getItemInMainHand().getType() == Material.PLAYER_HEAD);
    }
}
