/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. SingleThreadPool runs its SingleTasks one after another on one thread.
 */
package com.eltador.sdk.library.tasks;

import java.util.concurrent.Executors;

public class SingleThreadPool extends TaskPool<SingleTask> {

    private static final SingleThreadPool INSTANCE = new SingleThreadPool();

    private SingleThreadPool() {
        super(Executors.newSingleThreadExecutor());
    }

    public static SingleThreadPool get() {
        return INSTANCE;
    }
}
