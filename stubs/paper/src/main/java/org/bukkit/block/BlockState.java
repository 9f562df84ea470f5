// Stand-in of the Paper API: org.bukkit.block.BlockState, a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();

    Material getType();
}
