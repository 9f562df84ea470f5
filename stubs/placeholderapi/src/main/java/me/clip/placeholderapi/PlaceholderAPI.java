// Stand-in of PlaceholderAPI's PlaceholderAPI: replaces %identifier_params% in text.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Each %identifier_params% match goes to its registered expansion's onRequest. It is kept
 * unchanged when no expansion is registered or the expansion returns null.
 */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {}

    /** Placeholders of unknown expansions, or that their expansion does not know, stay as they are. */
    public static String setPlaceholders(final OfflinePlayer player, final String text) {
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final PlaceholderExpansion expansion = PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().getExpansion(matcher.group(1));
            final String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    public static String setPlaceholders(final Player player, final String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static boolean isRegistered(final String identifier) {
        return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager().getExpansion(identifier) != null;
    }
}
