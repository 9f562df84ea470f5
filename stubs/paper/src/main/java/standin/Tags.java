// Stand-in of the Paper server: a few item tags (minecraft:logs, planks, wool, coals, swords, chest_armor, bundles).
package standin;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public final class Tags {
    /**
     * Only these seven item tags exist here, each with a few members, while the real minecraft
     * tags such as logs and wool hold many more materials.
     */
    private static final Map<String, Set<Material>> ITEMS = Map.of(
            "logs", EnumSet.of(Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG),
            "planks", EnumSet.of(Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS),
            "wool", EnumSet.of(Material.WHITE_WOOL, Material.RED_WOOL, Material.BLACK_WOOL, Material.BROWN_WOOL),
            "coals", EnumSet.of(Material.COAL, Material.CHARCOAL),
            "swords", EnumSet.of(Material.DIAMOND_SWORD, Material.IRON_SWORD),
            "chest_armor", EnumSet.of(Material.LEATHER_CHESTPLATE, Material.IRON_CHESTPLATE, Material.DIAMOND_CHESTPLATE,
                    Material.NETHERITE_CHESTPLATE),
            "bundles", EnumSet.of(Material.BUNDLE));

    private Tags() {
    }

    /** The tag `key` of `registry` ("items" only here), or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends Keyed> Tag<T> get(String registry, NamespacedKey key) {
        // Any registry other than items, or any non-minecraft namespace, gives null here, unlike
        // Bukkit, which also serves block, fluid and other tags.
        if (!Tag.REGISTRY_ITEMS.equals(registry) || !NamespacedKey.MINECRAFT.equals(key.getNamespace())) return null;
        Set<Material> values = ITEMS.get(key.getKey());
        return values == null ? null : (Tag<T>) new MaterialTag(key, values);
    }

    private record MaterialTag(NamespacedKey key, Set<Material> values) implements Tag<Material> {
        @Override
        public boolean isTagged(Material item) {
            return values.contains(item);
        }

        @Override
        public Set<Material> getValues() {
            return Set.copyOf(values);
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }
}
