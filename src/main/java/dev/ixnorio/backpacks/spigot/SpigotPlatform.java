/*
 * Runs the plugin's tasks through the Bukkit scheduler on a server where one primary thread owns
 * every entity and location. Thread ownership reduces to whether the caller is on that thread, so
 * runGlobal, runFor and runAt run a task at once there and otherwise queue it for a later tick.
 * Action bar text is sent through the BungeeCord chat API, and blocked pickups are never reported.
 */
package dev.ixnorio.backpacks.spigot;

import dev.ixnorio.backpacks.platform.Platform;

import java.util.function.BiConsumer;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** {@link Platform} for a server with a single tick thread. */
public class SpigotPlatform implements Platform {

    private final Plugin plugin;

    public SpigotPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "Bukkit";
    }

    @Override
    public void runGlobal(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(this.plugin, task);
        }
    }

    @Override
    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(this.plugin, task);
    }

    @Override
    public boolean owns(Entity entity) {
        // The entity is ignored because the one primary thread owns every entity.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void runFor(Entity entity, Runnable task) {
        if (owns(entity)) {
            task.run();
            return;
        }
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            // Checked again when the queued task runs, since the player may have left or the
            // entity been removed meanwhile; the task is then dropped.
            boolean valid =
                    entity instanceof Player online ? online.isOnline() : entity.isValid();
            if (valid) task.run();
        });
    }

    @Override
    public void runAt(Location location, Runnable task) {
        // The location is ignored because the primary thread owns every region.
        runGlobal(task);
    }

    @Override
    public void runNextTickFor(Entity entity, Runnable task) {
        // Queued even on the primary thread, so it waits a tick, and unlike runFor it runs without
        // checking the entity is still valid.
        Bukkit.getScheduler().runTask(this.plugin, task);
    }

    @Override
    public void sendActionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacy(text));
    }

    @Override
    public boolean onBlockedPickup(BiConsumer<Player, Item> handler) {
        // Not supported without Paper's PlayerAttemptPickupItemEvent
        return false;
    }
}
