// Stand-in of WorldGuard's FlagRegistry: the flags regions can set.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {

    /**
     * @throws FlagConflictException when another flag has the name
     * @throws IllegalStateException once WorldGuard is enabled
     */
    void register(Flag<?> flag) throws FlagConflictException;

    /** @return the flag of that name (any case), or null */
    Flag<?> get(String name);
}
