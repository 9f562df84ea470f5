/*
 * Encodes backpack contents, falling back to a per-item check when the whole array fails to
 * encode. The fallback reports the error, encodes each non-null item alone, and drops and clears
 * every item that fails by itself. It then encodes the rest again. The caller's array is changed
 * in place, so afterwards it matches the returned bytes.
 */
package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.backpack.Stacks;
import dev.ixnorio.backpacks.storage.ContentsCodec;

import java.util.function.Consumer;

public final class Saves {

    private Saves() {}

    public static <I> byte[] encodeForGood(
            ContentsCodec<I> codec,
            Stacks<I> stacks,
            I[] contents,
            Consumer<RuntimeException> onBad,
            Consumer<I> drop) {
        try {
            return codec.encode(contents);
        } catch (RuntimeException e) {
            onBad.accept(e);
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null) {
                    continue;
                }
                try {
                    I[] alone = stacks.array(1);
                    alone[0] = contents[i];
                    codec.encode(alone);
                } catch (RuntimeException failure) {
                    drop.accept(contents[i]);
                    contents[i] = null;
                }
            }
            return codec.encode(contents);
        }
    }
}
