// Stand-in of WorldGuard's GlobalProtectedRegion: the region that covers a whole world.
package com.sk89q.worldguard.protection.regions;

public class GlobalProtectedRegion extends ProtectedRegion {

    public GlobalProtectedRegion(final String id) {
        super(id);
    }
}
