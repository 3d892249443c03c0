/*
 * Stand-in for the Alipay SDK, a billing service that can't be had here. payV2 answers unpaid
 * ("6001", cancelled by the user) unless a test sets paid ("9000"); an empty order is a failure
 * ("4000").
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /**
     * Set only by a test's own call.
     */
    public static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        String status = TextUtils.isEmpty(orderInfo) ? "4000" : paid ? "9000" : "6001";
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? orderInfo : "");
        result.put("memo", "9000".equals(status) ? "" : "not paid");
        return result;
    }
}
