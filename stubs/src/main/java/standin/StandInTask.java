// Stand-in server: a task scheduled on the main thread or the async pool.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class StandInTask implements BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable runnable;
    final boolean async;
    /** Ticks between runs; 0 runs once. */
    final long period;
    /** Tick at which it runs next. */
    long nextRun;
    private volatile boolean cancelled;

    StandInTask(int id, Plugin plugin, Runnable runnable, boolean async, long period, long nextRun) {
        this.id = id;
        this.plugin = plugin;
        this.runnable = runnable;
        this.async = async;
        this.period = period;
        this.nextRun = nextRun;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
