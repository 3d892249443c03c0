/*
 * Pay outcome callback, which BaseUniWechatAlipayProxy calls on the main thread.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.comment;

import com.galnotra.sdk.uni.inde.model.PayRequest;

public interface PayCallbackListener {
    void payCheckCallBack(boolean isSucc, PayRequest payRequest, String errorMsg);
}
