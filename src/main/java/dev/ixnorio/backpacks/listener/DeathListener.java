/*
 * Holds back packs whose type is marked keep-on-death across a death and returns them afterwards.
 * On death, matching drops are pulled out of the drop list and added to any packs still waiting
 * from an earlier death. The whole list is then encoded into the player's persistent data under
 * keptKey. On join, and one tick after respawn, the list is decoded, the key is removed and the
 * items go to the inventory or the ground. Deaths with keepInventory are skipped, since the packs
 * stay in place anyway.
 */
package dev.ixnorio.backpacks.listener;

import dev.ixnorio.backpacks.backpack.BackPackRegistry;
import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.platform.Platform;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.util.Inventories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Takes back packs marked keep-on-death out of a death's drops, and hands
 * them back to the player after respawn or on join.
 */
public final class DeathListener implements Listener {

    private final Plugin plugin;
    private final Platform platform;
    private final BackPackRegistry registry;
    private final ContentsCodec<ItemStack> codec;

    /** Holds the kept back packs on the player until they are given back. */
    private final NamespacedKey keptKey;

    public DeathListener(Plugin plugin, Platform platform, BackPackRegistry registry, ContentsCodec<ItemStack> codec) {
        this.plugin = plugin;
        this.platform = platform;
        this.registry = registry;
        this.codec = codec;
        this.keptKey = new NamespacedKey(plugin, "kept_on_death");
    }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        if (event.getKeepInventory()) {
            return;
        }
        Player player = event.getEntity();
        // Starts from the packs still stored from an earlier death, so a second death before they
        // are handed back adds to the list rather than replacing it. For example, two waiting
        // packs plus one new drop writes three.
        List<ItemStack> kept = new ArrayList<>(waiting(player));
        int before = kept.size();

        // removeIf takes kept packs out of the drops so they are never spawned in the world.
        // registry.of gives null for items that are not back packs, and those stay in the drops.
        event.getDrops().removeIf(drop -> {
            BackPackType type = registry.of(drop);
            if (type == null || !type.keepOnDeath()) {
                return false;
            }
            kept.add(drop);
            return true;
        });

        // The data is only rewritten when this death added a pack, so a death without one leaves
        // any stored list as it was.
        if (kept.size() > before) {
            player.getPersistentDataContainer().set(keptKey, PersistentDataType.BYTE_ARRAY,
                    codec.encode(kept.toArray(ItemStack[]::new)));
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Giving back is deferred a tick so it runs once the respawn is done.
        platform.runNextTickFor(player, () -> giveBack(player));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        giveBack(event.getPlayer());
    }

    private void giveBack(Player player) {
        // A dead or offline player keeps the stored list, and the next respawn or join tries
        // again.
        if (!player.isOnline() || player.isDead()) {
            return;
        }
        List<ItemStack> kept = waiting(player);
        if (kept.isEmpty()) {
            return;
        }
        // The key is removed before the items are handed out, so each stored pack is given back
        // once.
        player.getPersistentDataContainer().remove(keptKey);
        Inventories.giveOrDrop(player, kept.toArray(ItemStack[]::new));
    }

    /**
     * Returns an empty list when nothing is stored or the blob cannot be decoded. Null entries
     * from the codec are dropped.
     */
    private List<ItemStack> waiting(Player player) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        byte[] blob = data.get(keptKey, PersistentDataType.BYTE_ARRAY);
        if (blob == null) {
            return List.of();
        }
        try {
            List<ItemStack> out = new ArrayList<>();
            for (ItemStack item : codec.decode(blob)) {
                if (item != null) {
                    out.add(item);
                }
            }
            return out;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read the backpacks " + player.getName() + " kept on death", e);
            return List.of();
        }
    }
}
