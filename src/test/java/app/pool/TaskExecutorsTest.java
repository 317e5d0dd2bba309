/*
 * Submits three tasks to an executor of each TaskExecutors type, waits up to five seconds for all
 * of them to count down a shared latch, then shuts the executor down.
 */
package app.pool;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorsTest {

    private static void runsTasks(TaskExecutor executor) throws Exception {
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            executor.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
        }
        // await returns false on timeout, which fails the test if any task never ran.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        executor.shutdown();
    }

    @Test
    public void bothExecutorTypesRunTheirTasks() throws Exception {
        runsTasks(TaskExecutors.createWithType("pool", 1, 4, 1000, TaskExecutors.TYPE_POOL));
        runsTasks(TaskExecutors.createWithType("fixed", 1, 4, 1000, TaskExecutors.TYPE_FIXED));
    }
}
