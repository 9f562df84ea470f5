// Stand-in of the Paper API: org.bukkit.profile.PlayerProfile (standin.StandInProfile implements it).
package org.bukkit.profile;

import java.util.UUID;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public interface PlayerProfile extends Cloneable, ConfigurationSerializable {
    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    boolean isComplete();

    PlayerProfile clone();
}
