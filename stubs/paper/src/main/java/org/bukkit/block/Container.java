// Stand-in of the Paper API: org.bukkit.block.Container, a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    Inventory getSnapshotInventory();
}
