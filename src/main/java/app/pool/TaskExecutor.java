/*
 * Contract for running tasks, stopping, and reporting pool statistics.
 */
package app.pool;

public interface TaskExecutor {

  void execute(Runnable runnable);

  void shutdown();

  ExecutorStats getStats();

}
