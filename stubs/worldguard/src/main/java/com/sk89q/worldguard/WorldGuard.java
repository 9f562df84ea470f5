// Stand-in of WorldGuard's WorldGuard: the flag registry and the platform.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

import java.util.Objects;

public final class WorldGuard {

    private static final WorldGuard instance = new WorldGuard();

    private volatile SimpleFlagRegistry flagRegistry = new SimpleFlagRegistry();
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {}

    public static WorldGuard getInstance() {
        return instance;
    }

    public WorldGuardPlatform getPlatform() {
        return Objects.requireNonNull(platform, "WorldGuard is not enabled, unable to access the platform.");
    }

    public void setPlatform(final WorldGuardPlatform platform) {
        this.platform = Objects.requireNonNull(platform);
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    /**
     * Unloads WorldGuard. The stand-in also forgets its flags and platform here, so that a server
     * started again in the same JVM (as tests do) gets a fresh WorldGuard, as a new process would.
     */
    public void disable() {
        flagRegistry = new SimpleFlagRegistry();
        platform = null;
    }
}
