// Stand-in of WorldGuard's RegionManager: the regions of one world, its global region among them.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.GlobalProtectedRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionManager() {
        regions.put(ProtectedRegion.GLOBAL_REGION, new GlobalProtectedRegion(ProtectedRegion.GLOBAL_REGION));
    }

    /** @return the region of that id (any case), or null */
    public ProtectedRegion getRegion(final String id) {
        return regions.get(id.toLowerCase(Locale.ROOT));
    }
}
