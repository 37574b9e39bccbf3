/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. CachedThreadPool runs each LoopTask on a thread of its own.
 */
package com.eltador.sdk.library.tasks;

import java.util.concurrent.Executors;

public class CachedThreadPool extends TaskPool<LoopTask> {

    private static final CachedThreadPool INSTANCE = new CachedThreadPool();

    private CachedThreadPool() {
        super(Executors.newCachedThreadPool());
    }

    public static CachedThreadPool get() {
        return INSTANCE;
    }
}
