/*
 * Callback carrying a result of type T plus an info string.
 */
package com.galnotra.sdk.uni.inde.common;

public interface CommonResultListener<T> {
    void onDataResult(T result, String info);
}
