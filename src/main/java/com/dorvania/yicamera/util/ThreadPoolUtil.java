/*
 * Runs tasks on one shared static pool sized from the processor count, with named threads. With 4
 * processors the pool keeps up to 5 threads, queues up to 128 tasks, then grows to 9 threads. Past
 * that, execute throws RejectedExecutionException under the default abort policy.
 */
package com.dorvania.yicamera.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtil {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static ThreadPoolExecutor executor;

    static {
        // Once core timeout is on, the 5-second keep-alive applies to every thread, so an idle
        // pool drops to no threads.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 5, keepAliveUnit, new LinkedBlockingQueue<Runnable>(128), new NamedThreadFactory("CommonThreadPool"));
        //let idle core threads time out as well
        executor.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }


    static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers start at 1 and count across all threads of this factory, giving names such
            // as CommonThreadPool #1.
            return new Thread(r, namePrefix + " #" + threadNumber.getAndIncrement());
        }
    }
}
