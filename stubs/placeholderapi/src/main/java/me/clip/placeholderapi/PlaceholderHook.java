// Stand-in of PlaceholderAPI's PlaceholderHook: what answers a placeholder.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderHook {

    /** Asks {@link #onPlaceholderRequest} with the online player, or with null. */
    public String onRequest(final OfflinePlayer player, final String params) {
        return onPlaceholderRequest(player != null && player.isOnline() ? player.getPlayer() : null, params);
    }

    /** @return the value, or null when the placeholder is unknown */
    public String onPlaceholderRequest(final Player player, final String params) {
        return null;
    }
}
