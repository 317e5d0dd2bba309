package app.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the TYPE_FIXED executors: a fixed number of threads (maxSize) taking tasks from an
 * unbounded queue; idle threads end after the timeout.
 */
public class ThreadPoolTaskExecutorFactory {

    public static TaskExecutor create(final String name, final int coreSize, final int maxSize, long timeout) {
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, timeout, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return new TaskExecutor() {
            public void execute(Runnable runnable) {
                pool.execute(runnable);
            }

            public void shutdown() {
                pool.shutdown();
            }

            public ExecutorStats getStats() {
                ExecutorStats stats = new ExecutorStats();
                stats.corePoolSize = coreSize;
                stats.maxPoolSize = maxSize;
                stats.queueSize = pool.getQueue().size();
                stats.activeCount = pool.getActiveCount();
                stats.idleCount = pool.getPoolSize() - stats.activeCount;
                return stats;
            }
        };
    }
}
