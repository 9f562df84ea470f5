package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.lang.MessageKey;
import dev.ixnorio.backpacks.storage.BackPackStorage;
import dev.ixnorio.backpacks.storage.ContentsCodec;
import dev.ixnorio.backpacks.storage.StorageException;
import dev.ixnorio.backpacks.storage.StorageWorker;

import java.io.IOException;
import java.util.UUID;

/**
 * Loading a backpack's contents before it is opened, or refusing to.
 */
public final class Loads {

    /**
     * Whether a backpack may be opened, and what it holds if so.
     */
    public sealed interface Opening permits Loaded, Refused {}

    /**
     * @param data the backpack's contents as they were loaded, null when nothing is stored
     */
    public record Loaded(byte[] data) implements Opening {}

    /**
     * The replacements fill the message's placeholders, such as the limit.
     */
    public record Refused(MessageKey reason, String... replacements) implements Opening {}

    private Loads() {}

    /**
     * Lock backpack {@code id}, check the holder's limit and load its contents, migrating the
     * legacy contents when nothing is stored yet.
     *
     * @param legacy the backpack's contents in the old format, or null
     */
    public static Opening load(StorageWorker worker, BackPackStorage storage, UUID id, String type,
                               BackPackStorage.Holder holder, int limit, String legacy)
            throws StorageException, IOException {
        // The lock is taken first. A backpack already locked is refused before anything is read.
        if (!worker.lock(id, type)) {
            return new Refused(MessageKey.ALREADY_OPEN);
        }
        // Integer.MAX_VALUE means no limit, so hold isn't called.
        if (limit != Integer.MAX_VALUE && !storage.hold(id, holder, limit)) {
            return new Refused(MessageKey.LIMIT_REACHED, Integer.toString(limit));
        }

        byte[] data = storage.load(id);
        // Legacy contents are migrated only when nothing is stored yet. They are saved at once so
        // later loads read the stored data.
        if (data == null && legacy != null) {
            data = ContentsCodec.fromLegacy(legacy);
            storage.save(id, type, holder, data);
        }
        return new Loaded(data);
    }
}
