// Stand-in of WorldEdit's BukkitWorld, for the WorldGuard stand-in.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public class BukkitWorld implements World {

    /**
     * Strongly held here; WorldEdit's BukkitWorld holds it weakly.
     */
    private final org.bukkit.World world;

    public BukkitWorld(final org.bukkit.World world) {
        this.world = world;
    }

    public org.bukkit.World getWorld() {
        return world;
    }

    @Override
    public String getName() {
        return world.getName();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BukkitWorld that && that.getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
