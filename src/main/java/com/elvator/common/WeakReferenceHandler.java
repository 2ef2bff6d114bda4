/*
 * Holds its host only through a weak reference, so a queued message never keeps the host alive. On
 * each delivery handleMessage looks the host up again and passes the message to the subclass hook
 * only while the host still exists.
 */
package com.elvator.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 只弱引用其宿主的Handler：宿主被回收后，消息被丢弃。
 */
public abstract class WeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> mParentRef;

    public WeakReferenceHandler(T parent) {
        mParentRef = new WeakReference<T>(parent);
    }

    public WeakReferenceHandler(T parent, Looper looper) {
        super(looper);
        mParentRef = new WeakReference<T>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
        T parent = mParentRef.get();
        if (parent != null) {
            handleMessage(msg, parent);
        }
    }

    protected abstract void handleMessage(Message msg, T parent);
}
