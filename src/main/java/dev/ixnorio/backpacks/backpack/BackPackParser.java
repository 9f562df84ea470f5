package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.config.ConfigNode;
import dev.ixnorio.backpacks.util.Key;
import dev.ixnorio.backpacks.util.Text;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns one config section into a BackPackType, checking everything here. For example, the texture
 * url is already checked before create converts it.
 */
public final class BackPackParser {

    public static final class InvalidBackPackException extends Exception {

        public InvalidBackPackException(String message) {
            super(message);
        }

        public InvalidBackPackException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** What Material can be left out, or set to, for a custom head */
    private static final Set<String> HEAD_ALIASES = Set.of("SKULL", "PLAYER_HEAD", "CUSTOM", "TEXTURE");

    private static final String UPGRADED_BACKPACK = "BACKPACK";

    /** The player head every custom backpack is built on */
    private static final Key PLAYER_HEAD = Key.minecraft("player_head");

    /** The smallest backpack, one chest row */
    private static final int MIN_SIZE = 9;

    /** The default for any backpack without its own open/close sounds */
    static final String DEFAULT_SOUND = "minecraft:item.armor.equip_leather";

    private BackPackParser() {
    }

    /**
     * Parses a single backpack from the provided section.
     * Invalid sections make this method throw.
     *
     * @param key The key of the backpack type.
     * @param section The section containing the backpack.
     * @param items The registry used for materials and tags.
     * @param text Turns config strings into user facing ones.
     * @return The parsed backpack type.
     * @throws InvalidBackPackException If the section does not describe a valid backpack.
     */
    public static BackPackType parse(String key, ConfigNode section, ItemCatalog items, Text text) throws InvalidBackPackException {
        // Ender chest is read first because it decides whether Size is read at all.
        boolean enderChest = section.getBoolean("EnderChest");

        String materialName = text(section, "Material");
        // A missing Material, or any alias in any case, makes the backpack a player head.
        boolean head = materialName == null || HEAD_ALIASES.contains(materialName.toUpperCase(Locale.ROOT));
        Key material = head ? PLAYER_HEAD : material(items, materialName, "Material");

        return new BackPackType(
                key,
                text.color(required(section, "Name")),
                text.color(required(section, "Title")),
                material,

                head ? texture(text(section, "Texture")) : null,
                // the lore is colored, but keep the %arguments% whole, they are replaced later
                text.colorKeepingKeys(section.getStringList("Lore")),
                section.getBoolean("Enchanted"),

                enderChest,
                enderChest ? 0 : size(section.getInt("Size")),

                model(text(section, "Model")),
                // CustomData is taken as it is, 0 and negatives included
                section.isSet("CustomData") ? section.getInt("CustomData") : null,

                materials(section, items, "Whitelist"),
                materials(section, items, "Blacklist"),

                recipe(section, items, "Recipe", false),
                upgrade(section, items),

                sound(section, "Sounds.Open"),
                sound(section, "Sounds.Close"),

                section.getBoolean("KeepOnDeath"),
                section.getBoolean("Wearable"),
                section.getBoolean("AutoPickup")
        );
    }

    /**
     * A text value; a nested section at the path fails.
     *
     * @param section The section to get the text from.
     * @param path The path of the text.
     * @return The text, or {@code null} if absent.
     * @throws InvalidBackPackException If the path holds a section.
     */
    private static String text(ConfigNode section, String path) throws InvalidBackPackException {
        // A section at the path is rejected instead of being read as text.
        if (section.isSection(path)) throw new InvalidBackPackException("'" + path + "' must be a text, not a section");

        return section.getString(path);
    }

    /**
     * @param section The section to get the text from.
     * @param path The path of the text.
     * @return The text, never {@code null}.
     * @throws InvalidBackPackException If the text is absent or empty.
     */
    private static String required(ConfigNode section, String path) throws InvalidBackPackException {
        String value = section.getString(path);

        // An empty text counts as missing.
        if (value == null || value.isEmpty()) throw new InvalidBackPackException("'" + path + "' is missing");

        return value;
    }

