package dev.ixnorio.backpacks.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Registers the backpack WorldGuard state flags in WorldGuard's flag registry and turns them
 * into checks that can be tested against a player.
 */
public final class WorldGuardHook {

    /**
     * These are the names regions set in WorldGuard, so renaming one orphans flags already set on
     * regions.
     */
    public static final String USE_FLAG = "backpack-use";
    public static final String AUTO_PICKUP_FLAG = "backpack-auto-pickup";

    /**
     * The region checks for each flag.
     *
     * @param use        whether opening backpacks is allowed here
     * @param autoPickup whether backpacks may pick up items here
     * @param complete   whether both flags could be set up
     */
    public record Checks(Predicate<Player> use, Predicate<Player> autoPickup, boolean complete) {}

    private WorldGuardHook() {}

    /**
     * Registers the flags, or reuses them when they are registered already.
     *
     * @return the two checks, each allowing whenever the flag could not be set up, so that a
     *     failure never shuts backpacks off by accident
     */
    public static Checks register(final Logger logger) {
        final Predicate<Player> use = register(USE_FLAG);
        final Predicate<Player> autoPickup = register(AUTO_PICKUP_FLAG);
        // complete is false when either flag is missing. Its check then always allows.
        return new Checks(lenient(use, logger), lenient(autoPickup, logger), use != null && autoPickup != null);
    }

    /**
     * Wraps a check so that its failures allow instead, reporting the first one through the
     * logger. A missing check always allows.
     */
    private static Predicate<Player> lenient(final Predicate<Player> check, final Logger logger) {
        if (check == null) return player -> true;

        // The flag belongs to this one wrapped check, so its first failure is logged once across
        // all threads, and later ones pass silently.
        final AtomicBoolean reported = new AtomicBoolean();
        return player -> {
            try {
                return check.test(player);
            } catch (final RuntimeException | LinkageError e) {
                if (reported.compareAndSet(false, true)) {
                    logger.log(Level.WARNING, "Could not ask WorldGuard what its regions allow, so they do not restrict backpacks until this is solved", e);
                }
                return true;
            }
        };
    }

    private static Predicate<Player> register(final String name) {
        final FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
        StateFlag flag;

        try {
            // The default of true lets a region that never sets the flag allow backpacks.
            flag = new StateFlag(name, true);
            registry.register(flag);
        } catch (final FlagConflictException | IllegalStateException e) {
            // Registered already or no longer open for registration: reuse an existing state flag.
            final Flag<?> existing = registry.get(name);
            // A flag under this name of another type cannot be queried as a state. It yields null,
            // which makes the check allow.
            if (!(existing instanceof StateFlag state)) return null;
            flag = state;
        }

        // The lambda needs a copy that is effectively final, since flag is assigned in two
        // branches.
        final StateFlag allowed = flag;
        return player -> {
            final LocalPlayer local = WorldGuardPlugin.inst().wrapPlayer(player);
            // A player with region bypass is always allowed.
            if (WorldGuard.getInstance().getPlatform().getSessionManager().hasBypass(local, local.getWorld())) return true;

            return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery().testState(BukkitAdapter.adapt(player.getLocation()), local, allowed);
        };
    }
}
