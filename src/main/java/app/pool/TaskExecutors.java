/*
 * Builds TaskExecutor instances, choosing the implementation from a type code. Each convenience
 * overload routes through createWithType with the static defaultType.
 */
package app.pool;

public class TaskExecutors {

    public final static int TYPE_POOL = 1;
    public final static int TYPE_FIXED = 0;

    /**
     * Read on each create call, so assigning it changes only executors built afterwards.
     */
    public static int defaultType = TYPE_POOL;

    public static TaskExecutor createWithType(String name, int coreSize, int maxSize, long timeout, int type) {

        switch (type) {
            case TYPE_FIXED:
                return ThreadPoolTaskExecutorFactory.create(name, coreSize, maxSize, timeout);
            case TYPE_POOL:
                return new ThreadPoolTaskExecutor(name, coreSize, maxSize, timeout);
            // Any unrecognised code is built the same way as TYPE_POOL.
            default:
                return new ThreadPoolTaskExecutor(name, coreSize, maxSize, timeout);
        }
    }

    public static TaskExecutor create(String name, int coreSize, int maxSize, long timeout) {
        return createWithType(name, coreSize, maxSize, timeout, TaskExecutors.defaultType);
    }

    public static TaskExecutor create(String name) {
        // Defaults are one core thread, up to 500 threads, and a timeout of 60 * 1000 = 60000.
        // ThreadPoolTaskExecutor reads that timeout as milliseconds, which is one minute.
        return createWithType(name, 1, 500, 60 * 1000, TaskExecutors.defaultType);
    }

    public static TaskExecutor create() {
        return createWithType("", 1, 500, 60 * 1000, TaskExecutors.defaultType);
    }


}
