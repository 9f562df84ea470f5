/*
 * Runs the same assertions over two ConfigNode implementations loaded from one YAML text. One is
 * built over the map SnakeYAML returns, the other over Bukkit's YamlConfiguration. The parameter
 * source hands both nodes to every test, so they must agree on keys, sections, dotted paths and
 * what each typed getter returns for each kind of value.
 */
package dev.ixnorio.backpacks.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.yaml.snakeyaml.Yaml;

/** The ConfigNode contract, kept alike by the map and the Bukkit configuration. */
class ConfigNodeTest {

    /**
     * Several values have a scalar kind that differs from their text. The quoted 'true' and '5'
     * are strings, Ratio is a float, and List mixes scalars with a nested list, a map and a null.
     */
    static final String YAML = "Top:\n  Name: 5\n  Ratio: 2.9\n  Flag: true\n  Text: 'true'\n  Num: '5'\n"
            + "  List: [a, 1, true, [x], {k: v}, ~]\n  Empty: []\n  Inner: {Deep: d}\ndotted.key: 7\nPlain: p\n";

    static Stream<ConfigNode> nodes() throws Exception {
        YamlConfiguration bukkit = new YamlConfiguration();
        bukkit.loadFromString(YAML);
        return Stream.of(new MapConfigNode(new Yaml().<Map<?, ?>>load(YAML)), new BukkitConfigNode(bukkit));
    }

    @ParameterizedTest
    @MethodSource("nodes")
    void keysSectionsAndPaths(ConfigNode node) {
        // Only top-level keys are listed, in file order. The literal key "dotted.key" shows up as
        // "dotted", so both nodes treat a dot as a path step, which is how getInt reaches 7 below.
        assertEquals(List.of("Top", "dotted", "Plain"), List.copyOf(node.keys()));
        assertEquals(List.of(true, false, false, false), List.of(node.isSection("Top.Inner"), node.isSection("Top.List"),
                node.isSection("Plain"), node.isSection("Nope")));
        assertNull(node.section("Plain"));
        assertEquals("d", node.section("Top").section("Inner").getString("Deep"));
        assertEquals(7, node.getInt("dotted.key"));
        // An empty list and a section both count as set. A missing path does not, and neither does
        // a path that steps through a scalar.
        assertEquals(List.of(true, true, false, false), List.of(node.isSet("Top.Empty"), node.isSet("Top.Inner"),
                node.isSet("Nope"), node.isSet("Plain.x")));
    }

    @ParameterizedTest
    @MethodSource("nodes")
    void valuesReadOnlyAsTheirKind(ConfigNode node) {
        // getString turns an int and a boolean into their text but returns null for a section.
        assertEquals(List.of("5", "true"), List.of(node.getString("Top.Name"), node.getString("Top.Flag")));
        assertNull(node.getString("Top.Inner"));
        // The float 2.9 is cut to 2. The string '5' and a boolean both give 0, so getInt never
        // parses text.
        assertEquals(List.of(2, 0, 0), List.of(node.getInt("Top.Ratio"), node.getInt("Top.Num"), node.getInt("Top.Flag")));
        assertEquals(List.of(true, false), List.of(node.getBoolean("Top.Flag"), node.getBoolean("Top.Text")));
        // Only the scalar entries a, 1 and true are kept, as text. The nested list, the map and
        // the null are dropped, the result cannot be changed, and a path that is not a list gives
        // an empty list.
        List<String> list = node.getStringList("Top.List");
        assertEquals(List.of("a", "1", "true"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("x"));
        assertEquals(List.of(), node.getStringList("Top.Name"));
    }
}
