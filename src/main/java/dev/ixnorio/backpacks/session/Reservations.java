/*
 * Keeps two concurrent records: which backpack ids are reserved, and which backpack each player is
 * still waiting to load. A reservation is taken with reserve and dropped with release, which also
 * frees the worker's hold on the id.
 */
package dev.ixnorio.backpacks.session;

import dev.ixnorio.backpacks.storage.StorageWorker;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Reservations {

    private final StorageWorker worker;

    /**
     * Player id mapped to the backpack id of that player's pending load. There is at most one
     * pending load per player.
     */
    private final Map<UUID, UUID> loading = new ConcurrentHashMap<>();

    private final Set<UUID> inUse = ConcurrentHashMap.newKeySet();

    public Reservations(StorageWorker worker) {
        this.worker = worker;
    }

    public boolean reserve(UUID id) {
        return inUse.add(id);
    }

    public void unreserve(UUID id) {
        inUse.remove(id);
    }

    public boolean isInUse(UUID id) {
        return inUse.contains(id);
    }

    public void release(UUID id) {
        worker.release(id);
        inUse.remove(id);
    }

    public void startLoading(UUID playerId, UUID id) {
        loading.put(playerId, id);
    }

    public UUID loadingFor(UUID playerId) {
        return loading.get(playerId);
    }

    public boolean isLoading(UUID playerId) {
        return loading.containsKey(playerId);
    }

    public boolean endLoading(UUID playerId, UUID id) {
        return loading.remove(playerId, id);
    }

    /**
     * Removes the entry only while it still maps to this id, so a newer load by the same player is
     * untouched. Only in that case is the backpack released, so the release never happens twice.
     */
    public boolean cancelLoading(UUID playerId, UUID id) {
        if (loading.remove(playerId, id)) {
            release(id);
            return true;
        }
        return false;
    }

    public void clear() {
        loading.clear();
        inUse.clear();
    }
}
