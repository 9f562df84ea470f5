// Stand-in of WorldEdit's Player, for the WorldGuard stand-in.
package com.sk89q.worldedit.entity;

import com.sk89q.worldedit.world.World;

public interface Player {

    World getWorld();
}
