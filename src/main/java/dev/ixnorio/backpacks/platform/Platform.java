package dev.ixnorio.backpacks.platform;

import dev.ixnorio.backpacks.util.KeyBinds;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The scheduling seam between the server families this plugin runs on.
 *
 * <p>{@link Platforms#detect(org.bukkit.plugin.Plugin)} picks one of two implementations, loading
 * the Paper one only where its classes exist.
 */
public interface Platform {

    /** What this server calls itself. */
    String name();

    /** Run a task on the global tick thread, at once where the caller may already run it there. */
    void runGlobal(Runnable task);

    /** Run a task off the tick thread, for anything that blocks. */
    void runAsync(Runnable task);

    /** Whether the calling thread may read or write {@code entity}'s data right now. */
    boolean owns(Entity entity);

    /** Run {@code task} if the calling thread owns {@code entity}, otherwise hand it off there. */
    void runFor(Entity entity, Runnable task);

    /** Run {@code task} on the thread that owns {@code location}. */
    void runAt(Location location, Runnable task);

    /**
     * Run {@code task} for {@code entity} on a later tick.
     *
     * <p>Unlike {@link #runFor}, this waits a tick even when the calling thread already owns it.
     */
    void runNextTickFor(Entity entity, Runnable task);

    /**
     * Call {@code handler} when a player touches a dropped item but picks none of it up.
     *
     * @return whether this platform can report that
     */
    boolean onBlockedPickup(BiConsumer<Player, Item> handler);

    /**
     * Show {@code text}, with legacy colour codes, in the player's action bar.
     */
    void sendActionBar(Player player, String text);

    /**
     * A formatter for MiniMessage tags, or {@code null} where the server has none.
     */
    default UnaryOperator<String> miniMessage() {
        // Null means no MiniMessage. Callers then use colour codes only.
        return null;
    }

    /**
     * Set an item's lore, which may contain {@link KeyBinds key bind} tags.
     */
    default void setLore(ItemMeta meta, List<String> lore) {
        // Without Adventure there are no keybind components, so the lore goes through
        // KeyBinds.plain first.
        meta.setLore(KeyBinds.plain(lore));
    }
}
