/*
 * Exposes the inherited WeChat payment activity, unchanged, under this application's wxapi
 * package.
 */
package com.solvobex.mrpumpkin2.cn.wxapi;

import com.galnotra.sdk.uni.in.app.wechatAlipay.wechat.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
