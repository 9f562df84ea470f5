package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.config.ConfigNode;
import dev.ixnorio.backpacks.util.Text;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** The loaded backpack types, held so that a reload replaces them all at once. */
public final class BackPackTypes {

    /**
     * Lower-cased so it can be compared with BackPackType.id().
     */
    private static final String ENDER_CHEST_ID = BackPackType.ENDER_CHEST_KEY.toLowerCase(Locale.ROOT);

    /** The current types, keyed by id. */
    private volatile Map<String, BackPackType> types = Map.of();

    /**
     * Further checks the platform makes of a parsed type. A failing check reports and skips, like any parse
     * failure.
     */
    @FunctionalInterface
    public interface ServerCheck {
        void check(BackPackType type) throws BackPackParser.InvalidBackPackException;
    }

    /** Loads the backpack types from `config`. An entry that does not load is reported and skipped. */
    public void load(ConfigNode config, ItemCatalog catalog, Text text, ServerCheck server,
                     Consumer<String> warn) {
        Map<String, BackPackType> loaded = new LinkedHashMap<>();
        for (String key : config.keys()) {
            ConfigNode section = config.section(key);
            // An entry that is not a section is skipped without any warning.
            if (section == null) {
                continue;
            }
            try {
                BackPackType type = BackPackParser.parse(key, section, catalog, text);
                // The server check runs before the name checks. A throw from any of them skips
                // only this entry.
                server.check(type);
                if (type.id().equals(ENDER_CHEST_ID)) {
                    throw new BackPackParser.InvalidBackPackException(
                            "the name is used by the plugin's own ender chest");
                }
                // The first entry in file order keeps the id, and a later one differing only in
                // capitals is skipped.
                if (loaded.containsKey(type.id())) {
                    throw new BackPackParser.InvalidBackPackException(
                            "there is another backpack whose name differs only in capitals");
                }
                loaded.put(type.id(), type);
            } catch (BackPackParser.InvalidBackPackException | IllegalArgumentException e) {
                warn.accept("Skipping backpack '" + key + "': " + e.getMessage());
            }
        }
        // The whole map is swapped at once through the volatile field, so readers never see a
        // half-loaded set. If every entry fails, no types remain.
        types = Collections.unmodifiableMap(loaded);
    }

    /** The loaded types, in file order. */
    public Collection<BackPackType> all() {
        return types.values();
    }

    /** The type `name` identifies, ignoring case, or null. */
    public BackPackType get(String name) {
        // The lookup ignores case because ids are stored lower-cased.
        return name == null ? null : types.get(name.toLowerCase(Locale.ROOT));
    }

    /** The loaded type `type` upgrades from, or null if it has no upgrade or its source is not loaded. */
    public BackPackType upgradeSource(BackPackType type) {
        return type.upgrade() == null ? null : get(type.upgrade().from());
    }
}
