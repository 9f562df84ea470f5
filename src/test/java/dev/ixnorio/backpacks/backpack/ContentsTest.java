/*
 * Tests the pure helpers that move item stacks between slots, sort them and lay a backpack's
 * contents out as pages, all without a server. Stacks are real Bukkit ItemStacks handled through
 * BukkitStacks.INSTANCE. Slot arrays are wrapped by view as SlotView adapters, so one helper can
 * run over lists, arrays or plain strings. Each test checks the arrays or lists afterwards,
 * because the helpers write their results back into the slots they were given.
 */
package dev.ixnorio.backpacks.backpack;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.ixnorio.backpacks.session.Pages;
import dev.ixnorio.backpacks.util.Key;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Moving stacks within contents, and splitting contents into pages. */
class ContentsTest {

    static ItemStack stack(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    /**
     * Every set writes straight into the caller's array, so assertions on that array see each
     * change the code under test made.
     */
    static <I> SlotView<I> view(I[] slots) {
        return new SlotView<>() {
            public int size() { return slots.length; }
            public I get(int slot) { return slots[slot]; }
            public void set(int slot, I item) { slots[slot] = item; }
        };
    }

    @Test
    void depositTopsUpThenFillsAnEmptySlotWithAllowedHeldKinds() {
        List<ItemStack> slots = Arrays.asList(stack(STONE, 60), stack(GRAVEL, 1), null, null);
        ItemStack kept = stack(STONE, 3), gravel = stack(GRAVEL, 5), rest = stack(STONE, 64);
        ItemStack[] from = {stack(STONE, 10), stack(DIRT, 5), kept, gravel, stack(STONE, 64), rest};
        // Allowed stone comes to 10 + 64 + 64 = 138, because `kept` is excluded by the second
        // predicate. Slot 0 takes 4 to reach 64, and the two empty slots take 128. That leaves 6
        // in the last source stack. Gravel stays because the key filter rejects it, even though a
        // slot already holds gravel. Dirt stays because no slot holds dirt.
        Contents.deposit(BukkitStacks.INSTANCE, slots, view(from), key -> !key.equals(Key.minecraft("gravel")), item -> item == kept);
        assertEquals(List.of(stack(STONE, 64), stack(GRAVEL, 1), stack(STONE, 64), stack(STONE, 64)), slots);
        assertArrayEquals(new ItemStack[] {null, stack(DIRT, 5), kept, gravel, null, stack(STONE, 6)}, from);
        // The leftover 6 stay on the same object, so the source stack is shrunk in place and not
        // replaced.
        assertSame(rest, from[5]);
    }

    @Test
    void sortPutsLargerUnmergeableStacksFirst() {
        ItemStack named = stack(STONE, 5);
        var meta = named.getItemMeta();
        meta.setDisplayName("Named");
        named.setItemMeta(meta);
        // The display name stops `named` from merging with stone 10. Dirt 3 and 64 already make a
        // full stack, so merging leaves them as 64 and 3.
        ItemStack[] contents = {null, named, stack(DIRT, 3), stack(STONE, 10), stack(DIRT, 64), null};
        Contents.sort(BukkitStacks.INSTANCE, contents);
        assertArrayEquals(new ItemStack[] {stack(DIRT, 64), stack(DIRT, 3), stack(STONE, 10), named, null, null}, contents);
    }

    @Test
    void pagesShowCollectAndTurnWithinTheSize() {
        BackPackType type = BackPackType.enderChest(63, "t");
        String[] contents = new String[63], screen = new String[45];
        for (int i = 0; i < 63; i++) contents[i] = "c" + i;
        // The type has 63 slots and the screen shows 45, so page 1 holds contents 45 to 62 in
        // screen slots 0 to 17. Screen slots from 18 on lie past the size and get the filler.
        Pages.show(type, contents, 1, view(screen), "filler");
        assertEquals(List.of("c45", "c62", "filler"), List.of(screen[0], screen[17], screen[18]));
        Arrays.fill(screen, "new");
        // Collecting page 1 writes back only into contents 45 to 62, so contents[44] keeps its
        // value while every screen slot reads "new".
        Pages.collect(type, contents, 1, view(screen));
        assertEquals(List.of("c44", "new"), List.of(contents[44], contents[45]));
        // 63 slots at 45 a page make two pages, 0 and 1. Turning past either end leaves the page
        // unchanged.
        assertEquals(List.of(0, 1, 1, 1, 0), List.of(Pages.turn(type, 0, Pages.PREVIOUS), Pages.turn(type, 0, Pages.NEXT),
                Pages.turn(type, 1, Pages.NEXT), Pages.turn(type, 1, 4), Pages.turn(type, 1, Pages.PREVIOUS)));
        // With false, a stored length of 70 is cut to the type's 63. With true, it is kept at 70.
        // A shorter stored length of 10 still gives 63.
        assertEquals(List.of(63, 70, 63), List.of(Pages.kept(type, 70, false), Pages.kept(type, 70, true), Pages.kept(type, 10, true)));
    }
}
