// Stand-in for the server's scheduler: tasks taken from any thread run on the primary thread at
// the tick they are due, counted in ticks; asynchronous tasks run on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final Logger logger;
    private final PriorityQueue<BukkitTask> due =
            new PriorityQueue<>(Comparator.<BukkitTask>comparingLong(t -> t.nextTick).thenComparingLong(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private long lastId;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Runs at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    /** Runs after delay ticks; a delay below one tick means the next tick. */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, 0, 0, 0);
        async.execute(() -> {
            if (!scheduled.isCancelled()) run(scheduled);
        });
        return scheduled;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, ++lastId, currentTick + Math.max(1, delay), period);
        due.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        due.removeIf(t -> t.plugin == plugin);
    }

    /** One server tick, on the primary thread: runs every task that is due, in the order given. */
    public void tick() {
        List<BukkitTask> now = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!due.isEmpty() && due.peek().nextTick <= currentTick) now.add(due.poll());
        }
        for (BukkitTask task : now) {
            if (task.isCancelled()) continue;
            run(task);
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (this) {
                    task.nextTick = currentTick + task.period;
                    due.add(task);
                }
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", t);
        }
    }

    public void shutdown() {
        async.shutdownNow();
    }
}
