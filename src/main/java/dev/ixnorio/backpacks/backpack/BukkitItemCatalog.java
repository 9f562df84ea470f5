/*
 * Resolves item names and item tags against the running server, turning materials into Keys
 * through Materials. Tags are looked up among the server's item tags and expanded into their
 * member keys.
 */
package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/** The {@link ItemCatalog} of the running server. */
public final class BukkitItemCatalog implements ItemCatalog {

    @Override
    public Key item(String name) {
        Material material = Material.matchMaterial(name);
        return material == null ? null : Materials.keyOf(material);
    }

    @Override
    public Set<Key> tag(Key tag) {
        // fromString gives null for a string that is not a valid key, so a malformed tag is
        // treated like an unknown one.
        NamespacedKey key = NamespacedKey.fromString(tag.toString());
        Tag<Material> found = key == null ? null : Bukkit.getTag("items", key, Material.class);
        if (found == null) {
            return null;
        }
        Set<Key> items = new LinkedHashSet<>();
        for (Material material : found.getValues()) {
            Key item = Materials.keyOf(material);
            // Legacy materials have no key and are left out.
            if (item != null) {
                items.add(item);
            }
        }
        return Collections.unmodifiableSet(items);
    }
}
