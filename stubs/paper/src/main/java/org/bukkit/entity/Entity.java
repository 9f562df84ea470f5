// Stand-in of the Paper API: org.bukkit.entity.Entity (standin.StandInEntity is the base of the stand-in's entities).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    boolean isValid();

    boolean isDead();

    void remove();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
    }
}
