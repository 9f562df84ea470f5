// Stand-in of the Paper API: org.bukkit.profile.PlayerTextures, the skin of a profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    boolean isEmpty();

    void clear();

    URL getSkin();

    void setSkin(URL skinUrl);
}
