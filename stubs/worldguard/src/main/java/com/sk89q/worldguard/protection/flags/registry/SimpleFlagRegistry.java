// Stand-in of WorldGuard's SimpleFlagRegistry: open for new flags until WorldGuard enables.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimpleFlagRegistry implements FlagRegistry {

    /**
     * Starts empty: unlike in WorldGuard, no built-in flags such as pvp are ever registered here.
     */
    private final Map<String, Flag<?>> flags = new HashMap<>();
    private boolean initialized;

    public synchronized void setInitialized(final boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public synchronized void register(final Flag<?> flag) throws FlagConflictException {
        if (initialized) throw new IllegalStateException("New flags cannot be registered at this time");
        final String key = flag.getName().toLowerCase(Locale.ROOT);
        if (flags.containsKey(key)) throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        flags.put(key, flag);
    }

    @Override
    public synchronized Flag<?> get(final String name) {
        return flags.get(name.toLowerCase(Locale.ROOT));
    }
}
