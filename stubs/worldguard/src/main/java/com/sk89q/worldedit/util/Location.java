// Stand-in of WorldEdit's Location, for the WorldGuard stand-in.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.extent.Extent;

public class Location {

    private final Extent extent;
    private final double x;
    private final double y;
    /**
     * There is no yaw or pitch, unlike WorldEdit's Location.
     */
    private final double z;

    public Location(final Extent extent, final double x, final double y, final double z) {
        this.extent = extent;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Extent getExtent() {
        return extent;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
