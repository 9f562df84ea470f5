// Stand-in of the Paper API: org.bukkit.event.block.BlockDispenseArmorEvent, a dispenser putting armour on an entity.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class BlockDispenseArmorEvent extends BlockDispenseEvent {
    private final LivingEntity target;

    public BlockDispenseArmorEvent(Block block, ItemStack dispensed, LivingEntity target) {
        super(block, dispensed, new Vector(0, 0, 0));
        this.target = target;
    }

    public LivingEntity getTargetEntity() {
        return target;
    }
}
