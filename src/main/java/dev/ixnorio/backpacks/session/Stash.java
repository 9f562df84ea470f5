/*
 * Adds an item straight into a stored backpack, with no open view, while holding the worker's lock
 * on the backpack id. It checks the holder's limit when a limit applies, then loads and pads the
 * contents. It inserts a copy of the item into the usable slots and saves only if anything went
 * in. The Result gives the contents, how many were stored and why any rest was not.
 */
package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.backpack.BackPackType;
import dev.ixnorio.backpacks.backpack.Contents;
import dev.ixnorio.backpacks.backpack.Stacks;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.storage.StorageException;
import dev.ixnorio.backpacks.storage.StorageWorker;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class Stash {

    public enum Shortfall {
        NONE, NO_ROOM, LIMIT, OTHER
    }

    public record Result<I>(I[] contents, int stored, Shortfall shortfall) {}

    private Stash() {}

    public static <I> Result<I> add(StorageWorker worker, BackPackStorage storage,
                                    ContentsCodec<I> codec, Stacks<I> stacks,
                                    UUID id, BackPackType type, BackPackStorage.Holder holder,
                                    int limit, I whole, int amount)
            throws StorageException, IOException {
        I[] contents = null;
        int stored = 0;
        Shortfall shortfall = Shortfall.OTHER;
        // If the lock is not taken, nothing is loaded, and the result has null contents, zero
        // stored and OTHER.
        if (worker.lock(id, type.key())) {
            try {
                // Integer.MAX_VALUE means no limit, so storage.hold is asked only when a real
                // limit applies.
                if (limit != Integer.MAX_VALUE && !storage.hold(id, holder, limit)) {
                    shortfall = Shortfall.LIMIT;
                } else {
                    contents = load(storage, codec, stacks, id, type);
                    int left = Contents.insert(stacks,
                            Arrays.asList(contents).subList(0, type.size()),
                            stacks.copy(whole));
                    // Saves only when something was inserted. For example, amount 64 with 20 left
                    // over stores 44 and reports NO_ROOM.
                    if (left < amount) {
                        worker.saveOrKeep(id, type.key(), holder, codec.encode(contents));
                        stored = amount - left;
                    }
                    shortfall = left > 0 ? Shortfall.NO_ROOM : Shortfall.NONE;
                }
            } finally {
                worker.release(id);
            }
        }
        return new Result<>(contents, stored, shortfall);
    }

    public static <I> I[] load(BackPackStorage storage, ContentsCodec<I> codec, Stacks<I> stacks,
                               UUID id, BackPackType type)
            throws StorageException, IOException {
        byte[] data = storage.load(id);
        I[] loaded = data == null ? stacks.array(0) : codec.decode(data);
        // Shorter arrays are padded with nulls up to the type size so that every usable slot
        // exists; longer ones are returned unchanged.
        return loaded.length >= type.size() ? loaded : Arrays.copyOf(loaded, type.size());
    }
}
