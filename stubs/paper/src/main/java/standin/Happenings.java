// Stand-in of the Paper server: what befalls players and items besides clicks (death with drops and respawn, placing a block,
// furnace fuel, item wear, dispensed armour), each firing its event as the server does and acting on the outcome.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Happenings {
    private Happenings() {
    }

    /**
     * The player dies (keepInventory: the game rule). PlayerDeathEvent gets the inventory's items as drops; after it the
     * drops fall at the player, an open inventory closes and, unless the event keeps it, the inventory is cleared.
     */
    public static void die(StandInPlayer player, boolean keepInventory) {
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) for (ItemStack item : player.getInventory().getContents()) if (item != null && !item.isEmpty()) drops.add(item);
        player.setDead(true);
        PlayerDeathEvent event = new PlayerDeathEvent(player, null, drops, 0, 0, 0, 0, Component.text(player.getName() + " died"));
        event.setKeepInventory(keepInventory);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) if (drop != null && !drop.isEmpty()) player.getWorld().dropItemNaturally(player.getLocation(), drop);
        player.closeInventory();
        if (!event.getKeepInventory()) player.getInventory().clear();
    }

    /** A dead player (maybe one who quit dead and joined again) clicks respawn: alive, PlayerRespawnEvent, moved to its place. */
    public static void respawn(StandInPlayer player) {
        if (!player.isDead() || !player.isOnline()) throw new IllegalStateException(player.getName() + " is not dead and online");
        player.setDead(false);
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, player.getWorld().getSpawnLocation(), false, false,
                PlayerRespawnEvent.RespawnReason.DEATH);
        Bukkit.getPluginManager().callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /** The player places the block item of `hand` at `at`: the placed block, one item used up; null if not a block or refused. */
    public static Block place(StandInPlayer player, EquipmentSlot hand, Location at) {
        ItemStack item = player.getInventory().getItem(hand);
        if (item.isEmpty() || !item.getType().isBlock()) return null;
        StandInBlock placed = new StandInBlock(at, item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(placed, new StandInBlock(at, Material.AIR).getState(),
                new StandInBlock(at.clone().add(0, -1, 0), Material.STONE), item, player, true, hand);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) return null;
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItem(hand, item.getAmount() > 0 ? item : null);
        return placed;
    }

    /** A furnace takes `fuel` (one of the stack is used up when it burns); false when it is no fuel or the event refused it. */
    public static boolean burn(Block furnace, ItemStack fuel) {
        String name = fuel.getType().name();
        int ticks = switch (fuel.getType()) {
            case COAL, CHARCOAL -> 1600;
            case COAL_BLOCK -> 16000;
            case BLAZE_ROD -> 2400;
            case LAVA_BUCKET -> 20000;
            case STICK -> 100;
            case CHEST, TRAPPED_CHEST, BARREL, CRAFTING_TABLE -> 300;
            default -> name.endsWith("_LOG") || name.endsWith("_PLANKS") ? 300 : 0;
        };
        if (ticks == 0) return false;
        FurnaceBurnEvent event = new FurnaceBurnEvent(furnace, fuel, ticks);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.isBurning() || event.getBurnTime() <= 0) return false;
        fuel.setAmount(fuel.getAmount() - 1);
        return true;
    }

    /** The item in `slot` wears by `damage`: the damage it takes after PlayerItemDamageEvent (0 when cancelled). */
    public static int wear(StandInPlayer player, EquipmentSlot slot, int damage) {
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(player, player.getInventory().getItem(slot), damage, damage);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled() ? 0 : Math.max(0, event.getDamage());
    }

    /** A dispenser puts `item` on `target` when its armour slot is free and BlockDispenseArmorEvent allows it. */
    public static boolean dispenseArmor(Block dispenser, ItemStack item, StandInPlayer target) {
        ItemMeta meta = item.getItemMeta();
        EquipmentSlot slot = meta != null && meta.hasEquippable() ? meta.getEquippable().getSlot() : item.getType().getEquipmentSlot();
        if (slot == null || !slot.isArmor() || slot == EquipmentSlot.BODY || !target.getInventory().getItem(slot).isEmpty()) return false;
        BlockDispenseArmorEvent event = new BlockDispenseArmorEvent(dispenser, item.clone(), target);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        target.getInventory().setItem(slot, event.getItem());
        return true;
    }
}
