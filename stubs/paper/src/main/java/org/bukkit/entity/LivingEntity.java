// Stand-in of the Paper API: org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean getCanPickupItems();

    void setCanPickupItems(boolean pickup);
}
