/*
 * Runs one payment through WeChat Pay or Alipay. doStartPay shows a chooser, and picking a way
 * calls applyOrder, which asks the server for an order through postLilithOrderRequest. The
 * server's answer then goes to payWithWechat or payWithAlipay. WeChat's result comes back later
 * through BaseWXPayEntryActivity, which calls getPendingWxAppId and onWechatPayResult; both read
 * the static sPendingPay that payWithWechat fills. Every outcome, including cancel and a failed
 * order, passes through deliver.
 */
package com.galnotra.sdk.uni.in.app.wechatAlipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayCallbackListener;
import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pays with WeChat Pay or Alipay: the player picks one, the SDK's server applies for the order,
 * then the chosen service takes the money.
 */
public abstract class BaseUniWechatAlipayProxy extends BaseUniIndeProxy {
    private static final String TAG = "BaseUniWechatAlipay";
    private static final String WAY_WECHAT = "wechat";
    private static final String WAY_ALIPAY = "alipay";

    /**
     * The WeChat pay waiting for WeChat's answer, which reaches WXPayEntryActivity.
     */
    private static volatile PendingPay sPendingPay;

    /**
     * Holds one WeChat pay in sPendingPay so the static entry points can still reach its request,
     * app id and listener when WeChat answers in another activity.
     */
    private static final class PendingPay {
        final PayRequest request;
        final String wxAppId;
        final PayCallbackListener listener;

        PendingPay(PayRequest request, String wxAppId, PayCallbackListener listener) {
            this.request = request;
            this.wxAppId = wxAppId;
            this.listener = listener;
        }
    }

    protected void doStartPay(final Activity activity, final PayRequest request, final String wxAppId,
                              boolean wechatPay, boolean aliPay, final PayCallbackListener listener) {
        // ways and labels are parallel lists, so the index the dialog reports picks both the label
        // shown and the way sent. With both flags false the list is empty and only cancel remains.
        final List<String> ways = new ArrayList<String>();
        final List<String> labels = new ArrayList<String>();
        if (wechatPay) {
            ways.add(WAY_WECHAT);
            labels.add(activity.getString(R.string.lilith_uni_inde_sdk_pay_wechat));
        }
        if (aliPay) {
            ways.add(WAY_ALIPAY);
            labels.add(activity.getString(R.string.lilith_uni_inde_sdk_pay_alipay));
        }
        // The dialog is built and shown on the UI thread whatever thread calls doStartPay.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.lilith_uni_inde_sdk_pay_title)
                        .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An item click closes the list dialog without cancelling it, so
                                // choosing a way does not also report "cancel".
                                applyOrder(activity, request, wxAppId, ways.get(which), listener);
                            }
                        })
                        .setNegativeButton(R.string.lilith_uni_sdk_text_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel() rather than dismiss() sends the cancel button through
                                // the same OnCancelListener as the back key, so either one gives a
                                // single "cancel" report.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                deliver(listener, false, request, "cancel");
                            }
                        })
                        .show();
            }
        });
    }

    private void applyOrder(final Activity activity, final PayRequest request, final String wxAppId, final String way,
                            final PayCallbackListener listener) {
        postLilithOrderRequest(request.toJSON(), way, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                if (WAY_WECHAT.equals(way)) {
                    payWithWechat(activity, request, wxAppId, data, listener);
                } else {
                    // Any way other than wechat is treated as Alipay, which holds because ways
                    // only ever contains these two values.
                    payWithAlipay(activity, request, data.optString("order_info"), listener);
                }
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                Log.e(TAG, "apply order failed: " + errCode + ", " + msg);
                deliver(listener, false, request, msg);
            }
        });
    }

    private static void payWithWechat(Activity activity, PayRequest request, String wxAppId, JSONObject data,
                                      PayCallbackListener listener) {
        PayReq req = new PayReq();
        req.appId = wxAppId;
        req.partnerId = data.optString("partnerid");
        req.prepayId = data.optString("prepayid");
        req.packageValue = data.optString("package");
        req.nonceStr = data.optString("noncestr");
        req.timeStamp = data.optString("timestamp");
        req.sign = data.optString("sign");
        // This is stored before sendReq so the entry activity, which may start as soon as WeChat
        // answers, can find the app id and listener.
        sPendingPay = new PendingPay(request, wxAppId, listener);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, wxAppId);
        // A false from sendReq means WeChat never got the request, so no answer will come and
        // failure is reported at once.
        if (!api.sendReq(req)) {
            deliver(listener, false, request, "wechat pay not sent");
        }
    }

    private static void payWithAlipay(final Activity activity, final PayRequest request, final String orderInfo,
                                      final PayCallbackListener listener) {
        // payV2 blocks until Alipay finishes, so it runs on its own thread, and deliver brings the
        // result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                // Only a resultStatus of "9000" counts as paid. The constant is the receiver of
                // equals, so a missing status gives false rather than an exception.
                deliver(listener, "9000".equals(result.get("resultStatus")), request, result.get("memo"));
            }
        }).start();
    }

    /**
     * The app id of the WeChat pay in progress, for the WeChat API that receives its answer.
     */
    public static String getPendingWxAppId() {
        PendingPay pending = sPendingPay;
        return pending == null ? null : pending.wxAppId;
    }

    /**
     * WeChat's answer to the pay in progress: errCode 0 is paid.
     */
    public static void onWechatPayResult(int errCode, String errStr) {
        PendingPay pending = sPendingPay;
        if (pending != null) {
            // errCode 0 gives a null message. Otherwise the message is WeChat's errStr, or a built
            // one when that is null; for example, errCode -2 gives "wechat errCode -2".
            deliver(pending.listener, errCode == 0, pending.request,
                    errCode == 0 ? null : errStr == null ? "wechat errCode " + errCode : errStr);
        }
    }

    private static void deliver(final PayCallbackListener listener, final boolean paid, final PayRequest request,
                                final String message) {
        // A Handler on the main looper makes every callback arrive on the main thread, whether it
        // comes from the dialog, the network callback, the Alipay thread or the entry activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.payCheckCallBack(paid, request, message);
            }
        });
    }
}
