// Stand-in of WorldGuard's RegionContainer: the region managers of the worlds, and queries over them.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(final World world) {
        return managers.computeIfAbsent(world.getName(), name -> load(world));
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    protected abstract RegionManager load(World world);
}
