package dev.ixnorio.backpacks.storage;

import dev.ixnorio.backpacks.storage.UnsavedFiles.Unsaved;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does all storage work on a thread of its own, in the order it is given, and makes sure nothing
 * a player put into a backpack is lost when the save fails.
 *
 * <p>When a save fails, the contents are written to a file of their own and saved again as soon as
 * the storage works again, also after a restart.</p>
 */
public final class StorageWorker {

    /** The name of the storage thread. */
    static final String THREAD_NAME = "BackPacksPlus-Storage";

    /**
     * How long shutdown() waits for queued work, lastTry included, before it gives up and returns
     * false.
     */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 30;

    /** How often unsaved backpacks are retried and the locks of the open ones refreshed. */
    private static final long LOCK_REFRESH_SECONDS = 60;

    /**
     * How long to leave the storage alone once a call to it fails. Saves in that time are kept
     * like failed ones and saved again later.
     */
    private static final long DOWN_NANOS = TimeUnit.SECONDS.toNanos(5);

    private final BackPackStorage storage;
    private final Logger logger;

    /**
     * Set by the thread factory to each thread it creates, so the on-thread checks compare against
     * the live worker. The maps and sets below are only touched from this thread, which is why
     * they have no locking.
     */
    private volatile Thread thread;
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread created = new Thread(task, THREAD_NAME);
        created.setDaemon(true);
        thread = created;
        return created;
    });

    /** Backpacks still to be let go of in the storage. */
    private final Set<UUID> unreleased = new HashSet<>();
    /** Backpacks whose save failed, waiting to be saved again. */
    private final Map<UUID, Unsaved> unsaved = new LinkedHashMap<>();
    /** Unsaved backpacks that could not be written to a file, so they are lost if the server stops now. */
    private final Set<UUID> notOnDisk = new HashSet<>();
    private final UnsavedFiles files;

    /** The time (System.nanoTime) until which the storage is not used. */
    private volatile long downUntil = System.nanoTime();
    /**
     * Written and read only on the storage thread. downUntil is volatile because isDown() reads it
     * from other threads.
     */
    private Throwable downReason;

    private volatile Runnable afterRefresh;

    /**
     * @param unsavedFolder where backpacks that could not be saved are kept until they are
     */
    public StorageWorker(BackPackStorage storage, Logger logger, Path unsavedFolder) {
        // 60 seconds becomes 60000 milliseconds between refreshes.
        this(storage, logger, unsavedFolder, TimeUnit.SECONDS.toMillis(LOCK_REFRESH_SECONDS));
    }

    StorageWorker(BackPackStorage storage, Logger logger, Path unsavedFolder, long lockRefreshMillis) {
        this.storage = storage;
        this.logger = logger;
        this.files = new UnsavedFiles(unsavedFolder, logger);
        // Tasks wait behind the recovery on the same thread, so nothing can be lost by starting
        // before any of the old files are read.
        this.io.execute(this::recover);
        // A fixed delay counts from the end of each refresh, so a slow storage never makes
        // refreshes queue up back to back.
        this.io.scheduleWithFixedDelay(this::refresh,
                lockRefreshMillis, lockRefreshMillis, TimeUnit.MILLISECONDS);
    }

    /** Sets a hook that runs on the storage thread after every refresh. */
    public void afterRefresh(Runnable action) {
        this.afterRefresh = action;
    }

    /** Runs a task on the storage thread, in the order its tasks run, not on the server's main thread. */
    public void submit(String description, Task task) {
        submit(description, task, null);
    }

    /**
     * Runs a task on the storage thread, in the order its tasks run, not on the server's main
     * thread. If it fails, the failure is logged here and onFailure is run.
     */
    public void submit(String description, Task task, Runnable onFailure) {
        this.io.execute(() -> run(Level.SEVERE, description, task, onFailure));
    }

    /**
     * Saves a backpack on the storage thread. While the storage is down, or when the save fails,
     * the contents are kept and saved again later.
     */
    public void save(UUID id, String type, BackPackStorage.Holder holderInfo, byte[] contents) {
        this.io.execute(() -> {
            // Compared by difference, as System.nanoTime values may wrap. Five seconds after a
            // failure the difference turns non-negative and the storage is tried again.
            if (System.nanoTime() - downUntil < 0) {
                // The storage is not called at all. The reason kept is the failure that started
                // the down time.
                keep(new Unsaved(id, type, holderInfo, contents), downReason);
                return;
            }
            try {
                this.storage.save(id, type, holderInfo, contents);
            } catch (StorageException | RuntimeException cause) {
                down(cause);
                keep(new Unsaved(id, type, holderInfo, contents), cause);
                return;
            } catch (Error cause) {
                down(cause);
                keep(new Unsaved(id, type, holderInfo, contents), cause);
                throw cause;
            }
            saved(id);
        });
    }

    /**
     * The storage is left alone for DOWN_NANOS from now. A later failure pushes the end out again.
     */
    private void down(Throwable cause) {
        this.downUntil = System.nanoTime() + DOWN_NANOS;
        this.downReason = cause;
    }

    public boolean isDown() {
        return System.nanoTime() - downUntil < 0;
    }

    /**
     * Saves a backpack from a task on the storage thread. A failure is kept, exactly like save()
     * keeps one, and is not thrown, so the task can carry on.
     *
     * @throws IllegalStateException if called off the storage thread
     */
    public void saveOrKeep(UUID id, String type, BackPackStorage.Holder holderInfo, byte[] contents) {
        if (Thread.currentThread() != this.thread) {
            throw new IllegalStateException("Tasks save on the storage thread");
        }
        // Unlike save(), this calls the storage even while it is down.
        try {
            this.storage.save(id, type, holderInfo, contents);
        } catch (StorageException | RuntimeException cause) {
            down(cause);
            keep(new Unsaved(id, type, holderInfo, contents), cause);
            return;
        }
        saved(id);
    }

    private void keep(Unsaved pending, Throwable cause) {
        // A save without a holder keeps the holder of an earlier unsaved version.
        Unsaved earlier = this.unsaved.get(pending.id());
        Unsaved kept = pending.holder() == null && earlier != null && earlier.holder() != null
                ? new Unsaved(pending.id(), pending.type(), earlier.holder(), pending.contents())
                : pending;

        // Replacing an earlier entry keeps its place in the LinkedHashMap. Retries therefore run
        // in order of first failure, but with the newest contents.
        this.unsaved.put(kept.id(), kept);
        try {
            this.files.write(kept);
            this.notOnDisk.remove(kept.id());

            this.logger.log(Level.SEVERE, "Could not save backpack " + kept.id()
                    + ". Its contents are kept in " + this.files.fileOf(kept.id())
                    + " and saved as soon as storage works again.", cause);
        } catch (IOException | RuntimeException writeFailure) {
            // Any older file is deleted, since after a restart it would bring back contents older
            // than the ones kept in memory.
            this.notOnDisk.add(kept.id());
            this.files.delete(kept.id());

            this.logger.log(Level.SEVERE, "Could not save backpack " + kept.id()
                    + ". Its contents are saved as soon as storage works again,"
                    + " but are lost if the server stops before that:", cause);
            this.logger.log(Level.SEVERE, "they could not be written to " + this.files.fileOf(kept.id()) + " either", writeFailure);
        }
    }

    private void saved(UUID id) {
        // A backpack with nothing pending touches no files.
        if (this.unsaved.remove(id) != null) {
            this.notOnDisk.remove(id);
            this.files.delete(id);
        }
    }

    private void recover() {
        for (Unsaved file : this.files.readAll()) {
            this.unsaved.put(file.id(), file);
            // Nothing is known about who means to use these backpacks, so assume no one does.
            this.unreleased.add(file.id());
        }
        if (this.unsaved.isEmpty()) {
            return;
        }

        this.logger.warning(this.unsaved.size()
                + " backpack(s) could not be saved before the server stopped. Saving them now.");
        // Saving comes first so that releaseUnreleased() can let go of the backpacks it gets into
        // storage in the same pass. Those still unsaved stay claimed.
        saveUnsaved();
        releaseUnreleased();

        if (!this.unsaved.isEmpty()) {
            this.logger.log(Level.WARNING, this.unsaved.size()
                    + " of them can't be saved yet, as storage can't be reached or another server has them."
                    + " They are tried again every minute.", this.downReason);
        }
    }

    private void saveUnsaved() {
        // Runs whether or not the storage is marked down, so each refresh and the last try reach
        // the storage at least once.
        for (Iterator<Unsaved> iterator = this.unsaved.values().iterator(); iterator.hasNext(); ) {
            Unsaved file = iterator.next();
            try {
                // Claimed before saving, so contents are never written over a backpack another
                // server holds.
                if (!this.storage.lock(file.id(), file.type())) {
                    // Another server is using it, so getting it into the storage can wait.
                    continue;
                }
                this.storage.save(file.id(), file.type(), file.holder(), file.contents());
            } catch (StorageException | RuntimeException cause) {
                // The storage is down, so the rest can wait too.
                down(cause);
                break;
            }
            // Removed only after a successful save. A skipped or failed entry stays for the next
            // pass.
            iterator.remove();
            this.notOnDisk.remove(file.id());
            this.files.delete(file.id());
            this.logger.info("Backpack " + file.id() + " is saved after all.");
        }
    }

    /**
     * Marks a backpack as lost in the storage, see BackPackStorage.markLost().
     */
    public void lose(UUID id) {
        this.io.execute(() -> run(Level.WARNING, "note that backpack " + id + " was lost",
                storage -> storage.markLost(id), null));
    }

    /**
     * Claims a backpack in the storage, first saving any contents of it that could not be saved
     * before.
     *
     * @return true if it can be used, false if another server has it
     * @throws IllegalStateException if called off the storage thread
     */
    public boolean lock(UUID id, String type) throws StorageException {
        if (Thread.currentThread() != this.thread) {
            throw new IllegalStateException("Backpacks are only claimed on the storage thread");
        }
        if (!this.storage.lock(id, type)) {
            return false;
        }

        // The claim comes first, so pending contents are only written once this server holds the
        // backpack.
        Unsaved file = this.unsaved.get(id);
        if (file != null) {
            // A failure has to leave the file and the claim in place, for the next try and for the
            // other server, respectively.
            this.storage.save(id, file.type(), file.holder(), file.contents());
            saved(id);
            this.logger.info("Backpack " + id + " is saved after all.");
        }
        // It is in use here now, so it is not let go of later.
        this.unreleased.remove(id);
        return true;
    }

    /** Puts down a backpack nothing is reading from, so another server can use it too. */
    public void release(UUID id) {
        Runnable down = () -> {
            if (this.unsaved.containsKey(id)) {
                // It is let go of only once its unsaved contents are in the storage.
                this.unreleased.add(id);
                return;
            }
            run(Level.WARNING, "release backpack " + id + ", trying again later",
                    storage -> storage.unlock(id), () -> this.unreleased.add(id));
        };
        // On the storage thread it runs now, so the calling task sees the effect at once instead
        // of after the tasks already queued.
        if (Thread.currentThread() == this.thread) {
            down.run();
        } else {
            this.io.execute(down);
        }
    }

    /**
     * Tries once more to save the backpacks that could not be saved, logs those that still are
     * not, and waits for the storage thread to finish.
     *
     * @return true if the storage thread finished in time, false if waiting gave up before that
     */
    public boolean shutdown() {
        try {
            this.io.execute(this::lastTry);
        } catch (RejectedExecutionException e) {
            // A second shutdown call has nothing left to do.
        }
        // Periodic refreshes stop here by default, but tasks already queued, lastTry among them,
        // still run.
        this.io.shutdown();
        try {
            // Waits at most 30 seconds. The thread is a daemon, so it does not keep the JVM alive
            // if it is still busy after that.
            return this.io.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void lastTry() {
        saveUnsaved();
        // Each backpack left is reported once, saying whether a file keeps it for the next start.
        for (UUID id : this.unsaved.keySet()) {
            this.logger.severe(this.notOnDisk.contains(id)
                    ? "Backpack " + id + " could not be saved, and what was last put into"
                            + " or taken out of it is lost."
                    : "Backpack " + id + " is not saved. Its contents are kept in " + this.files.fileOf(id)
                            + " and saved when the plugin next starts.");
        }
    }

    void refreshSoon() {
        this.io.execute(this::refresh);
    }

    private void refresh() {
        // Same order as in recover(): saving first lets the backpacks saved now be let go of in
        // this pass.
        saveUnsaved();
        releaseUnreleased();
        run(Level.WARNING, "keep hold of the open backpacks", BackPackStorage::refreshLocks, null);
        // Read once, so a concurrent afterRefresh() call cannot swap the hook between the check
        // and the run.
        Runnable hook = this.afterRefresh;
        if (hook != null) {
            try {
                hook.run();
            } catch (RuntimeException cause) {
                this.logger.log(Level.WARNING, "Could not finish the storage refresh", cause);
            }
        }
    }

    private void releaseUnreleased() {
        // An id leaves the set only once unlock succeeds.
        this.unreleased.removeIf(id -> {
            if (this.unsaved.containsKey(id)) {
                // Its unsaved contents go into the storage first.
                return false;
            }
            try {
                this.storage.unlock(id);
                return true;
            } catch (StorageException | RuntimeException cause) {
                // Tried again on the next refresh.
                return false;
            }
        });
    }

    private void run(Level level, String description, Task task, Runnable onFailure) {
        Throwable cause;
        try {
            task.run(this.storage);
            return;
        } catch (StorageException logged) {
            this.logger.log(level, "Could not " + description, logged);
            // Only a StorageException marks the storage down. IOException and runtime failures are
            // logged but leave save() using the storage.
            down(logged);
            cause = logged;
        } catch (IOException | RuntimeException | Error logged) {
            this.logger.log(level, "Could not " + description, logged);
            cause = logged;
        }
        if (onFailure != null) {
            try {
                onFailure.run();
            } catch (RuntimeException additional) {
                this.logger.log(Level.SEVERE, "Could not clean up after failing to " + description, additional);
            }
        }
        // An Error is rethrown only after onFailure has run, so its cleanup is not skipped.
        if (cause instanceof Error error) {
            throw error;
        }
    }

    /** A unit of storage work, so that how to do it is given in one place. */
    @FunctionalInterface
    public interface Task {
        /**
         * A StorageException is taken to mean the storage is down, while an IOException is only
         * logged.
         */
        void run(BackPackStorage storage) throws StorageException, IOException;
    }
}
