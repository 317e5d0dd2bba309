package app.pool;

/**
 * A snapshot of an executor's sizes, as TaskExecutor.getStats reports them.
 */
public class ExecutorStats {
    public int maxPoolSize = -1;
    public int corePoolSize = -1;
    public int queueCapacity = -1;
    public int queueSize = 0;
    public int idleCount = 0;
    public int activeCount = 0;

    @Override
    public String toString() {
        return "core=" + corePoolSize + " max=" + maxPoolSize + " queue=" + queueSize + "/" + queueCapacity
                + " active=" + activeCount + " idle=" + idleCount;
    }
}
