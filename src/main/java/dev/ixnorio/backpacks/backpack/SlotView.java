package dev.ixnorio.backpacks.backpack;

/** An index-addressed view over a set of slots. */
public interface SlotView<I> {

    /** The number of slots in the view. */
    int size();

    /** The item in slot {@code slot}, possibly empty. */
    I get(int slot);

    /** Sets the item in slot {@code slot}. */
    void set(int slot, I item);
}
