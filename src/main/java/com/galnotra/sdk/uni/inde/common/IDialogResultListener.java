/*
 * Callback that receives one typed result through onDataResult.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IDialogResultListener<T> {
    void onDataResult(T result);
}
