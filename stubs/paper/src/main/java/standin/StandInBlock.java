// Stand-in of the Paper server: a block at a place; a CRAFTER block keeps its 3x3 inventory and gives a Crafter state.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Crafter;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/**
 * A block whose type is fixed at construction; only a crafter gets an inventory and a Crafter
 * state.
 */
public class StandInBlock implements Block {
    private final Location location;
    private final Material type;
    private final StandInInventory inventory;

    public StandInBlock(Location location, Material type) {
        this.location = location.clone();
        this.type = type;
        this.inventory = type == Material.CRAFTER ? new StandInInventory(null, InventoryType.CRAFTER, 9, null) : null;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** The block's inventory (a crafter's grid), or null. */
    public Inventory inventory() {
        return inventory;
    }

    @Override
    public BlockState getState() {
        if (inventory == null) {
            return new BlockState() {
                @Override
                public Block getBlock() {
                    return StandInBlock.this;
                }

                @Override
                public Material getType() {
                    return type;
                }
            };
        }
        return new Crafter() {
            @Override
            public boolean isTriggered() {
                return false;
            }

            // Here the snapshot is the block's live grid, so edits apply at once; on Paper it is a
            // copy applied on update.
            @Override
            public Inventory getSnapshotInventory() {
                return inventory;
            }

            @Override
            public Inventory getInventory() {
                return inventory;
            }

            @Override
            public Block getBlock() {
                return StandInBlock.this;
            }

            @Override
            public Material getType() {
                return type;
            }
        };
    }
}
