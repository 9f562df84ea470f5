/*
 * Registers a set of charts with Metrics once, at construction; each chart's supplier reads the
 * current Usage snapshot whenever it is asked. update swaps in a new snapshot without registering
 * anything again, and the number of open backpacks is read through the given IntSupplier at each
 * ping. shutdown stops the Metrics instance.
 */
package dev.ixnorio.backpacks.metrics;

import java.util.function.IntSupplier;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimpleBarChart;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.plugin.java.JavaPlugin;

/** Sends the anonymous {@link Usage} and the number of open backpacks to bStats. */
public final class Statistics {

  private static final int PLUGIN_ID = 35511;

  private final Metrics metrics;

  /**
   * Volatile so a Usage set by update is seen by the chart suppliers even if they run on another
   * thread.
   */
  private volatile Usage usage;

  public Statistics(JavaPlugin plugin, Usage usage, IntSupplier open) {
    this.usage = usage;
    metrics = new Metrics(plugin, PLUGIN_ID);
    // The lambdas read the field and not the constructor parameter, so they follow later calls to
    // update.
    metrics.addCustomChart(new SimplePie("storage_type", () -> this.usage.storage()));
    metrics.addCustomChart(new SimplePie("language", () -> this.usage.language()));
    metrics.addCustomChart(new SimplePie("use_client_language",
        () -> onOrOff(this.usage.clientLanguage())));
    metrics.addCustomChart(new SimplePie("ender_chest", () -> onOrOff(this.usage.enderChest())));
    metrics.addCustomChart(new SimplePie("backpack_limiter", () -> onOrOff(this.usage.limiter())));
    // AdvancedPie takes a map of name to count; hookCounts gives each loaded hook a count of 1.
    metrics.addCustomChart(new AdvancedPie("hooks", () -> this.usage.hookCounts()));
    metrics.addCustomChart(new SimpleBarChart("backpack_options", () -> this.usage.optionCounts()));
    metrics.addCustomChart(new SimplePie("backpack_types", () -> this.usage.types()));
    metrics.addCustomChart(new SimplePie("largest_backpack", () -> this.usage.largest()));
    // Read fresh at every ping, unlike the snapshot values.
    metrics.addCustomChart(new SingleLineChart("open_backpacks", open::getAsInt));
  }

  /** Replaces the usage sent at the next ping. */
  public void update(Usage usage) {
    this.usage = usage;
  }

  public void shutdown() {
    metrics.shutdown();
  }

  private static String onOrOff(boolean on) {
    return on ? "On" : "Off";
  }
}
