// Stand-in of WorldEdit's World, for the WorldGuard stand-in.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {

    String getName();
}
