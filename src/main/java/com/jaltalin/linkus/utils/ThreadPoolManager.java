/*
 * Runs background work on two lazily built executors, one for calls and one for SDK events, each
 * with at most one thread, so tasks run one at a time in submission order. The handler methods
 * rebuild a pool found shut down, submit the task and record it in a static list. The clear
 * methods shrink that list from the front and the cancel methods empty it. Pools, lists and the
 * singleton are static and shared by every instance.
 */
package com.jaltalin.linkus.utils;

import com.jaltalin.linkus.service.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    public volatile static ThreadPoolManager instance;
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * One core thread per processor beyond seven, else one: 12 processors give 5 and a maximum of
     * 11, while 4 or 8 give 1 and a maximum of 3.
     */
    public static final int corePoolSize = cpuCount > 7 ? cpuCount - 7 : 1;
    public static final int maximumPoolSize = corePoolSize * 2 + 1;


    public static ExecutorService sdkPool;
    public static ExecutorService callPool;

    /**
     * Tasks are kept in submission order; removing index 0 on completion works because each
     * single-threaded pool finishes them in that same order.
     */
    public static List<FutureTask> sdkTaskList = new ArrayList<>();
    public static List<FutureTask> callTaskList = new ArrayList<>();

    public void buildPools() {
        getSdkPool();
        getCallPool();

    }


    public static int getCorePoolSize() {
        return corePoolSize;
    }

    public static int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public ExecutorService getCallPool() {
        if (callPool == null) {
            LogUtil.w("new call pool");
            BlockingQueue<Runnable> callTaskQueue = new LinkedBlockingQueue<>();
            CommonUtil.TaskThreadFactory callThreadFactory = new CommonUtil.TaskThreadFactory("callTask");
            int callCorePoolSize = 0;
            int callTaskMaxSize = 1;
            int keepAliveTime = 60;
            // Zero core threads plus an unbounded queue keep one worker at most: tasks wait behind
            // the running one, and the idle worker exits after 60 seconds and is recreated on the
            // next submit.
            callPool = new ThreadPoolExecutor(callCorePoolSize, callTaskMaxSize, keepAliveTime, TimeUnit.SECONDS, callTaskQueue, callThreadFactory);
        }

        return callPool;

    }



    public ExecutorService getSdkPool() {
        if (sdkPool == null) {
            LogUtil.w("new sdk pool");
            BlockingQueue<Runnable> sdkTaskQueue = new LinkedBlockingQueue<>();
            CommonUtil.TaskThreadFactory sdkThreadFactory = new CommonUtil.TaskThreadFactory("sdkTask");
            int sdkCorePoolSize = 0;
            int sdkTaskMaxSize = 1;
            int keepAliveTime = 60;
            sdkPool = new ThreadPoolExecutor(sdkCorePoolSize, sdkTaskMaxSize, keepAliveTime, TimeUnit.SECONDS, sdkTaskQueue,
                    sdkThreadFactory);
        }
        return sdkPool;
    }



    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }


    public void handlerCall(FutureTask task) {
        callPool = getCallPool();
        // A shut-down executor rejects work, so the field is cleared and getCallPool builds a new
        // one first.
        if (callPool.isTerminated() || callPool.isShutdown()) {
            callPool = null;
            callPool = getCallPool();

        }
        try {
            // submit wraps the FutureTask, but the original is what gets recorded, so cancelling
            // it makes the pool skip its body when reached.
            callPool.submit(task);
            addCallList(task);
        } catch (Exception e) {
            LogUtil.wtf("handlerCall Exception:" + e.toString());
        }

    }

    public void handlerSdkEvent(FutureTask task) {
        sdkPool = getSdkPool();
        if (sdkPool.isTerminated() || sdkPool.isShutdown()) {
            sdkPool = null;
            sdkPool = getSdkPool();
        }
        try {
            sdkPool.submit(task);
            addSdkList(task);
        }catch (Exception e){
            LogUtil.wtf("handlerSdkEvent Exception:"+e.toString());
        }


    }

    public void addSdkList(FutureTask task) {
        if (sdkTaskList == null) {
            sdkTaskList = new ArrayList<>();
        }
        sdkTaskList.add(task);
    }

    public void addCallList(FutureTask task) {
        if (callTaskList == null) {
            callTaskList = new ArrayList<>();
        }
        callTaskList.add(task);
    }

    public void clearSdkList() {
        if (CommonUtil.isListNotEmpty(sdkTaskList)) {
            // Drops the oldest entry whatever its state; NetWorkReceiver calls this in a finally
            // block, so each finished handling removes one entry.
            sdkTaskList.remove(0);
        }
    }

    public void clearCallList() {
        if (CommonUtil.isListNotEmpty(callTaskList)) {
            callTaskList.remove(0);
        }
    }

    public void cancelSdkEvent() {
        LogUtil.w("cancelSdkEvent");
        if (CommonUtil.isListNotEmpty(sdkTaskList)) {
            for (FutureTask task : sdkTaskList) {
                if (!task.isDone() && !task.isCancelled()) {
                    // cancel(true) also interrupts the pool thread if the task is already running.
                    task.cancel(true);
                }

            }
            sdkTaskList.clear();
        }
    }


    public void cancelCallTask() {
        LogUtil.w("cancelCallTask");
        if (CommonUtil.isListNotEmpty(callTaskList)) {
            for (FutureTask task : callTaskList) {
                if (!task.isDone() && !task.isCancelled()) {
                    task.cancel(true);
                }
            }
            callTaskList.clear();
        }
    }
}
