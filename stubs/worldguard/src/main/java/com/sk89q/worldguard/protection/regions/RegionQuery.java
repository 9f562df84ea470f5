// Stand-in of WorldGuard's RegionQuery: what the regions at a location allow.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {

    private final RegionContainer container;

    RegionQuery(final RegionContainer container) {
        this.container = container;
    }

    /**
     * The regions here are the world's global region (the stand-in defines no others). A flag it
     * does not set takes the flag's default; DENY wins over ALLOW, and no value at all is not ALLOW.
     */
    public boolean testState(final Location location, final LocalPlayer player, final StateFlag... flags) {
        final ProtectedRegion global = container.get((World) location.getExtent()).getRegion(ProtectedRegion.GLOBAL_REGION);
        boolean allowed = false;
        for (final StateFlag flag : flags) {
            StateFlag.State value = global.getFlag(flag);
            if (value == null) value = flag.getDefault();
            if (value == StateFlag.State.DENY) return false;
            if (value == StateFlag.State.ALLOW) allowed = true;
        }
        return allowed;
    }
}
