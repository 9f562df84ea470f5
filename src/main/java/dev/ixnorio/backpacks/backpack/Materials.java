package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/** The {@link Key} of each {@link Material}, and its inverse. */
public final class Materials {

    /** The prefix of Bukkit's legacy materials, which get no {@link Key}. */
    private static final String LEGACY_PREFIX = "LEGACY_";

    /**
     * Both maps are filled once when the class loads. Legacy materials are left out, so each key
     * maps to a single material.
     */
    private static final Map<Material, Key> KEYS = new EnumMap<>(Material.class);
    private static final Map<Key, Material> BY_KEY = new HashMap<>();

    static {
        for (Material material : Material.values()) {
            if (!material.name().startsWith(LEGACY_PREFIX)) {
                // For example, DIAMOND_SWORD becomes minecraft:diamond_sword.
                Key key = Key.minecraft(material.name().toLowerCase(Locale.ROOT));
                KEYS.put(material, key);
                BY_KEY.put(key, material);
            }
        }
    }

    private Materials() {
    }

    /** The key of `material`, or null for a legacy material. */
    public static Key keyOf(Material material) {
        return KEYS.get(material);
    }

    /** The material of `key` on this server. */
    public static Material of(Key key) {
        Material material = BY_KEY.get(key);
        // A key with no material on this server throws instead of returning null.
        if (material == null) {
            throw new IllegalStateException("There is no material " + key + " on this server");
        }
        return material;
    }
}
