/*
 * Checks text helpers with fixed strings. Text rewrites & codes and &#RRGGBB hex into § codes, and
 * passes text through a given MiniMessage function only when it holds tags, falling back on an
 * exception. MiniMessageTags turns codes into tags and detects tags. KeyBinds.plain writes key
 * tags as names, and Key parses and length-checks resource keys.
 */
package dev.ixnorio.backpacks.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Colour codes, hex, MiniMessage and key-bind tags in configured text, and resource keys. */
class TextTest {

    @Test
    void legacyCodesAndHex() {
        Text legacy = new Text(null);
        // Hex becomes §x followed by each digit in lower case, and &C is lowercased. "&&", "&g"
        // and a trailing "&" stay as written, and colorKeepingKeys leaves the key tag alone.
        assertEquals("§x§f§f§8§8§0§0a §c§lb && &g <key:key.use> &", legacy.colorKeepingKeys("&#FF8800a &C&lb && &g <key:key.use> &"));
        assertEquals("Open: Right Click§7", legacy.color("Open: <key:key.use>&7"));
    }

    @Test
    void miniMessageOnlyForTagsAndFallsBackWhenItFails() {
        Text mini = new Text(s -> "[" + s + "]");
        // &l reaches the function as <bold>, and the key tag is already replaced by its action
        // name.
        assertEquals("[<bold>ARight Click]", mini.color("&lA<key:key.use>"));
        assertEquals("§cx", mini.color("&cx"));
        // When the function throws, legacy colouring is used instead, so <red> stays as text.
        assertEquals("<red>§cx", new Text(s -> { throw new IllegalStateException(); }).color("<red>&cx"));
    }

    @Test
    void codesBecomeTagsClosingDecorations() {
        // A hex colour closes the open decorations, &r becomes <reset>, &C becomes <red>, and the
        // unknown &z is left as written.
        assertEquals("<bold><italic>A</italic></bold><#00ff00>B<reset>C<red>D<underlined>E<reset>F &z",
                MiniMessageTags.fromCodes("&l&oA&#00ff00B&rC&CD&nE&rF &z"));
        assertEquals(List.of(true, true, true, false, false, false), Stream.of("<red>", "a</bold>", "<gradient:#f00:#00f>x",
                "a < b > c", "<a b>", "<>").map(MiniMessageTags::hasTags).toList());
    }

    @Test
    void keyBindsFallBackToTheAction() {
        // key.hotbar.1 drops its "key." prefix, custom stays, key.sneak becomes Sneak, and a tag
        // with a space is left whole.
        assertEquals("hotbar.1 custom Sneak <key:a b>", KeyBinds.plain("<key:key.hotbar.1> <key:custom> <key:key.sneak> <key:a b>"));
    }

    @Test
    void keysParseAndMeasure() {
        assertEquals(List.of(Key.minecraft("stone"), Key.minecraft("stone"), new Key("ns", "a/b.c")),
                List.of(Key.parse("stone"), Key.parse(":stone"), Key.parse("ns:a/b.c")));
        for (String bad : new String[] {"a:b:c", "Stone", "ns/x:p", "ns:", "", null, "a:" + "b".repeat(254)}) assertNull(Key.parse(bad), bad);
        // A 245-character key passes and 246 fails; a leading colon adds to the length.
        assertEquals(List.of(false, true, true, true), List.of(Key.isTooLong("b".repeat(245)), Key.isTooLong("b".repeat(246)),
                Key.isTooLong(":" + "b".repeat(246)), Key.isTooLong("a:" + "b".repeat(254))));
    }
}
