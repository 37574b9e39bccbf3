/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. TimingThreadPool runs each TimingTask at its fixed rate.
 */
package com.eltador.sdk.library.tasks;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class TimingThreadPool extends TaskPool<TimingTask> {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

    private static final TimingThreadPool INSTANCE = new TimingThreadPool();

    private TimingThreadPool() {
        super(EXECUTOR);
    }

    public static TimingThreadPool get() {
        return INSTANCE;
    }

    @Override
    Future<?> submit(TimingTask task, Runnable execution) {
        return EXECUTOR.scheduleAtFixedRate(execution, task.delayTime, task.period, task.timeUnit);
    }
}
