// Stand-in of the Paper API: org.bukkit.inventory.meta.SkullMeta, the meta of player heads.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
