package dev.ixnorio.backpacks.storage;

import java.util.List;
import java.util.UUID;

/**
 * Everything the plugin keeps on the backpacks outside the server itself.
 */
public interface BackPackStorage extends AutoCloseable {

    /** The name the database goes by. */
    String name();

    /** Connects and makes sure the storage is ready to work with. */
    void init() throws StorageException;

    /** The encoded contents of the backpack, or null when it holds none. */
    byte[] load(UUID id) throws StorageException;

    /** Saves the encoded contents, refreshing the holder's claim on top when one is given. */
    void save(UUID id, String type, Holder holder, byte[] contents) throws StorageException;

    /** Claims the server's lock over the backpack; false when another server holds it. */
    boolean lock(UUID id, String type) throws StorageException;

    /** Releases the server's lock over the backpack. */
    void unlock(UUID id) throws StorageException;

    /** Renews every lock held by this server, extending their expiration. */
    void refreshLocks() throws StorageException;

    /**
     * Makes the holder claim the backpack, as long as its backpack count stays
     * below the limit. Returns whether the claim worked.
     */
    boolean hold(UUID id, Holder holder, int limit) throws StorageException;

    /** Notes the first moment the backpack was reported lost. */
    void markLost(UUID id) throws StorageException;

    /** Every backpack whose latest known owner has the given name. */
    List<Stored> listByHolder(String holderName) throws StorageException;

    /** How many backpacks were last saved before the given instant and nobody keeps open. */
    int countSavedBefore(long timestamp) throws StorageException;

    /** Deletes the backpacks last saved before the given instant nobody keeps open, returning how many. */
    int deleteSavedBefore(long timestamp) throws StorageException;

    /**
     * Redeclared without a throws clause, so callers, try-with-resources included, never have to
     * handle the checked Exception that AutoCloseable.close declares. Implementations are expected
     * to release what they hold here.
     */
    @Override
    void close();

    /** Who a backpack belongs to, with the name they had at the time. */
    record Holder(UUID id, String name) {}

    /** Everything known on a backpack without its contents. */
    record Stored(UUID id, String type, long updated, long created, long lost) {}
}
