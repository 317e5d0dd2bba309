/*
 * Runs tasks on a thread pool that hands each task straight to a thread instead of queueing it.
 * The constructor builds the pool, execute forwards to it, getStats combines the configured sizes
 * with live counts, and shutdown stops new work.
 */
package app.pool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolTaskExecutor implements TaskExecutor {

    private ThreadPoolExecutor pool = null;
    private String name = "unknown";

    private int maxPoolSize = -1;
    private int corePoolSize = -1;
    private int queueCapacity = -1;

    public ThreadPoolTaskExecutor(String name, int corePoolSize, int maxPoolSize, long keepAliveTime) {

        this.name = name;
        this.maxPoolSize = maxPoolSize;
        this.corePoolSize = corePoolSize;

        pool = new ThreadPoolExecutor(corePoolSize, // core size
                maxPoolSize, // max size
                keepAliveTime, // idle timeout
                TimeUnit.MILLISECONDS, // time unit for idle timeout
                new SynchronousQueue<Runnable>(), // direct hand-off queue
                new ThreadPoolExecutor.CallerRunsPolicy()); // execution handler
    }

    @Override
    public void execute(Runnable runnable) {
        // When all maxPoolSize threads are busy, CallerRunsPolicy runs the task on the calling
        // thread. After shutdown, a rejected task is discarded instead.
        pool.execute(runnable);
    }

    @Override
    public ExecutorStats getStats() {

        ExecutorStats stats = new ExecutorStats();

        stats.maxPoolSize = this.maxPoolSize;
        stats.corePoolSize = this.corePoolSize;
        stats.queueCapacity = this.queueCapacity;

        // A SynchronousQueue holds no elements, so this is always 0.
        stats.queueSize = pool.getQueue().size();
        // Counts live threads not running a task; for example, 5 threads with 3 active gives 2.
        // Each count is read in a separate call, so the values may not match one another exactly.
        stats.idleCount = pool.getPoolSize() - pool.getActiveCount();
        stats.activeCount = pool.getActiveCount();

        return stats;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void shutdown() {
        if (pool != null) {
            pool.shutdown();
        }
    }
}
