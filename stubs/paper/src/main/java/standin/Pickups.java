// Stand-in of the Paper server: a player touching a dropped item (the pickup events, then what fits moves into the inventory).
package standin;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public final class Pickups {
    private Pickups() {
    }

    /**
     * The player touches the item, as on each tick they overlap: on Paper PlayerAttemptPickupItemEvent with what would
     * stay on the ground (also when nothing fits); then, when some fits, EntityPickupItemEvent (cancelled up front when
     * the player can't pick up items); then what fits goes into the inventory, if the item is the player's or no one's.
     * Returns how many were picked up.
     */
    public static int touch(Player player, Item item) {
        if (!item.isValid() || item.getPickupDelay() > 0 || !player.isOnline() || player.isDead()) return 0;
        ItemStack stack = item.getItemStack();
        int remaining = stack.getAmount() - room(player, stack);
        if (((StandInServer) Bukkit.getServer()).isPaper()) {
            PlayerAttemptPickupItemEvent attempt = new PlayerAttemptPickupItemEvent(player, item, remaining);
            Bukkit.getPluginManager().callEvent(attempt);
            if (attempt.isCancelled()) return 0;
        }
        if (remaining >= stack.getAmount()) return 0;
        EntityPickupItemEvent pickup = new EntityPickupItemEvent(player, item, remaining);
        pickup.setCancelled(!player.getCanPickupItems());
        Bukkit.getPluginManager().callEvent(pickup);
        UUID owner = item.getOwner();
        if (pickup.isCancelled() || owner != null && !owner.equals(player.getUniqueId())) return 0;
        stack = item.getItemStack();
        int before = stack.getAmount();
        ItemStack left = player.getInventory().addItem(stack).get(0);
        if (left == null) ((StandInEntity) item).remove(EntityRemoveEvent.Cause.PICKUP);
        else item.setItemStack(left);
        return before - (left == null ? 0 : left.getAmount());
    }

    /** How many of the stack the player's hotbar and main inventory can take. */
    static int room(Player player, ItemStack stack) {
        int max = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize()), room = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack in = player.getInventory().getItem(slot);
            if (in == null || in.isEmpty()) room += max;
            else if (in.isSimilar(stack)) room += Math.max(0, max - in.getAmount());
        }
        return Math.min(room, stack.getAmount());
    }
}
