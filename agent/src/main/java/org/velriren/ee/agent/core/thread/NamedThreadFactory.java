/*
 * Makes daemon threads at normal priority and names them with a fixed prefix followed by a counter
 * that starts at 1. Threads join the security manager's thread group if one is installed, and
 * otherwise the creating thread's group.
 */
package org.velriren.ee.agent.core.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadGroup group;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String prefix;

    public NamedThreadFactory(String prefix) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r, nextThreadName(), 0);
        t.setDaemon(true);
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }

    protected String nextThreadName() {
        // getAndIncrement keeps names unique even when threads are created concurrently.
        return prefix + threadNumber.getAndIncrement();
    }

}
