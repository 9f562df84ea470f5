// Stand-in of the Paper server: a dropped item entity (remove(cause) despawns or destroys it with EntityRemoveEvent).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay;
    private UUID owner;
    private UUID thrower;

    public StandInItem(Location location, ItemStack stack, int pickupDelay) {
        super(UUID.randomUUID(), location);
        this.stack = stack.clone();
        this.pickupDelay = pickupDelay;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        pickupDelay = Math.min(delay, Short.MAX_VALUE);
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public void setThrower(UUID uuid) {
        thrower = uuid;
    }

    @Override
    public UUID getThrower() {
        return thrower;
    }

    /**
     * Fixed here; on Paper an entity's name is its custom name whenever one is set.
     */
    @Override
    public String getName() {
        return "Item";
    }

    @Override
    public String toString() {
        return "StandInItem{" + stack + " at " + location + (removed ? ", removed" : "") + "}";
    }
}
