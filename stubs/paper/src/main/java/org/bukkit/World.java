// Stand-in of the Paper API: org.bukkit.World (standin.StandInWorld is the one world of the stand-in server).
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    List<Entity> getEntities();

    List<Player> getPlayers();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void playSound(Location location, String sound, float volume, float pitch);
}
