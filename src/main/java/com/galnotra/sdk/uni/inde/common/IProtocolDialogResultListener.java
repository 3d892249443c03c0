/*
 * Callback that receives a single untyped result object.
 */
package com.galnotra.sdk.uni.inde.common;

public interface IProtocolDialogResultListener {
    void onDataResult(Object result);
}
