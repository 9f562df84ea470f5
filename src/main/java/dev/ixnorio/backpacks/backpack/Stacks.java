package dev.ixnorio.backpacks.backpack;

import dev.ixnorio.backpacks.util.Key;

/**
 * The operations on item stacks that {@link Contents} needs, so it is not tied to one kind of stack.
 *
 * @param <I> the item stack type
 */
public interface Stacks<I> {

    /** Whether the stack is empty. */
    boolean isEmpty(I item);

    /** Whether the two items are the same kind of item, ignoring amount. */
    boolean similar(I item, I other);

    /** The most of this kind of item a single stack may hold. */
    int maxStack(I item);

    /** How many items are in the stack. */
    int amount(I item);

    /** Sets the size of a stack; may be given zero. */
    void setAmount(I item, int amount);

    /** An independent copy of the stack. */
    I copy(I item);

    /** A fresh array of `size` slots. */
    I[] array(int size);

    /** The item the stack is of. */
    Key key(I item);

    /** The item name of the stack. */
    String name(I item);
}
