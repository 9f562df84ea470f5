package dev.ixnorio.backpacks.hook;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.session.SessionManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Exposes plugin data to PlaceholderAPI as {@code %backpacksplus_…%} placeholders.
 *
 * <p>{@code carried} and {@code limit} read inventories, which only the thread that owns a
 * player reads. A request from another thread is therefore answered with the last value the
 * owning thread read, while a fresh read is scheduled on that thread when the last one is a
 * second old or more.
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    /** A read that is not older than this is used as it stands, rather than asked again. */
    private static final long REFRESH_NANOS = TimeUnit.SECONDS.toNanos(1);

    private final Plugin plugin;
    private final Platform platform;
    private final BackPackItems items;
    private final SessionManager sessions;
    /**
     * Weak keys drop a player's entry once nothing else holds the Player object. The map is
     * synchronized because requests and the scheduled reads write it from different threads.
     */
    private final Map<Player, Counts> lastRead = Collections.synchronizedMap(new WeakHashMap<>());

    /** The number of backpack items a player carries, the limit they are under and when that was asked. */
    private record Counts(String carried, String limit, long asked) {}

    public PlaceholderHook(final Plugin plugin, final Platform platform, final BackPackItems items, final SessionManager sessions) {
        this.plugin = plugin;
        this.platform = platform;
        this.items = items;
        this.sessions = sessions;
    }

    @Override
    public String getIdentifier() {
        return "backpacksplus";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Stays registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onPlaceholderRequest(final Player player, final String params) {
        if (player == null) return "";
        // Lowercasing with Locale.ROOT makes "Carried" and "CARRIED" match on any server locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            // Inventories belong to the thread that owns the player, so only that thread reads them.
            case "carried" -> platform.owns(player) ? carried(player) : lastRead(player).carried();
            case "limit" -> platform.owns(player) ? limit(player) : lastRead(player).limit();
            case "open" -> {
                final SessionManager.Session session = sessions.get(player);
                yield session == null ? "" : session.type().displayName();
            }
            case "open_size" -> {
                final SessionManager.Session session = sessions.get(player);
                yield session == null ? "0" : Integer.toString(session.type().size());
            }
            // Returning null leaves the placeholder unknown to PlaceholderAPI, unlike the empty
            // string returned for a closed session.
            default -> null;
        };
    }

    /**
     * Returns the readings of the owning thread, asking for a fresh one when the last is a second
     * old or more, and never blocking on the answer.
     *
     * @param player the player the count is read for
     * @return the values last read
     */
    private Counts lastRead(final Player player) {
        final Counts last = lastRead.get(player);
        final long now = System.nanoTime();
        // A read less than a second old is returned without scheduling another.
        if (last != null && now - last.asked() < REFRESH_NANOS) return last;
        // The copy is stamped with the current time before the read is scheduled, so requests in
        // the next second return it instead of scheduling more reads. The first request for a
        // player gets empty strings.
        final Counts asked = last == null
                ? new Counts("", "", now)
                : new Counts(last.carried(), last.limit(), now);
        lastRead.put(player, asked);
        // A disabled plugin schedules nothing, and callers keep getting the last values.
        if (plugin.isEnabled()) {
            // The task stamps its own time, so the answer counts as fresh for a second after it
            // lands.
            platform.runFor(player, () -> lastRead.put(player,
                    new Counts(carried(player), limit(player), System.nanoTime())));
        }
        return asked;
    }

    /** @return how many backpack items the player carries */
    private String carried(final Player player) {
        int carried = 0;
        for (final ItemStack item : player.getInventory().getContents()) {
            // Stack amounts are summed, so one slot holding 3 backpacks counts as 3.
            if (items.isBackPack(item)) carried += item.getAmount();
        }
        return Integer.toString(carried);
    }

    /** @return the limit, or an infinity symbol for players without one */
    private String limit(final Player player) {
        final int limit = sessions.limitOf(player);
        // Integer.MAX_VALUE is how sessions report no limit.
        return limit == Integer.MAX_VALUE ? "∞" : Integer.toString(limit);
    }
}