    /**
     * @param items The registry used to resolve the item.
     * @param name The name of the material.
     * @param path The path of the material.
     * @return The resolved material.
     * @throws InvalidBackPackException If the material is unknown.
     */
    private static Key material(ItemCatalog items, String name, String path) throws InvalidBackPackException {
        // A null name reaches the error below and is reported as unknown material 'null'.
        Key material = name == null ? null : items.item(name);

        if (material == null) throw new InvalidBackPackException("'" + path + "' has unknown material '" + name + "'");

        return material;
    }

    /**
     * @param url The url to create the texture from.
     * @return The parsed texture url, or {@code null} if unset.
     * @throws InvalidBackPackException If the url is not a valid url.
     */
    private static URI texture(String url) throws InvalidBackPackException {
        // A blank texture gives a plain player head.
        if (url == null || url.isBlank()) return null;

        try {
            // URI.create throws IllegalArgumentException for bad syntax, and toURL throws it for a
            // relative uri. Both are caught below.
            URI texture = URI.create(url.trim());

            // fails for uris that can not be turned into a url
            texture.toURL();

            return texture;
        } catch (IllegalArgumentException | MalformedURLException e) {
            throw new InvalidBackPackException("'Texture' is not a valid url: " + url, e);
        }
    }

    /**
     * @param name The namespaced key to use.
     * @return The parsed key, or {@code null} if unset.
     * @throws InvalidBackPackException If the key is invalid or too long.
     */
    private static Key model(String name) throws InvalidBackPackException {
        if (name == null || name.isBlank()) return null;

        // null when invalid or too long
        Key model = Key.parse(name.trim());

        // The length is only checked once parsing failed, to pick the more precise message.
        if (model == null && Key.isTooLong(name.trim())) {
            throw new InvalidBackPackException("'Model' is longer than 255 characters with its namespace");
        }

        if (model == null) {
            throw new InvalidBackPackException("'Model' must look like namespace:path in lower case but is " + name);
        }

        return model;
    }

