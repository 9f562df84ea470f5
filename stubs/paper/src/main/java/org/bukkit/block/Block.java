// Stand-in of the Paper API: org.bukkit.block.Block (standin.StandInBlock implements it).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    World getWorld();

    Location getLocation();

    BlockState getState();
}
