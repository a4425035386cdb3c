// Stand-in server: the scheduler and the main thread, which ticks every 50 ms running due tasks, and in between runs
// the jobs handed to it (console lines, start and stop); async tasks run on a pool.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs a daemon main thread that ticks every 50 ms, running due tasks ordered by run tick and then
 * id, and between ticks the jobs handed over by callOnMain; async tasks run on a cached daemon
 * pool, and await lets a caller wait out a number of ticks.
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Object lock = new Object();
    private final Deque<Runnable> jobs = new ArrayDeque<>();
    private final PriorityQueue<StandInTask> pending = new PriorityQueue<>(
            Comparator.<StandInTask>comparingLong(task -> task.nextRun).thenComparingInt(task -> task.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task thread " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread mainThread;
    private volatile boolean running;
    private long tick;

    void start() {
        running = true;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        thread.start();
    }

    boolean isRunning() {
        return running;
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the job on the main thread and waits for it; directly when already there. */
    <T> T callOnMain(Callable<T> job) {
        if (isPrimaryThread()) {
            try {
                return job.call();
            } catch (RuntimeException | Error error) {
                throw error;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        FutureTask<T> future = new FutureTask<>(job);
        synchronized (lock) {
            if (!running) throw new IllegalStateException("The stand-in server is not running");
            jobs.add(future);
            lock.notifyAll();
        }
        try {
            return future.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        } catch (ExecutionException error) {
            if (error.getCause() instanceof RuntimeException runtime) throw runtime;
            if (error.getCause() instanceof Error fatal) throw fatal;
            throw new IllegalStateException(error.getCause());
        }
    }

    /** Sleeps ticks * 50 ms on the caller, then waits until the main thread has run that many ticks. */
    void await(long ticks) throws InterruptedException {
        long target;
        synchronized (lock) {
            target = tick + ticks;
        }
        Thread.sleep(ticks * 50L);
        synchronized (lock) {
            while (running && tick < target) lock.wait(50L);
        }
    }

    /** Stops the main thread after the jobs already handed to it, then the async pool. */
    void shutdown() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        Thread thread = mainThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(10));
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException error) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            Runnable job;
            synchronized (lock) {
                while (running && jobs.isEmpty() && System.nanoTime() < nextTick) {
                    long waitNanos = nextTick - System.nanoTime();
                    try {
                        lock.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(waitNanos)));
                    } catch (InterruptedException error) {
                        running = false;
                    }
                }
                // A due tick goes before the waiting jobs, so a stream of jobs cannot hold the ticks back.
                job = running && System.nanoTime() >= nextTick ? null : jobs.poll();
                if (job == null && !running) return;
            }
            if (job != null) {
                job.run();
                continue;
            }
            runTick();
            nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime());
        }
    }

    private void runTick() {
        List<StandInTask> due = new ArrayList<>();
        synchronized (lock) {
            tick++;
            while (!pending.isEmpty() && pending.peek().nextRun <= tick) due.add(pending.poll());
            lock.notifyAll();
        }
        for (StandInTask task : due) {
            if (task.isCancelled()) continue;
            if (task.async) pool.execute(() -> execute(task));
            else execute(task);
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (lock) {
                    task.nextRun = tick + task.period;
                    pending.add(task);
                }
            }
        }
    }

    private void execute(StandInTask task) {
        try {
            task.runnable.run();
        } catch (Throwable error) {
            task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                    + task.plugin.getDescription().getFullName() + " generated an exception", error);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        synchronized (lock) {
            // A delay below one tick runs on the next tick.
            StandInTask task = new StandInTask(ids.incrementAndGet(), plugin, runnable, async,
                    Math.max(0L, period), tick + Math.max(1L, delay));
            pending.add(task);
            return task;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    /**
     * Hands the task to the pool at once, not on the next tick as Bukkit does, and skips Bukkit's
     * null check on the task, so a null task only shows up as a logged task exception when the
     * pool runs it.
     */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        StandInTask scheduled = new StandInTask(ids.incrementAndGet(), plugin, task, true, 0L, 0L);
        pool.execute(() -> {
            if (!scheduled.isCancelled()) execute(scheduled);
        });
        return scheduled;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0L);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    /**
     * Removes and cancels only tasks still waiting in the queue, unlike Bukkit, which cancels all
     * of the plug-in's tasks; tasks from runTaskAsynchronously never enter the queue and keep
     * running.
     */
    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            pending.removeIf(task -> {
                if (task.plugin != plugin) return false;
                task.cancel();
                return true;
            });
        }
    }
}
