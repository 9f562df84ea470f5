// Stand-in of WorldGuard's SessionManager: who bypasses the regions.
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

public interface SessionManager {

    boolean hasBypass(LocalPlayer player, World world);
}
