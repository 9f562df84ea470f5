package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.SlotView;

/**
 * Splits a backpack's contents into pages of up to five rows.
 */
public final class Pages {

    /**
     * The width of a screen row.
     */
    public static final int ROW = 9;

    /**
     * The buttons that turn to the previous and next page.
     *
     * @see #turn
     */
    public static final int PREVIOUS = 0;

    /**
     * Both buttons sit in the extra row below the page.
     */
    public static final int NEXT = 8;

    private Pages() {}

    /**
     * How many slots a backpack's contents are kept at: its size, or while it is being viewed at
     * least what is stored.
     */
    public static int kept(BackPackType type, int stored, boolean viewing) {
        // While viewed, slots past a shrunken size are kept. For example, size 27 with 36 stored
        // keeps 36.
        return viewing ? Math.max(stored, type.size()) : type.size();
    }

    /**
     * A screen's slots: up to five rows of a page, plus one row.
     *
     * @see #show
     */
    public static int shown(BackPackType type) {
        // Size 27 gives 27 + 9 = 36 slots, and size 90 gives 45 + 9 = 54.
        return Math.min(type.size(), ROW * 5) + ROW;
    }

    /**
     * Fill the screen with {@code page} of the contents, using {@code filler} past the backpack's
     * size.
     */
    public static <I> void show(BackPackType type, I[] contents, int page,
                                SlotView<I> screen, I filler) {
        // Each page covers 45 slots, so page 2 starts at index 90.
        int offset = page * (ROW * 5);
        for (int slot = 0; slot < screen.size(); slot++) {
            int index = offset + slot;
            // Every screen slot whose index is at or past the size shows the filler.
            screen.set(slot, index < type.size() ? contents[index] : filler);
        }
    }

    /**
     * Copy the screen back into {@code page} of the contents, up to the backpack's size.
     */
    public static <I> I[] collect(BackPackType type, I[] contents, int page,
                                  SlotView<I> screen) {
        int offset = page * (ROW * 5);
        // Copying stops at the size, so filler never reaches the contents.
        for (int slot = 0; slot < screen.size() && offset + slot < type.size(); slot++) {
            contents[offset + slot] = screen.get(slot);
        }
        return contents;
    }

    /**
     * The page a button leads to, or {@code page} when it is no page button or would go out of
     * range.
     *
     * @see #NEXT
     */
    public static int turn(BackPackType type, int page, int button) {
        int target = button == PREVIOUS ? page - 1 : button == NEXT ? page + 1 : page;
        // Out of range, the page stays the same. For example, PREVIOUS on page 0 stays on page 0.
        return target >= 0 && target < type.pages() ? target : page;
    }
}
