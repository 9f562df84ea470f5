package dev.ixnorio.backpacks.platform;

import dev.ixnorio.backpacks.spigot.SpigotPlatform;

import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Picks a {@link Platform} without loading classes the server doesn't have.
 *
 * <p>The Paper implementation is named rather than referenced, so this class links on a plain
 * Bukkit server too.
 */
public final class Platforms {

    /** Present where the Paper platform can be used. */
    private static final String ENTITY_SCHEDULER_API = "io.papermc.paper.threadedregions.scheduler.EntityScheduler";

    /**
     * Public so PaperPlatform can test for Folia itself.
     */
    public static final String FOLIA_API = "io.papermc.paper.threadedregions.RegionizedServer";

    /**
     * Paper and Folia's implementation, loaded by name so a plain Bukkit server never loads it.
     */
    public static final String PAPER_PLATFORM =
            "dev.ixnorio.backpacks.paper.PaperPlatform";

    private Platforms() {
    }

    public static Platform detect(Plugin plugin) {
        // Without the entity scheduler the Paper platform can't work, so loading it isn't tried.
        if (!exists(ENTITY_SCHEDULER_API)) return new SpigotPlatform(plugin);
        try {
            return (Platform) Class.forName(PAPER_PLATFORM)
                    .getConstructor(Plugin.class).newInstance(plugin);
        } catch (ReflectiveOperationException | LinkageError broken) {
            // Folia doesn't support the Bukkit scheduler, so no fallback is possible there. On
            // Paper the single-thread platform still works.
            if (exists(FOLIA_API)) {
                throw new IllegalStateException("Could not set up Folia support.", broken);
            }
            plugin.getLogger().log(Level.WARNING, "Could not set up Paper support, falling back to Bukkit", broken);
            return new SpigotPlatform(plugin);
        }
    }

    public static boolean exists(String name) {
        try {
            // forName also initialises the class. Only ClassNotFoundException is caught, so a
            // class that exists but fails to link or initialise throws out of here.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
