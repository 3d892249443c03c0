/*
 * Activity that WeChat opens with its answer. It builds a WeChat API with the pending pay's app id
 * and lets handleIntent dispatch the intent to onReq or onResp. It closes itself once the answer
 * is handled or when the intent is not WeChat's.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's pay result and hands it to the pay in progress.
 */
public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, BaseUniWechatAlipayProxy.getPendingWxAppId());
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with the newer intent delivered to an instance that is
        // already running.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are forwarded, but any response still closes the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            BaseUniWechatAlipayProxy.onWechatPayResult(resp.errCode, resp.errStr);
        }
        finish();
    }
}
