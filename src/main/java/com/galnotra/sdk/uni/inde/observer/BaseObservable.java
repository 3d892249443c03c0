package com.galnotra.sdk.uni.inde.observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each notification to every observer added, in the order they were added.
 */
public class BaseObservable<T extends BaseObserver> {
    private final CopyOnWriteArrayList<T> mObservers = new CopyOnWriteArrayList<T>();

    public void addObserver(T observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void deleteObserver(T observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers(Object data) {
        for (T observer : mObservers) {
            observer.update(this, data);
        }
    }
}
