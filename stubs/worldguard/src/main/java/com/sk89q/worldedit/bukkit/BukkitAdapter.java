// Stand-in of WorldEdit's BukkitAdapter, for the WorldGuard stand-in.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public class BukkitAdapter {

    private BukkitAdapter() {}

    public static World adapt(final org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    public static Location adapt(final org.bukkit.Location location) {
        // Drops yaw and pitch, which WorldEdit's adapter keeps.
        return new Location(adapt(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }
}
