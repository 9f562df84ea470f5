/*
 * Tests PermissionNodes without starting a server. limitOf takes granted or refused nodes as
 * entries and returns the highest number among true backpacks.limit.<n> nodes, or
 * Integer.MAX_VALUE when backpacks.limit.* is true. canUse and canCraft take a predicate that
 * answers whether a node is held, plus a backpack name, and each checks its own kind of node.
 */
package dev.ixnorio.backpacks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

/** The rules under J5, J8 and J14: which nodes allow a backpack, and the limit they grant. */
class PermissionNodesTest {

    @Test
    void theLimitIsTheBiggestGrantedNumberAndFalseNodesGrantNothing() {
        assertEquals(0, PermissionNodes.limitOf(List.of()));
        // Only limit.3 and limit.5 count: limit.9 and the wildcard are false, abc is no number, -2
        // is negative, and the last two entries have the wrong prefix. The largest of 3 and 5 is
        // 5.
        assertEquals(5, PermissionNodes.limitOf(List.of(Map.entry("backpacks.limit.3", true), Map.entry("backpacks.limit.5", true),
                Map.entry("backpacks.limit.9", false), Map.entry("backpacks.limit.*", false), Map.entry("backpacks.limit.abc", true),
                Map.entry("backpacks.limit.-2", true), Map.entry("other.limit.7", true), Map.entry("backpacks.limits.8", true))));
        // A true wildcard wins over any number, here 4.
        assertEquals(Integer.MAX_VALUE, PermissionNodes.limitOf(List.of(Map.entry("backpacks.limit.4", true), Map.entry("backpacks.limit.*", true))));
    }

    @Test
    void useAndCraftAreGrantedApartPerBackpackOrForAll() {
        // Each predicate holds exactly one node: a craft node for small, the use wildcard, or the
        // plugin-wide wildcard.
        Predicate<String> craftSmall = "backpacks.craft.small"::equals, useAll = "backpacks.use.*"::equals, all = "backpacks.*"::equals;
        assertTrue(PermissionNodes.canCraft(craftSmall, "small") && PermissionNodes.canUse(useAll, "large")
                && PermissionNodes.canUse(all, "small") && PermissionNodes.canCraft(all, "small"));
        // The craft node does not extend to other backpacks or to use, and the use wildcard does
        // not grant crafting.
        assertFalse(PermissionNodes.canCraft(craftSmall, "large") || PermissionNodes.canUse(craftSmall, "small")
                || PermissionNodes.canCraft(useAll, "large"));
    }
}
