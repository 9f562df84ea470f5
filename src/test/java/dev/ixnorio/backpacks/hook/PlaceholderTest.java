/*
 * Starts the plug-in with PlaceholderAPI and checks the expansion's placeholders through
 * PlaceholderAPI's own parse command and its static API. Values depend on what Alex carries and on
 * whether a backpack is open. The second test shows that a read from another thread returns only
 * what the server thread last computed, so it stays empty until a tick has passed.
 */
package dev.ixnorio.backpacks.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ixnorio.backpacks.PluginTest;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** J20: the %backpacksplus_…% placeholders. */
class PlaceholderTest extends PluginTest {

    /**
     * Four known placeholders plus one unknown one, which PlaceholderAPI leaves exactly as
     * written.
     */
    private static final String ALL = "%backpacksplus_carried% %backpacksplus_limit% [%backpacksplus_open%] %backpacksplus_open_size% %backpacksplus_nope%";

    @Test
    void papiParseShowsCarriedLimitAndTheOpenBackpack() throws Exception {
        start(true, "PlaceholderAPI");
        StandInPlayer alex = server.join("Alex");
        console("backpack give Small Alex");
        console("backpack give Gatherer Alex");
        ItemStack two = alex.getInventory().getItem(1).clone();
        // Raising the Gatherer stack to 2 shows that carried counts item amounts: 1 Small plus 2
        // Gatherers gives 3. The limiter is off by default, so the limit shows as ∞.
        two.setAmount(2);
        alex.getInventory().setItem(1, two);
        assertEquals(List.of("3 ∞ [] 0 %backpacksplus_nope%"), console("papi parse Alex " + ALL));
        alex.rightClick(EquipmentSlot.HAND);
        // The open counts as done once the top inventory no longer belongs to Alex, meaning the
        // backpack view has replaced his own. It may land after the click returns.
        server.await(() -> alex.getOpenInventory().getTopInventory().getHolder() != alex, 5000);
        // The open placeholder gives the backpack's coloured title, and open_size gives the
        // Small's 18 slots.
        assertEquals("3 ∞ [§6Small Backpack] 18 %backpacksplus_nope%", console("papi parse Alex " + ALL).getFirst());
    }

    @Test
    void otherThreadsGetTheLastValuesTheOwningThreadRead() throws Exception {
        write("config.yml", "Config-Version: 4\nBackPackLimiter:\n  Enabled: true\n");
        start(true, "PlaceholderAPI");
        StandInPlayer alex = server.join("Alex");
        alex.addAttachment(plugin, "backpacks.limit.3", true);
        console("backpack give Small Alex");
        String text = "%backpacksplus_carried%/%backpacksplus_limit%";
        // The limiter is on, and the backpacks.limit.3 permission sets Alex's limit. Before any
        // tick, both placeholders read empty from another thread. After one tick, they give 1
        // carried out of 3.
        assertEquals("/", CompletableFuture.supplyAsync(() -> PlaceholderAPI.setPlaceholders(alex, text)).get());
        server.tick();
        assertEquals("1/3", CompletableFuture.supplyAsync(() -> PlaceholderAPI.setPlaceholders(alex, text)).get());
    }
}
