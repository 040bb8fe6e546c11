/*
 * Each call builds a new cached pool, which starts threads as tasks need them and reuses idle
 * ones.
 */
package cn.zensaro.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolFactory {

    private ThreadPoolFactory() {
    }

    public static ExecutorService createExecutor() {
        return Executors.newCachedThreadPool();
    }
}
