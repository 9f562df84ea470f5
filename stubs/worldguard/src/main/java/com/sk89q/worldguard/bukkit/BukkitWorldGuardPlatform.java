// Stand-in of WorldGuard's BukkitWorldGuardPlatform: regions kept in memory, bypass by permission.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public class BukkitWorldGuardPlatform implements WorldGuardPlatform {

    private final RegionContainer regionContainer = new RegionContainer() {
        @Override
        protected RegionManager load(final World world) {
            // Each world starts with only an empty global region held in memory; WorldGuard itself
            // loads saved regions from storage.
            return new RegionManager();
        }
    };

    /** Region bypass is the permission worldguard.region.bypass.<world>. */
    private final SessionManager sessionManager = (player, world) ->
            ((BukkitPlayer) player).getPlayer().hasPermission("worldguard.region.bypass." + world.getName());

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
