package dev.ixnorio.backpacks.menu;

import dev.ixnorio.backpacks.backpack.BackPackItems;
import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.lang.Messages;

import java.util.function.IntConsumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The navigation row of a paged menu - arrows at the ends of the row where there is a page to go
 * to, and the page readout in the middle - over the {@link BackPackItems#filler()} pane.
 */
public final class Paging {

    public static final int ROW = 9;

    public static final int PREVIOUS = 0;
    /**
     * With nine slots, NEXT is slot 8 at the right end and INFO is slot 4 in the middle.
     */
    public static final int NEXT = ROW - 1;
    private static final int INFO = ROW / 2;

    private final BackPackItems items;
    private final Messages messages;

    public Paging(BackPackItems items, Messages messages) {
        this.items = items;
        this.messages = messages;
    }

    /** Covers the row starting at slot row with the filler pane. */
    public void fill(Inventory inventory, int row) {
        ItemStack filler = items.filler();
        // row is the first slot of a row, so it should be a multiple of ROW, and row + 8 must fit
        // in the inventory.
        for (int slot = row; slot < row + ROW; slot++) inventory.setItem(slot, filler);
    }

    /**
     * Draws the navigation - only the arrows this page can go to, and the page readout - in the row
     * starting at slot row, in reader's language. The arrows carry no clicks here, and the row is not
     * covered first.
     */
    public void draw(Inventory inventory, int row, Player reader, int page, int pages) {
        // page is zero-based. The first page has no previous arrow and the last no next arrow, so
        // a single page shows neither.
        if (page > 0) inventory.setItem(row + PREVIOUS, items.button(Button.PREVIOUS, messages.get(reader, MessageKey.PAGE_PREVIOUS)));
        if (page < pages - 1) inventory.setItem(row + NEXT, items.button(Button.NEXT, messages.get(reader, MessageKey.PAGE_NEXT)));
        // The readout is one-based: page 0 of 3 reads 1 and 3.
        inventory.setItem(row + INFO, items.button(Button.PAGE, messages.get(reader, MessageKey.PAGE_INFO, Integer.toString(page + 1), Integer.toString(pages))));
    }

    /**
     * Covers the row, draws the navigation on it and binds the previous and next arrows to goTo.
     */
    public void draw(Menu menu, int row, Player reader, int page, int pages, IntConsumer goTo) {
        // Filling first leaves the pane wherever no arrow is drawn; the draw then overwrites the
        // arrow and readout slots.
        fill(menu.getInventory(), row);
        draw(menu.getInventory(), row, reader, page, pages);
        // Clicks are bound under the same tests as the arrows, so a filler slot never turns a
        // page.
        if (page > 0) menu.onClick(row + PREVIOUS, shift -> goTo.accept(page - 1));
        if (page < pages - 1) menu.onClick(row + NEXT, shift -> goTo.accept(page + 1));
    }
}
