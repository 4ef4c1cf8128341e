/* Stand-in for the maker's support.concurrent bundle: only what the client plug-in calls. */
package com.norbero.support.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactoryBuilder {
    private ThreadFactoryBuilder() {
    }

    /** Daemon threads named name-1, name-2, ... */
    public static ThreadFactory createThreadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
