package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J14: with BackPackLimiter.Enabled a player holds only as many backpacks as backpacks.limit.<n> allows. */
class LimiterTest extends PluginTest {

    private StandInPlayer alex;

    /** Starts with the limiter on; Alex (no op) has the given limit nodes and `backpacks` Small backpacks. */
    private void start(int backpacks, String... limits) throws Exception {
        try (InputStream config = getClass().getResourceAsStream("/config.yml")) {
            write("config.yml", new String(config.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("BackPackLimiter:\n  Enabled: false", "BackPackLimiter:\n  Enabled: true"));
        }
        start();
        alex = server.join("Alex");
        for (String limit : limits) alex.addAttachment(plugin, "backpacks.limit." + limit, true);
        console("backpack give Small Alex " + backpacks);
    }

    /** Right clicks the backpack in hotbar slot `slot`: the message it was refused with, or "" when it opened (then closed). */
    private String open(int slot) {
        int before = alex.messages().size();
        alex.getInventory().setHeldItemSlot(slot);
        alex.rightClick(EquipmentSlot.HAND);
        server.await(() -> alex.messages().size() > before || alex.getOpenInventory().getType() != InventoryType.CRAFTING, 5000);
        alex.closeInventory();
        return alex.messages().size() > before ? plain(alex.messages().get(before)) : "";
    }

    @Test
    void oneBackpackMoreThanTheLimitIsRefused() throws Exception {
        start(2, "1");
        assertEquals("", open(0));
        assertEquals("[BackPacks] You can not have more than 1 backpacks.", open(1));
        assertEquals("", open(0));
    }

    @Test
    void theBiggestNodeCountsAndTheWildcardLiftsTheLimit() throws Exception {
        start(3, "2", "1");
        assertEquals("", open(0));
        assertEquals("", open(1));
        assertEquals("[BackPacks] You can not have more than 2 backpacks.", open(2));
        alex.addAttachment(plugin, "backpacks.limit.*", true);
        assertEquals("", open(2));
    }

    @Test
    void aLostBackpackNoLongerCounts() throws Exception {
        start(2, "1");
        LossTest.fill(server, alex, 0);
        alex.drop(true).remove(EntityRemoveEvent.Cause.DESPAWN);
        assertEquals("", open(1));
    }
}
