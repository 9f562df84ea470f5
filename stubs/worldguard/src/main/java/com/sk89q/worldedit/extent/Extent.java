// Stand-in of WorldEdit's Extent, for the WorldGuard stand-in.
package com.sk89q.worldedit.extent;

public interface Extent {}
