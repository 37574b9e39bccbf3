/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. A SingleTask runs runTask() once per execution.
 */
package com.eltador.sdk.library.tasks;

import android.util.Log;

public abstract class SingleTask extends BaseTask {

    @Override
    void run(TaskPool.Execution execution) {
        try {
            runTask();
        } catch (Exception e) {
            Log.w(TAG(), "run: ", e);
        }
    }
}
