/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. BaseTask is what the pools of this package run.
 */
package com.eltador.sdk.library.tasks;

public abstract class BaseTask {

    protected abstract void runTask();

    protected abstract String TAG();

    /**
     * Runs this task for one execution; the task reads execution.isCancelled() rather than the
     * thread's interrupt flag, which the tasks' own code clears.
     */
    abstract void run(TaskPool.Execution execution);
}
