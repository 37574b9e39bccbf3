/*
 * Stand-in for the task library of the maker's com.eltador.sdk.library, which no registry serves;
 * see README.md. TaskPool keeps one execution per task object, so the same task can be executed
 * again after a cancel.
 */
package com.eltador.sdk.library.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

abstract class TaskPool<T extends BaseTask> {

    private final Map<T, Execution> mExecutions = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor;

    TaskPool(ExecutorService executor) {
        mExecutor = executor;
    }

    Future<?> submit(T task, Runnable execution) {
        return mExecutor.submit(execution);
    }

    public void execute(T task) {
        Execution execution = new Execution(task);
        mExecutions.put(task, execution);
        execution.start(submit(task, execution));
    }

    public boolean isRunning(T task) {
        Execution execution = mExecutions.get(task);
        return null != execution && execution.isRunning();
    }

    public void cancel(T task, boolean mayInterruptIfRunning) {
        Execution execution = mExecutions.remove(task);
        if (null != execution) {
            execution.cancel(mayInterruptIfRunning);
        }
    }

    static final class Execution implements Runnable {

        private final BaseTask mTask;
        private volatile boolean mCancelled;
        private Future<?> mFuture;

        Execution(BaseTask task) {
            mTask = task;
        }

        boolean isCancelled() {
            return mCancelled;
        }

        synchronized void start(Future<?> future) {
            mFuture = future;
            if (mCancelled) {
                future.cancel(false);
            }
        }

        synchronized boolean isRunning() {
            return !mCancelled && (null == mFuture || !mFuture.isDone());
        }

        synchronized void cancel(boolean mayInterruptIfRunning) {
            mCancelled = true;
            if (null != mFuture) {
                mFuture.cancel(mayInterruptIfRunning);
            }
        }

        @Override
        public void run() {
            mTask.run(this);
        }
    }
}
