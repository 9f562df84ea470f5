// Stand-in of PlaceholderAPI's LocalExpansionManager: the registered expansions by identifier.
package me.clip.placeholderapi.expansion.manager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalExpansionManager {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Replaces an expansion with the same identifier. */
    public boolean register(final PlaceholderExpansion expansion) {
        // Unlike PlaceholderAPI, this stub fires no ExpansionRegisterEvent, so no listener can
        // cancel a registration.
        if (!expansion.canRegister()) return false;
        final PlaceholderExpansion old = getExpansion(expansion.getIdentifier());
        if (old != null && !old.unregister()) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public boolean unregister(final PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion getExpansion(final String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
