/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. A LoopTask runs runTask() again and again until its execution is cancelled.
 */
package com.eltador.sdk.library.tasks;

import android.util.Log;

public abstract class LoopTask extends BaseTask {

    @Override
    void run(TaskPool.Execution execution) {
        while (!execution.isCancelled()) {
            try {
                runTask();
            } catch (Exception e) {
                catchException(e);
            }
        }
    }

    protected void catchException(Exception e) {
        Log.w(TAG(), "catchException: ", e);
    }
}
