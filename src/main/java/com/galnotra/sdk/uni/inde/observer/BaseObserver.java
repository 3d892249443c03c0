/*
 * Receives notifications from a BaseObservable and hands them to a subclass as a command number
 * plus arguments. update either runs updateInternal at once on the calling thread or posts it to a
 * Handler; setType or setHandler picks which, and by default it posts to the main thread.
 * updateInternal unpacks the payload and then calls onUpdate.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;
import android.os.Looper;

public abstract class BaseObserver {

    public static final int TYPE_MAIN_THREAD_ASYNC = 0; // 主线程中异步执行
    public static final int TYPE_CURRENT_THREAD_SYNC = 1; // 当前线程中同步执行
    public static final int TYPE_CURRENT_THREAD_ASYNC = 2; // 当前线程中异步执行

    /**
     * A null handler means update runs synchronously on whatever thread calls it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void setType(int type) {
        switch (type) {
            case TYPE_MAIN_THREAD_ASYNC:
                mHandler = new Handler(Looper.getMainLooper());
                break;
            case TYPE_CURRENT_THREAD_SYNC:
                mHandler = null;
                break;
            case TYPE_CURRENT_THREAD_ASYNC:
                // Binds to the looper of the thread that calls setType, not the thread that later
                // calls update.
                mHandler = new Handler(Looper.myLooper());
                break;
            // Any other value leaves the current handler unchanged.
            default:
                break;
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    final public void update(final BaseObservable observable, final Object data) {
        // Read once into a local so that a concurrent setType or setHandler cannot swap the
        // handler between the null check and the post.
        Handler handler = mHandler;
        if (handler == null) {
            updateInternal(observable, data);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateInternal(observable, data);
                }
            });
        }
    }

    private void updateInternal(final BaseObservable observable, final Object data) {
        // The payload must be an Object[] whose first element is an Integer command; anything else
        // is silently dropped.
        if (!(observable instanceof BaseObservable)
                || !(data instanceof Object[])) {
            return;
        }
        Object[] dataArray = (Object[]) data;
        if (dataArray.length <= 0) {
            return;
        }
        final Object tmpCmd = dataArray[0];
        if (!(tmpCmd instanceof Integer)) {
            return;
        }
        int cmd = (Integer) tmpCmd;
        // Copies everything after the command, so {0, true, user} gives cmd 0 and args {true,
        // user}, and a one-element array gives empty args.
        final Object[] args = new Object[dataArray.length - 1];
        for (int i = 1; i < dataArray.length; i++) {
            args[i - 1] = dataArray[i];
        }
        onUpdate(cmd, args);
    }

    abstract protected void onUpdate(int cmd, Object[] args);
}
