// Stand-in of WorldGuard's BukkitPlayer: a Bukkit player wrapped for WorldGuard.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;

public class BukkitPlayer implements LocalPlayer {

    private final Player player;

    public BukkitPlayer(final WorldGuardPlugin plugin, final Player player) {
        // The plugin argument is ignored; WorldGuard's BukkitPlayer keeps it.
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public World getWorld() {
        return BukkitAdapter.adapt(player.getWorld());
    }
}
