/*
 * Exposes the Bolts UI-thread and background executors as shared fields, and runs a Callable on a
 * chosen executor, returning a Bolts Task for its result or failure.
 */
package cn.zensaro.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import bolts.Task;

public final class ThreadPools {

    public static final Executor uiExecutor = Task.UI_THREAD_EXECUTOR;

    public static final Executor backgroundExecutor = Task.BACKGROUND_EXECUTOR;

    private ThreadPools() {
    }

    public static <T> Task<T> execute(Callable<T> callable, Executor executor) {
        return Task.call(callable, executor);
    }
}
