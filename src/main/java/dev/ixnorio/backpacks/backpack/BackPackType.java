package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A kind of backpack, as defined by one configuration entry.
 *
 * <p>Items are {@link Key keys} here rather than {@link org.bukkit.Material Materials}; turning a key into a
 * material is done in {@link Materials}.</p>
 */
public record BackPackType(String key, String displayName, String title, Key material, URI texture,
                           List<String> lore, boolean enchanted, boolean enderChest, int size, Key model,
                           Integer customModelData,
                           Set<Key> whitelist, Set<Key> blacklist, Recipe recipe, Upgrade upgrade,
                           String openSound,
                           String closeSound, boolean keepOnDeath, boolean wearable, boolean autoPickup) {

    /**
     * A shaped crafting recipe: its rows, the item each symbol stands for, and the symbol the source
     * backpack takes in an upgrade.
     */
    public record Recipe(List<String> shape, Map<Character, Key> ingredients, Character backPackSymbol) {
    }

    /** An upgrade from the backpack named `from`, crafted with `recipe`. */
    public record Upgrade(String from, Recipe recipe) {
    }

    /** The key of the built-in ender chest. */
    public static final String ENDER_CHEST_KEY = "EnderChest";

    /** Lore placeholder for the number of used slots. */
    public static final String USED_TAG = "%used%";

    /** Lore placeholder for the backpack's size. */
    public static final String SIZE_TAG = "%size%";

    /** The number of content slots on one page. */
    public static final int PAGE_SIZE = 45;

    /** The largest number of pages a backpack may have. */
    public static final int MAX_PAGES = 20;

    /** The largest a backpack may be, {@link #MAX_PAGES} full pages. */
    public static final int MAX_SIZE = MAX_PAGES * PAGE_SIZE;

    /**
     * Whether `size` is a slot count a backpack may have: a multiple of 9 from `min` up to {@link #MAX_SIZE}.
     */
    public static boolean isValidSize(int size, int min) {
        // For example, isValidSize(54, 9) is true and 50 fails as a non-multiple of 9. MAX_SIZE is
        // 20 × 45 = 900, which is itself a multiple of 9.
        return size % 9 == 0 && size >= min && size <= MAX_SIZE;
    }

    /** The type of the built-in ender chest. */
    public static BackPackType enderChest(int size, String title) {
        // It has no recipe, no upgrade and empty lists, so allows accepts every item.
        return new BackPackType(ENDER_CHEST_KEY, title, title, Key.minecraft("ender_chest"), null, List.of(),
                false, false, size, null, null, Set.of(), Set.of(), null, null,
                "minecraft:block.ender_chest.open", "minecraft:block.ender_chest.close",
                false, false, false);
    }

    /** The number of pages `count` slots take, at least one. */
    public static int pagesFor(int count) {
        // This is ceiling division with a floor of one page: 0 gives 1, 45 gives 1, 46 gives 2,
        // and 900 gives 20.
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The number of pages this backpack has. */
    public int pages() {
        return pagesFor(size);
    }

    /** The identifier of this type: {@link #key} in lower case. */
    public String id() {
        // Locale.ROOT keeps ids the same whatever the server's default locale is, so lookups and
        // recipe keys stay stable.
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Whether an item may go into a backpack of this type: with a whitelist only the listed items, otherwise
     * everything not blacklisted. A null item is allowed only without a whitelist.
     */
    public boolean allows(Key item) {
        // A null item passes only an empty whitelist.
        if (item == null) {
            return whitelist.isEmpty();
        }
        // A non-empty whitelist decides alone, and the blacklist is then ignored.
        return whitelist.isEmpty() ? !blacklist.contains(item) : whitelist.contains(item);
    }
}
