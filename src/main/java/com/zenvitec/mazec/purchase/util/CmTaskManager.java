/*
 * Runs work on the thread that created the singleton, which is treated as the UI thread, either
 * blocking until the work finishes or posting it without waiting. initialize() must run on that
 * thread, because construction captures the current thread and creates a Handler bound to its
 * Looper. getInstance() returns null before initialize() and after terminate(). Blocking calls
 * wrap the work in SyncTask, post it through the shared Handler and wait on its latch, so the
 * result or exception comes back to the caller.
 */
package com.zenvitec.mazec.purchase.util;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * タスク処理
 */
public class CmTaskManager {

    private static CmTaskManager _instance;
    private FragmentActivity _activity;

    /**
     * Captured at construction, and every UI-thread check compares against it, so the instance is
     * only correct if it was created on the main thread.
     */
    private Thread _uiThread = Thread.currentThread();
    /**
     * The no-argument Handler binds to the constructing thread's Looper and throws if that thread
     * has none.
     */
    private Handler _handler = new Handler();

    // the interface to do some task on idle.
    public interface IOnIdleProcess {
        public void onIdle();
    }

    public void setActivity(FragmentActivity a) {
        synchronized(this) {
            CmLog.info("CmTaskManager#setActivity:%s", a);
            _activity = a;
        }
    }
    public FragmentActivity getActivity() {
        synchronized(this) {
            return _activity;
        }
    }

    private CmTaskManager() {
    }

    /**
     * Creates the singleton only once; later calls keep the existing instance until terminate()
     * clears it.
     */
    public static void initialize() {
        if (_instance == null) {
            _instance = new CmTaskManager();
        }
    }

    public static void terminate() {
        if (_instance != null) {
            _instance = null;
        }
    }

    public static CmTaskManager getInstance() {
        return _instance;
    }

    public Handler getHandler() {
        return _handler;
    }

    public boolean isUIThread() {
        return Thread.currentThread() == _uiThread;
    }

    /**
     * Callableを実行し、その完了を待てるRunnable。
     */
    public class SyncTask<V> implements Runnable {
        V _result;
        Exception _ex;
        CountDownLatch _latch;
        Callable<V> _target;
        SyncTask(Callable<V> callable) {
            _ex = null;
            _latch = new CountDownLatch(1); // expects only one latch.
            _target = callable;
        }

        public void run() {
            try {
                _result = _target.call();
            } catch (Exception e) {
                _ex = e;
            } finally {
                _latch.countDown();
            }
        }

        /**
         * Blocks until run() has counted the latch down, then rethrows the captured exception or
         * returns the result; the latch also makes the writes done in run() visible to the waiting
         * thread.
         */
        public V await() throws Exception {
            _latch.await();
            if (_ex != null) {
                throw _ex;
            }
            return _result;
        }
    }

    class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {

        Runnable _runnable;

        SyncVoidTask(Runnable r) {
            // The Callable cannot be passed to super, because this is not usable before the super
            // call, so _target is pointed at the task itself afterwards.
            super(null);
            _target = this;
            _runnable = r;
        }

        @Override
        public Void call() throws Exception {
            _runnable.run();
            return null;
        }

    }

    /**
     * 指定のCallableをUIスレッドで実行し、その結果を同期的に待つ。
     * @param callable UIスレッドで実行されるCallable。
     * @return taskの結果。
     * @throws Exception taskが発生させたexceptionをそのままスロー。
     */
    public <V> V runOnUIThread(Callable<V> callable) throws Exception {
        // Runs inline on the UI thread, since posting the task and then waiting there would block
        // the very thread that must run it.
        if (Thread.currentThread() == _uiThread) {
            return callable.call();
        } else {
            SyncTask<V> syncTask = new SyncTask<V>(callable);
            _handler.post(syncTask);
            return syncTask.await();
        }
    }

    /**
     * 指定のRunnableをUIスレッドで実行し、その結果を同期的に待つ。
     * @param runnable UIスレッドで実行されるrunnable。
     * @throws Exception taskが発生させたexceptionをそのままスロー。
     */
    public void runOnUIThread(Runnable runnable) throws Exception {
        if (Thread.currentThread() == _uiThread) {
            runnable.run();
        } else {
            SyncVoidTask sTask = new SyncVoidTask(runnable);
            _handler.post(sTask);
            sTask.await();
        }
    }

    /**
     * 同期、UIスレッド指定の安全な実行．
     */
    public boolean safeRunOnUIThread(Runnable runnable) {
        try {
            runOnUIThread(runnable);
            return true;
        } catch (Exception e) {
            CmLog.error(e);
        }

        return false;
    }

    /**
     * 同期、UIスレッド指定の安全な実行．
     */
    public <V> V safeRunOnUIThread(Callable<V> callable) {
        try {
            return runOnUIThread(callable);
        } catch (Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * 非同期、UIスレッド指定の実行．
     */
    public void runOnUIThreadAsync(Runnable runnable) {
        if (Thread.currentThread() == _uiThread) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }

    /**
     * 非同期、UIスレッド指定の安全な実行．
     */
    public boolean safeRunOnUIThreadAsync(Runnable runnable) {
        try {
            runOnUIThreadAsync(runnable);
            return true;
        } catch (Exception e) {
            CmLog.error(e);
        }
        return false;
    }

    /**
     * Unlike the undelayed variant, this always posts, even from the UI thread, and returns
     * postDelayed's result, which is false when the message could not be queued.
     */
    public boolean safeRunOnUIThreadAsync(Runnable runnable, long delayMillis) {
        try {
            return _handler.postDelayed(runnable, delayMillis);

        } catch (Exception e) {
            CmLog.error(e);
        }
        return false;
    }
}
