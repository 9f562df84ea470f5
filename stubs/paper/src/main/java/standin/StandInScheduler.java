// Stand-in of the Paper server: the scheduler, main-thread tasks run by ticking, async tasks on a pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> queue = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final StandInServer server;
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            if (owner == null) throw new IllegalArgumentException("Plugin cannot be null");
            if (body == null) throw new IllegalArgumentException("Task cannot be null");
            if (!owner.isEnabled()) throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period <= 0 ? 0 : period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable ex) {
                server.getLogger().log(java.util.logging.Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, ex);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        Task task = new Task(plugin, body, sync, delay, period);
        if (!sync && delay <= 0) {
            pool.execute(task::run);
            return task;
        }
        synchronized (queue) {
            // A task scheduled now runs on the next tick at the earliest, as on a running server.
            task.due = currentTick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    /** Runs the main-thread tasks due at the next tick; tasks they schedule wait for a later tick. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            currentTick++;
            for (Task task : queue) {
                if (task.due <= currentTick) due.add(task);
            }
            queue.removeAll(due);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else pool.execute(task::run);
            if (task.period > 0 && !task.cancelled) {
                synchronized (queue) {
                    task.due = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }

    void shutdown() {
        synchronized (queue) {
            queue.forEach(t -> t.cancelled = true);
            queue.clear();
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException ex) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 is raised to 1 here, so a negative period repeats every tick, while a
        // real server treats a negative period as no repetition and raises only a period of 0 to
        // 1.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Asynchronous timers get the same raising of a period below 1.
        return schedule(plugin, task, false, Math.max(1, delay), Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.id != taskId) return false;
                t.cancelled = true;
                return true;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (!t.owner.equals(plugin)) return false;
                t.cancelled = true;
                return true;
            });
        }
    }
}
