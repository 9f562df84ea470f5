// Stand-in of WorldGuard's WorldGuardPlatform: the server side of WorldGuard.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public interface WorldGuardPlatform {

    SessionManager getSessionManager();

    RegionContainer getRegionContainer();
}
