/*
 * Wraps a daemon-thread ThreadPoolExecutor with core size 1 and maximum 5, exposing the core and
 * active counts and a guarded core-size setter.
 */
package io.evrebex.foundation.healthy;

import io.evrebex.inst.runtime.log.LogManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdjustableThreadPool {

    /**
     * Package-private, so code in the same package can reach the executor directly, bypassing the
     * setter's check.
     */
    final ThreadPoolExecutor executor;
    public AdjustableThreadPool() {
            executor = new ThreadPoolExecutor(
                1,                     // 核心线程数
                5,                     // 最大线程数
                30L, TimeUnit.SECONDS, // 空闲线程存活时间
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "data-save-handler");
                        t.setDaemon(true);
                        return t;
                    }
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
            );

        // 允许核心线程超时
        executor.allowCoreThreadTimeOut(true);
    }

    public int getCorePoolSize(){
        return executor.getCorePoolSize();
    }

    public int getActiveCount(){
        return executor.getActiveCount();
    }

    /**
     * A request above the maximum is logged and ignored, where ThreadPoolExecutor would throw
     * IllegalArgumentException, so the current size stays as it was.
     */
    public void setCorePoolSize(int corePoolSize){
        if(corePoolSize > executor.getMaximumPoolSize()) {
            LogManager.warn("PoolSize","Maximum core pool size exceeded");
            return;
        }
        executor.setCorePoolSize(corePoolSize);
    }
}
