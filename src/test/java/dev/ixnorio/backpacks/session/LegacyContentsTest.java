/*
 * Checks backpacks whose contents are stored on the item itself, in its persistent data under
 * backpacksplus:content. The value is MIME Base64 text of InventoryCodec bytes. Opening such a
 * backpack shows those contents, moves them into storage and removes the key. After a restart the
 * stored contents are shown, and legacy contents added later are ignored and removed. Text that
 * cannot be read leaves the key on the item, and the backpack is refused with a message.
 */
package dev.ixnorio.backpacks.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixnorio.backpacks.PluginTest;
import dev.ixnorio.backpacks.backpack.InventoryCodec;
import java.util.Base64;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** J24: contents carried on the item in the old form move into the storage. */
class LegacyContentsTest extends PluginTest {

    private static final NamespacedKey CONTENT = new NamespacedKey("backpacksplus", "content");

    private StandInPlayer alex;

    /** Alex holds a Small backpack carrying `legacy` on the item, and right clicks it. */
    private void openWith(String legacy) {
        // getItemMeta returns a copy, so the changed meta must be set back on the item before the
        // click.
        ItemStack item = alex.getInventory().getItemInMainHand();
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(CONTENT, PersistentDataType.STRING, legacy);
        item.setItemMeta(meta);
        alex.rightClick(EquipmentSlot.HAND);
    }

    private static String legacy(Material material) {
        // The value is built with today's codec: one slot holding 3 of the material, then MIME
        // Base64.
        return Base64.getMimeEncoder().encodeToString(new InventoryCodec().encode(new ItemStack[] {new ItemStack(material, 3)}));
    }

    private boolean carries() {
        return alex.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer().has(CONTENT);
    }

    private void shows(Material first) {
        shows(alex, "§6Small Backpack");
        assertEquals(new ItemStack(first, 3), alex.getOpenInventory().getItem(0));
        alex.closeInventory();
    }

    @Test
    void legacyContentsOpenAndMoveIntoStorage() throws Exception {
        start();
        alex = server.join("Alex");
        console("backpack give Small Alex");
        openWith(legacy(Material.DIAMOND));
        shows(Material.DIAMOND);
        assertFalse(carries());
        // Stopping and starting again means the diamonds can only come from storage, not from
        // memory.
        stop();
        start();
        alex = server.join("Alex");
        alex.rightClick(EquipmentSlot.HAND);
        shows(Material.DIAMOND);
        // stored contents win over legacy ones found later, which are dropped from the item
        openWith(legacy(Material.STONE));
        shows(Material.DIAMOND);
        assertFalse(carries());
    }

    @Test
    void unreadableLegacyContentsRefuseAndStay() throws Exception {
        start();
        alex = server.join("Alex");
        console("backpack give Small Alex");
        openWith("not base64 at all: ***");
        // The refusal comes after loading has been tried, so the test waits for the message.
        server.await(() -> alex.messages().getLast().endsWith("The backpacks could not be reached. Try again later."), 5000);
        assertTrue(carries());
        // CRAFTING means only the player's own inventory is open, so nothing opened.
        assertEquals(org.bukkit.event.inventory.InventoryType.CRAFTING, alex.getOpenInventory().getType());
    }
}
