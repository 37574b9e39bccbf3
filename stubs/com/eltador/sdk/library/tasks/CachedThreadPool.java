/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. CachedThreadPool runs each LoopTask on a thread of its own.
 */
package com.eltador.sdk.library.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CachedThreadPool extends TaskPool<LoopTask> {

    private static final CachedThreadPool INSTANCE = new CachedThreadPool();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static CachedThreadPool get() {
        return INSTANCE;
    }

    @Override
    Future<?> submit(LoopTask task, Runnable execution) {
        return mExecutor.submit(execution);
    }
}
