// Stand-in for the server API's BukkitTask: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {

    final Plugin plugin;
    final Runnable task;
    final long id;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long id, long nextTick, long period) {
        this.plugin = plugin;
        this.task = task;
        this.id = id;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
