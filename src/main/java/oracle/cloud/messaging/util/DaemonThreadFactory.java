package oracle.cloud.messaging.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@code ThreadFactory} that creates daemon threads, so that pools built on it never keep the
 * JVM alive. Threads are named "oracle-cloud-messaging-N", where N counts the threads created by
 * this factory, starting at 1.
 */
public class DaemonThreadFactory implements ThreadFactory {

    /**
     * The number of threads created so far.
     */
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Creates a factory.
     */
    public DaemonThreadFactory() {
    }

    /**
     * Creates a daemon thread that runs {@code r}.
     *
     * @param r The task the thread runs.
     *
     * @return The new, unstarted thread.
     */
    public Thread newThread(Runnable r) {
        // incrementAndGet makes the first thread number 1, and the atomic counter keeps names
        // distinct when threads are created concurrently.
        Thread t = new Thread(r, "oracle-cloud-messaging-" + count.incrementAndGet());
        // Must happen before the thread starts; setDaemon on a started thread throws
        // IllegalThreadStateException.
        t.setDaemon(true);
        return t;
    }
}
