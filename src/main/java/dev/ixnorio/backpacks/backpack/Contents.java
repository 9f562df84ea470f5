package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Moving items within backpack contents: counting, inserting, depositing and sorting. It works through
 * {@link Stacks}, so it does not depend on Bukkit's item stacks.
 */
public final class Contents {

    private Contents() {
    }

    /** How many of the slots in `contents` hold something. */
    public static <I> int used(Stacks<I> stacks, I[] contents) {
        int used = 0;
        for (I item : contents) {
            if (!stacks.isEmpty(item)) {
                used++;
            }
        }
        return used;
    }

    /**
     * Merges `item` into similar stacks in `slots`, puts the rest into the first empty slot, and returns the
     * amount that did not fit. `item`'s amount is reduced by what was inserted.
     */
    public static <I> int insert(Stacks<I> stacks, List<I> slots, I item) {
        // Similar stacks are topped up first. An empty slot is used only for what is left after
        // that.
        if (addToStacks(stacks, slots, item) == 0) {
            return 0;
        }
        for (int i = 0; i < slots.size(); i++) {
            if (stacks.isEmpty(slots.get(i))) {
                // The whole remainder goes into this one slot as a copy, and the original item is
                // then emptied.
                slots.set(i, stacks.copy(item));
                stacks.setAmount(item, 0);
                break;
            }
        }
        // This is non-zero only when similar stacks were full and no empty slot was found.
        return stacks.amount(item);
    }

    /**
     * Moves the stacks in `from` whose name is already held in `slots` into `slots`, clearing a slot of `from`
     * when all of it fits. Items matching `never`, or whose key `allows` refuses, are left alone.
     */
    public static <I> void deposit(Stacks<I> stacks, List<I> slots, SlotView<I> from, Predicate<Key> allows,
                                   Predicate<I> never) {
        // Slots are matched by name here, but insert merges only similar stacks. A same-named item
        // that is not similar can therefore still take an empty slot.
        Set<String> held = new HashSet<>();
        for (I item : slots) {
            if (!stacks.isEmpty(item)) {
                held.add(stacks.name(item));
            }
        }
        for (int slot = 0; slot < from.size(); slot++) {
            I item = from.get(slot);
            if (!stacks.isEmpty(item) && held.contains(stacks.name(item)) && !never.test(item)
                    && allows.test(stacks.key(item))) {
                // The slot is cleared when everything fit. Otherwise the same stack stays in it,
                // holding the reduced amount.
                from.set(slot, insert(stacks, slots, item) == 0 ? null : item);
            }
        }
    }

    /** Merges similar stacks in `contents` in place and orders them by name, larger stacks first. */
    public static <I> void sort(Stacks<I> stacks, I[] contents) {
        List<I> merged = new ArrayList<>();
        for (I item : contents) {
            // The item itself is reduced and, if anything remains, reused rather than copied. For
            // example, with a stack maximum of 64, stacks of 40 and 40 become 64 and 16.
            if (!stacks.isEmpty(item) && addToStacks(stacks, merged, item) > 0) {
                merged.add(item);
            }
        }
        // Within one name, larger amounts come first.
        merged.sort(Comparator.comparing((I item) -> stacks.name(item))
                .thenComparing(stacks::amount, Comparator.reverseOrder()));
        // Merging never adds stacks, so `merged` fits in `contents`. The slots after it stay null.
        Arrays.fill(contents, null);
        for (int i = 0; i < merged.size(); i++) {
            contents[i] = merged.get(i);
        }
    }

    /** Tops up the stacks in `slots` that are similar to `item` and returns the amount left over. */
    private static <I> int addToStacks(Stacks<I> stacks, List<I> slots, I item) {
        for (I stack : slots) {
            if (stacks.amount(item) == 0) {
                break;
            }
            if (!stacks.isEmpty(stack) && stacks.similar(stack, item)) {
                int moved = Math.min(stacks.amount(item), stacks.maxStack(stack) - stacks.amount(stack));
                if (moved > 0) {
                    stacks.setAmount(stack, stacks.amount(stack) + moved);
                    stacks.setAmount(item, stacks.amount(item) - moved);
                }
            }
        }
        return stacks.amount(item);
    }
}
