/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. A TimingTask runs runTask() after delayTime and then every period, at a fixed
 * rate, until its execution is cancelled.
 */
package com.eltador.sdk.library.tasks;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public abstract class TimingTask extends BaseTask {

    final long delayTime;
    final long period;
    final TimeUnit timeUnit;

    public TimingTask(long delayTime, long period, TimeUnit timeUnit) {
        this.delayTime = delayTime;
        this.period = period;
        this.timeUnit = timeUnit;
    }

    @Override
    void run(TaskPool.Execution execution) {
        if (execution.isCancelled()) {
            return;
        }
        try {
            runTask();
        } catch (Exception e) {
            // An exception that left here would end the schedule.
            Log.w(TAG(), "run: ", e);
        }
    }
}
