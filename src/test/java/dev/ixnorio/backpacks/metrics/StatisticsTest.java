/*
 * Checks the bStats charts by having bStats log the data it sends. A config file under
 * plugins/bStats turns on logSentData before the plug-in starts. send then reaches the private
 * MetricsBase through the plugin's statistics and metrics fields and calls its private submitData
 * at once. After that it waits for the log line and returns it, and holds checks each chart as a
 * JSON fragment. The first test also rewrites config.yml and backpacks.yml, reloads, and checks
 * that the charts follow the new settings.
 */
package dev.ixnorio.backpacks.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixnorio.backpacks.PluginTest;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import org.bstats.MetricsBase;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** J21: the bStats charts, as bStats logs the data it sends. */
class StatisticsTest extends PluginTest {

    /**
     * getDeclaredField searches only the object's own runtime class, so each name must be declared
     * directly on that class.
     */
    private static Object field(Object of, String name) throws ReflectiveOperationException {
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** Has bStats send now rather than minutes after start, and returns the data it logged. */
    private String send() throws Exception {
        // The chain runs plugin, then statistics, then metrics, then metricsBase. Renaming any of
        // those private fields breaks this lookup.
        MetricsBase base = (MetricsBase) field(field(field(plugin, "statistics"), "metrics"), "metricsBase");
        Method submit = MetricsBase.class.getDeclaredMethod("submitData");
        submit.setAccessible(true);
        // Only log lines added after this size are searched, so a line from an earlier send is
        // never matched again.
        int before = server.log().size();
        submit.invoke(base);
        server.await(() -> sent(before) != null, 5000);
        return sent(before);
    }

    private String sent(int from) {
        // The log is copied before streaming so the search runs on a snapshot while sending may
        // still add lines.
        return List.copyOf(server.log()).stream().skip(from).filter(l -> l.contains("Sent bStats metrics data")).findFirst().orElse(null);
    }

    private static void holds(String data, String... charts) {
        // Each fragment starts at the chart id and must end with the chart's closing brace, so
        // nothing else may follow its data inside that chart.
        for (String chart : charts) assertTrue(data.contains("{\"chartId\":\"" + chart + "}"), chart + " in " + data);
    }

    private void logSentData() throws Exception {
        // The file is written before start so bStats reads logSentData when it loads.
        Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(folder.resolve("plugins/bStats/config.yml"), "logSentData: true\n");
    }

    @Test
    void chartsHoldTheSetupAndFollowReload() throws Exception {
        logSentData();
        start(true, "WorldGuard", "PlaceholderAPI");
        StandInPlayer alex = server.join("Alex");
        console("backpack give Small Alex");
        alex.rightClick(EquipmentSlot.HAND);
        server.await(() -> alex.getOpenInventory().getTopInventory().getHolder() != alex, 5000);
        // The charts for the default setup, with both hooks loaded and one backpack open.
        holds(send(), "storage_type\",\"data\":{\"value\":\"SQLite\"}", "language\",\"data\":{\"value\":\"en\"}",
                "use_client_language\",\"data\":{\"value\":\"Off\"}", "ender_chest\",\"data\":{\"value\":\"Off\"}",
                "backpack_limiter\",\"data\":{\"value\":\"Off\"}", "hooks\",\"data\":{\"values\":{\"WorldGuard\":1,\"PlaceholderAPI\":1}}",
                "backpack_options\",\"data\":{\"values\":{\"Wearable\":[1],\"AutoPickup\":[1],\"KeepOnDeath\":[1],\"Upgrade\":[1],\"Model\":[1]}}",
                "backpack_types\",\"data\":{\"value\":\"5-10\"}", "largest_backpack\",\"data\":{\"value\":\"55-270\"}",
                "open_backpacks\",\"data\":{\"value\":1}");
        // A language other than the shipped one is reported as "other", and each enabled switch
        // turns its chart to On.
        write("config.yml", "Config-Version: 4\nLanguage: mine\nUse-Client-Language: true\nEnderChest:\n  Enabled: true\nBackPackLimiter:\n  Enabled: true\n");
        // One 9-slot wearable type replaces the defaults, so the type count falls to the 1-4 range
        // and Wearable is the only option left.
        write("backpacks.yml", "Tiny:\n  Material: CHEST\n  Name: Tiny\n  Title: Tiny\n  Size: 9\n  Wearable: true\n");
        console("backpack reload");
        // Closing the backpack before sending brings the open count to 0.
        alex.closeInventory();
        String data = send();
        holds(data, "language\",\"data\":{\"value\":\"other\"}", "use_client_language\",\"data\":{\"value\":\"On\"}",
                "ender_chest\",\"data\":{\"value\":\"On\"}", "backpack_limiter\",\"data\":{\"value\":\"On\"}",
                "backpack_options\",\"data\":{\"values\":{\"Wearable\":[1]}}", "backpack_types\",\"data\":{\"value\":\"1-4\"}",
                "largest_backpack\",\"data\":{\"value\":\"1-54\"}");
        assertFalse(data.contains("open_backpacks"), data); // bStats leaves out a line chart at 0
    }

    @Test
    void withoutHooksTheHooksChartSaysNone() throws Exception {
        logSentData();
        start();
        // With neither hook loaded, the hooks chart reports a single None entry.
        holds(send(), "hooks\",\"data\":{\"values\":{\"None\":1}}");
    }
}
