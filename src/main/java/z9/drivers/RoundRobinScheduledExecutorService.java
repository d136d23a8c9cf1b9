/*
 * Spreads tasks over a fixed array of one-thread ScheduledThreadPoolExecutors. executorFor picks
 * the executor from the key, and logging wraps every task so that failures reach the log. The
 * thread factory records each executor's thread so that getAllThreads, join and
 * DriverBase.healthCheck can inspect them. shutdownNow stops all the executors, and join then
 * waits for their threads.
 */
package z9.drivers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A fixed set of single-thread scheduled executors. A task with a key runs on the executor chosen
 * by the key's hash, so tasks with equal keys run one at a time in the order submitted. A task
 * with a null key goes to the next executor in turn.
 */
public class RoundRobinScheduledExecutorService {

    private static final Logger logger = LogManager.getLogger(RoundRobinScheduledExecutorService.class);

    /**
     * Index i holds the executor whose thread is named name + "-" + i.
     */
    private final ScheduledThreadPoolExecutor[] executors;
    /** The current thread of each executor; guarded by itself. */
    private final Thread[] threads;
    /**
     * This is the round-robin counter for null keys. On overflow it wraps to negative values,
     * which floorMod still maps to a valid index.
     */
    private final AtomicInteger next = new AtomicInteger();

    /** numThreads executors, each with one thread named name + "-" + index in threadGroup. */
    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads) {
        this.executors = new ScheduledThreadPoolExecutor[numThreads];
        this.threads = new Thread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            final int index = i;
            // The factory runs whenever the executor makes a thread, including a replacement, so
            // each slot ends up holding that executor's latest thread.
            executors[i] = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(threadGroup, r, name + "-" + index);
                // These are non-daemon threads, so they keep the JVM alive until shutdownNow ends
                // them.
                t.setDaemon(false);
                // The factory may run while another thread is reading the array in getAllThreads,
                // so both lock it.
                synchronized (threads) {
                    threads[index] = t;
                }
                return t;
            });
            // Prestarting creates every thread at once, so health checks see all of them before
            // the first task arrives.
            executors[i].prestartAllCoreThreads();
        }
    }

    public Future<?> submit(Object key, Runnable task) {
        // The prefix is empty, so a failure's log line starts with "Task".
        return submit(key, "", task);
    }

    /** Like submit(key, task); logPrefix starts the line logged if the task throws. */
    public Future<?> submit(Object key, String logPrefix, Runnable task) {
        return executorFor(key).submit(logging(logPrefix, task));
    }

    public ScheduledFuture<?> schedule(Object key, Runnable task, long delay, TimeUnit unit) {
        // Scheduled tasks log their failures with no prefix.
        return executorFor(key).schedule(logging("", task), delay, unit);
    }

    /** Stops every executor: queued and scheduled tasks are dropped, running ones interrupted. */
    public void shutdownNow() {
        for (ScheduledThreadPoolExecutor executor : executors) {
            executor.shutdownNow();
        }
    }

    /**
     * Waits for every thread to end, at most millis in all; 0 waits without limit, as
     * Thread.join does.
     */
    public void join(int millis) throws InterruptedException {
        // All threads share one deadline. With millis 1000, if the first join takes 700 ms, the
        // next gets at most 300 ms, and once the time runs out the remaining threads are not
        // waited on.
        long deadline = System.currentTimeMillis() + millis;
        for (Thread thread : getAllThreads()) {
            if (millis == 0) {
                thread.join();
            } else {
                long remaining = deadline - System.currentTimeMillis();
                // The method returns silently on timeout, so a caller cannot tell from it whether
                // all threads have ended.
                if (remaining <= 0) {
                    return;
                }
                thread.join(remaining);
            }
        }
    }

    /** The executors' threads, one per executor that has started one. */
    public List<Thread> getAllThreads() {
        // The threads are copied under the lock, so the caller's list does not change when a
        // thread is later replaced.
        List<Thread> result = new ArrayList<>(threads.length);
        synchronized (threads) {
            for (Thread thread : threads) {
                if (thread != null) {
                    result.add(thread);
                }
            }
        }
        return result;
    }

    private ScheduledThreadPoolExecutor executorFor(Object key) {
        // Equal keys always reach the same executor, so their tasks run in order on one thread.
        // floorMod keeps the index in range for negative hashes: hash -7 with 4 executors gives 1,
        // where % would give -3.
        int hash = key == null ? next.getAndIncrement() : key.hashCode();
        return executors[Math.floorMod(hash, executors.length)];
    }

    /** The task, with anything it throws logged rather than left unseen in its Future. */
    private static Runnable logging(String logPrefix, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                logger.error(logPrefix + "Task " + task + " failed: " + e, e);
                throw e;
            }
        };
    }
}
