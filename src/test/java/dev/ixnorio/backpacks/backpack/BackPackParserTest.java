/*
 * Tests BackPackParser and BackPackTypes.load with no server: entries are YAML text loaded by
 * SnakeYAML into a MapConfigNode and resolved against a small ItemCatalog. parse wraps each
 * fragment in fixed Name, Title and Size fields under the key T, so a test writes only the fields
 * it varies; a repeated key in the fragment overrides the default, as Size: 900 and Name: '' show.
 * error expects InvalidBackPackException and returns its message for exact, prefix or suffix
 * checks.
 */
package dev.ixnorio.backpacks.backpack;

import static dev.ixnorio.backpacks.util.Key.minecraft;
import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.config.MapConfigNode;
import dev.ixnorio.backpacks.util.Key;
import dev.ixnorio.backpacks.util.Text;
import java.net.URI;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The rules and errors of backpacks.yml entries, and of loading them all. */
class BackPackParserTest {

    /**
     * Knows only stick, stone and oak_log, matched in any case and returned as lowercase minecraft
     * keys, and only the tag minecraft:logs holding oak_log; null for anything else is what the
     * parser reports as unknown.
     */
    static final ItemCatalog CATALOG = new ItemCatalog() {
        public Key item(String name) { return Set.of("stick", "stone", "oak_log").contains(name.toLowerCase()) ? minecraft(name.toLowerCase()) : null; }
        public Set<Key> tag(Key tag) { return tag.equals(minecraft("logs")) ? Set.of(minecraft("oak_log")) : null; }
    };

    static MapConfigNode yaml(String text) {
        return new MapConfigNode(new Yaml().<Map<?, ?>>load(text));
    }

    static BackPackType parse(String entry) throws Exception {
        return BackPackParser.parse("T", yaml("{Name: N, Title: T, Size: 9, " + entry + "}"), CATALOG, new Text(null));
    }

    static String error(String entry) {
        return assertThrows(BackPackParser.InvalidBackPackException.class, () -> parse(entry)).getMessage();
    }

    @Test
    void materialTextureAndSize() throws Exception {
        // Surrounding spaces are trimmed before the URL is read.
        assertEquals(URI.create("http://a/b"), parse("Texture: ' http://a/b '").texture());
        assertEquals(minecraft("player_head"), parse("Material: skull").material());
        assertTrue(error("Texture: textures/ab").startsWith("'Texture' is not a valid url"));
        assertEquals("'Material' must be a text, not a section", error("Material: {a: b}"));
        assertEquals("'Material' has unknown material 'nope'", error("Material: nope"));
        assertEquals("'Name' is missing", error("Name: ''"));
        // Sizes accepted here are multiples of 9 up to at least 900; 0, 10 and 909 each fail with
        // a message ending in the given value.
        assertEquals(900, parse("Size: 900").size());
        for (int size : new int[] {0, 10, 909}) assertTrue(error("Size: " + size).endsWith("but is " + size));
        // An ender chest entry ignores Size, even an invalid 10, and reports 0.
        assertEquals(0, parse("EnderChest: true, Size: 10").size());
    }

    @Test
    void modelCustomDataSoundsAndLists() throws Exception {
        // "a:" plus 253 characters is 255 long and passes; one more character fails. The
        // mixed-case id fails for Model, whereas sound ids below are trimmed and lowercased.
        assertNotNull(parse("Model: 'a:" + "b".repeat(253) + "'").model());
        assertTrue(error("Model: 'a:" + "b".repeat(254) + "'").startsWith("'Model' is longer than 255"));
        assertTrue(error("Model: 'Ns:Pack'").startsWith("'Model' must look like namespace:path"));
        // 0 is kept as a value and not treated as absent; an entry without CustomData gives null.
        assertEquals(0, parse("CustomData: 0").customModelData());
        BackPackType type = parse("Sounds: {Open: '', Close: ' Minecraft:Block.X '}, Whitelist: ['#Minecraft:Logs ', stone, oak_log]");
        assertNull(type.customModelData());
        // An empty Open sound means no sound at all, while an entry with no Sounds section gets
        // DEFAULT_SOUND.
        assertNull(type.openSound());
        assertEquals("minecraft:block.x", type.closeSound());
        assertEquals(BackPackParser.DEFAULT_SOUND, parse("").openSound());
        // The tag expands to oak_log, and oak_log named again appears only once alongside stone.
        assertEquals(List.of(minecraft("oak_log"), minecraft("stone")), List.copyOf(type.whitelist()));
        assertEquals("'Blacklist' has unknown item tag '#minecraft:nope'", error("Blacklist: ['#minecraft:nope']"));
    }

    @Test
    void recipesAndUpgrades() throws Exception {
        // A space in a shape row is an empty cell, and ingredients map each symbol to its item
        // key.
        assertEquals(Map.of('S', minecraft("stick"), 'C', minecraft("stone")), parse("Recipe: {Shape: ['S S', SCS, SSS], Materials: {S: stick, C: stone}}").recipe().ingredients());
        // Four rows, rows of different lengths, a symbol without a material and a blank shape each
        // fail.
        assertTrue(error("Recipe: {Shape: [S, S, S, S], Materials: {S: stick}}").endsWith("but has 4"));
        assertTrue(error("Recipe: {Shape: [SS, S], Materials: {S: stick}}").endsWith("1 to 3 characters: 'S'"));
        assertTrue(error("Recipe: {Shape: [SX], Materials: {S: stick}}").startsWith("'Recipe.Materials.X' is missing"));
        assertEquals("'Recipe.Shape' has no ingredients", error("Recipe: {Shape: ['  ']}"));
        String materials = "Materials: {S: stick, B: backpack}}";
        // In a plain recipe, backpack is looked up as an item and fails; in an upgrade, the symbol
        // mapped to backpack becomes backPackSymbol, is left out of ingredients, and must appear
        // exactly once.
        assertEquals("'Recipe.Materials.B' has unknown material 'backpack'", error("Recipe: {Shape: [SB], " + materials));
        BackPackType.Recipe upgrade = parse("Upgrade: {From: Small, Shape: [SBS], " + materials).upgrade().recipe();
        assertEquals('B', upgrade.backPackSymbol());
        assertEquals(Set.of('S'), upgrade.ingredients().keySet());
        assertTrue(error("Upgrade: {From: Small, Shape: [SB, BS], " + materials).endsWith("only once"));
        assertTrue(error("Upgrade: {From: Small, Shape: [SS], " + materials).startsWith("'Upgrade.Materials' needs one entry"));
        assertEquals("'Upgrade.From' is missing", error("Upgrade: {Shape: [SB], " + materials));
    }

    @Test
    void loadSkipsBadNamesAndKeepsTheFirst() {
        String entry = "{Name: N, Title: T, Material: stone, Size: 9";
        List<String> skipped = new ArrayList<>();
        BackPackTypes types = new BackPackTypes();
        types.load(yaml("A: " + entry + "}\na: " + entry + "}\nEnderChest: " + entry + "}\nPlain: 5\nBad: " + entry + "}\nUp: " + entry
                + ", Upgrade: {From: A, Shape: [SB], Materials: {S: stick, B: backpack}}}"), CATALOG, new Text(null), type -> {
                    if (type.key().equals("Bad")) throw new IllegalArgumentException();
                }, warning -> skipped.add(warning.split("'")[1]));
        assertEquals(List.of("a", "EnderChest", "Bad"), skipped);
        assertEquals(List.of("A", "Up"), types.all().stream().map(BackPackType::key).toList());
        assertEquals("A", types.upgradeSource(types.get("UP")).key());
    }
}
