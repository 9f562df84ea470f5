// Stand-in of the Paper API: org.bukkit.block.TileState, the state of a block entity.
package org.bukkit.block;

public interface TileState extends BlockState {
}