    /**
     * Not checked against the registry.
     *
     * @return The sound named by the config, the default if absent, or {@code null} for no sound.
     */
    private static String sound(ConfigNode section, String path) {
        String key = section.getString(path);

        // When absent, the default sound is used; present but blank means no sound at all. Keys
        // are trimmed and lowercased.
        if (key == null) return DEFAULT_SOUND;

        return key.isBlank() ? null : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @param size The size from the config.
     * @return The size, rows of nine to fit the inventory.
     * @throws InvalidBackPackException If the size is not within the allowed limits.
     */
    private static int size(int size) throws InvalidBackPackException {
        // A size that fails here is reported with the range given in the message, so 27 passes and
        // 30 fails.
        if (!BackPackType.isValidSize(size, MIN_SIZE)) {
            throw new InvalidBackPackException("'Size' must be a multiple of 9 from 9 to 900 but is " + size);
        }

        return size;
    }

    /**
     * Material names or #tags.
     *
     * @param section The section to get the list from.
     * @param path The path of the list.
     * @return The materials named by the list.
     * @throws InvalidBackPackException If a material or tag is unknown.
     */
    private static Set<Key> materials(ConfigNode section, ItemCatalog items, String path) throws InvalidBackPackException {
        Set<Key> materials = new LinkedHashSet<>();

        for (String name : section.getStringList(path)) {
            // Entries starting with '#' are item tags, the rest are materials.
            if (!name.startsWith("#")) {
                materials.add(material(items, name, path));
                continue;
            }

            // The text after '#' is trimmed and lowercased, so "#Minecraft:Logs" is looked up as
            // minecraft:logs.
            Key key = Key.parse(name.substring(1).trim().toLowerCase(Locale.ROOT));
            Set<Key> tag = key == null ? null : items.tag(key);

            if (tag == null) {
                throw new InvalidBackPackException("'" + path + "' has unknown item tag '" + name + "'");
            }

            // A tag expands to all its items. The set drops duplicates and keeps the config order.
            materials.addAll(tag);
        }

        return Collections.unmodifiableSet(materials);
    }

    /**
     * @return The recipe upgrading a backpack, or {@code null} if there is none.
     * @throws InvalidBackPackException If the upgrade is invalid.
     */
    private static BackPackType.Upgrade upgrade(ConfigNode section, ItemCatalog items) throws InvalidBackPackException {
        // Without an Upgrade section, the type has no upgrade.
        if (!section.isSection("Upgrade")) return null;

        BackPackType.Recipe recipe = recipe(section, items, "Upgrade", true);

        // An upgrade recipe must have a slot for the backpack being upgraded.
        if (recipe.backPackSymbol() == null) {
            throw new InvalidBackPackException("'Upgrade.Materials' needs one entry set to "
                    + UPGRADED_BACKPACK + " for the backpack being upgraded");
        }

        return new BackPackType.Upgrade(required(section, "Upgrade.From"), recipe);
    }

    /**
     * @param root The section holding the shape and the materials.
     * @param allowBackPack Whether the recipe uses a backpack as an ingredient.
     * @return The parsed recipe, or {@code null} if there is none.
     * @throws InvalidBackPackException If the recipe is invalid.
     */
    private static BackPackType.Recipe recipe(ConfigNode section,
                                              ItemCatalog items,
                                              String root,
                                              boolean allowBackPack)
            throws InvalidBackPackException {
        if (!section.isSection(root)) return null;

        List<String> shape = section.getStringList(root + ".Shape");

        // A crafting grid has 1 to 3 rows.
        if (shape.isEmpty() || shape.size() > 3) {
            throw new InvalidBackPackException("'" + root + ".Shape' must have 1 to 3 rows but has " + shape.size());
        }

        // The first row sets the width every other row must match.
        int width = shape.get(0).length();
        ConfigNode materials = section.section(root + ".Materials");

        Map<Character, Key> ingredients = new LinkedHashMap<>();
        Character backPackSymbol = null;
        int backPacks = 0;

        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3 || row.length() != width) {
                throw new InvalidBackPackException("'" + root
                        + ".Shape' rows must all have the same length of 1 to 3 characters: '" + row + "'");
            }

            for (char symbol : row.toCharArray()) {
                // Repeats of the backpack symbol are counted here; its first use is counted where
                // it is found.
                if (backPackSymbol != null && symbol == backPackSymbol) backPacks++;

                // Spaces are empty slots, and a symbol is resolved only once however often it
                // appears.
                if (symbol == ' ' || ingredients.containsKey(symbol)
                        || backPackSymbol != null && symbol == backPackSymbol) {
                    continue;
                }

                String path = root + ".Materials." + symbol;
                String name = materials == null ? null : materials.getString(String.valueOf(symbol));

                if (name == null) {
                    throw new InvalidBackPackException("'" + path + "' is missing but used in the recipe shape");
                }

                // Only upgrade recipes treat BACKPACK as the backpack. In a plain recipe, it is
                // looked up as a material.
                if (allowBackPack && name.equalsIgnoreCase(UPGRADED_BACKPACK)) {
                    backPackSymbol = symbol;
                    backPacks++;
                } else {
                    ingredients.put(symbol, material(items, name, path));
                }
            }
        }

        // The shape "BB" with B set to BACKPACK counts 2 and fails.
        if (backPacks > 1) {
            throw new InvalidBackPackException("'" + root + ".Shape' may use the upgraded backpack only once");
        }

        // A shape of only spaces, or only the backpack, has nothing to craft from.
        if (ingredients.isEmpty()) throw new InvalidBackPackException("'" + root + ".Shape' has no ingredients");

        // The shape and the ingredients are copied or wrapped, so the recipe cannot be changed
        // through them.
        return new BackPackType.Recipe(List.copyOf(shape), Collections.unmodifiableMap(ingredients), backPackSymbol);
    }
}
