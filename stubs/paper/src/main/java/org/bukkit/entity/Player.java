// Stand-in of the Paper API: org.bukkit.entity.Player (standin.StandInPlayer implements it).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    /** @deprecated on Paper in favour of locale(), still there. */
    @Deprecated
    String getLocale();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    void playSound(Location location, String sound, float volume, float pitch);

    @Override
    Spigot spigot();

    class Spigot extends Entity.Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
