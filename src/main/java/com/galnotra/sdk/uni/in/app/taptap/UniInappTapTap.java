/*
 * Adds real-name checks, age-based payment caps and a once-a-minute play check to the payment flow
 * inherited from BaseUniWechatAlipayProxy. Main-activity creation shows a protocol dialog;
 * agreeing leads through doIdentify to antiAddication, which decides adulthood from server time
 * and, for a minor, starts a timer that can end the app. startPay reads the same loaclUser record
 * and monthly total, stores the request in the "finals" preferences before paying and removes it
 * after a new successful order. Pause and resume flip isLock so ticks are skipped in the
 * background.
 */
package com.galnotra.sdk.uni.in.app.taptap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.in.app.wechatAlipay.comment.PayCallbackListener;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.base.LoaclUser;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniInappTapTap extends BaseUniWechatAlipayProxy {
    private static final String TAG = "UniIndeTAPTAP";
    /**
     * Shared user record: identity flag, birth year, adult flag, monthly spent amount and last
     * login time are all read and written through it.
     */
    private LoaclUser loaclUser;
    /**
     * Set by antiAddication or lazily by startPay; both derive today's date from
     * IdentifyHelp.getTime in yyyyMMdd form for the age checks.
     */
    private SimpleDateFormat simpleDateFormat;
    private String wxAppId;
    /**
     * Volatile because the timer thread, the network callback and activity callbacks all read or
     * clear it; it also serves as the identity token of the running check.
     */
    private volatile TimerTask timerTask;
    private String payInfo="payInfo";
    /**
     * False while the activity is paused, so a tick does nothing rather than querying the server
     * in the background.
     */
    private boolean isLock = true; // 是否加锁
    /**
     * In-memory map of request JSON to its state, merged into the "finals" preferences under
     * payInfo on every startPay.
     */
    private Map<String, String> localPayReq = new HashMap<>();
    /**
     * Order id of the last successful pay callback, used to ignore a repeated success for the same
     * order.
     */
    private String orderId = "";
    private Date date;
    private volatile Timer timer = new Timer();
    private SharedPreferences.Editor editor;
    /**
     * True while a leave dialog is shown, so repeated ticks cannot stack dialogs.
     */
    private boolean showDialog = false;

    @Override
    public void onApplicationCreate(Application application) {
        super.onApplicationCreate(application);
        //从服务器拉取时间
        IdentifyHelp.getTimeFormServer();
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        super.onMainActivityCreate(activity, savedInstanceState);
        Log.e(TAG, "timerTask==" + "用户时间到了");
        loaclUser = LoaclUserManager.getLoaclUserInstance(activity);
        // Read once here and passed to every doStartPay call.
        wxAppId = getMetaParameter("wx_app_id", String.class);
        showCommonProtocolDialog(activity, new IProtocolDialogResultListener() {
            @Override
            public void onDataResult(Object result) {
                // Only the "agree" result continues; any other result leaves the user unchecked
                // and no timer running.
                if ("agree".equals(result)) {
                    doIdentify(activity);
                }
            }
        });

    }

    private void doIdentify(Activity activity) {
        // If not identified, the ID card dialog runs and any result it returns marks the user
        // identified before the anti-addiction step, so that step is reached on both branches.
        if (!loaclUser.isIdenfity()) {
            DialogFragmentHelper.showUserIDCard(activity.getFragmentManager(), new IDialogResultListener<String>() {
                @Override
                public void onDataResult(String result) {
                    Log.e(TAG, "result==" + result);
                    loaclUser.setIdenfity(true);
                    antiAddication(activity);
                }
            });
        } else {
            antiAddication(activity);
        }
    }

    private void antiAddication(Activity activity) {
        // Time comes from IdentifyHelp.getTime, which onApplicationCreate filled by asking the
        // server, not from the device clock.
        date = new Date(IdentifyHelp.getTime());
        simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        //根据出生时判断该用户是否是成年大人
        if (IdentifyHelp.CompareTimeUp18(18, loaclUser.getBornYear(), simpleDateFormat.format(date))) {
            // Once set, the adult flag is never cleared here, so later starts skip the minor
            // branch entirely.
            loaclUser.setBigMan(true);
        }
        //不是成年大人就弹出起防沉溺设置
        if (!loaclUser.isBigMan()) {
            // A new month resets the spent amount to 0, so startPay's monthly total counts only
            // this month; for example a last login in one month and a start in the next clears it.
            if (!IdentifyHelp.isSameMouth(loaclUser.getLastLoginTime(), IdentifyHelp.getTime())) {
                Log.d(TAG, "clear month");
                loaclUser.setMoney(0);
            }
            // The next start's month check compares its time against this stored time.
            loaclUser.setLastLoginTime(IdentifyHelp.getTime());
            // Only one check runs at a time; a second call while a task exists neither reschedules
            // nor duplicates it.
            if (timerTask == null) {
                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        if (!isLock) return;
                        // Captured so the asynchronous reply can tell whether this task is still
                        // the current one.
                        final TimerTask task = this;
                        WrapHttpsHelper.getInstance().requestIsHoliday(new IDialogResultListener<String>() {
                            @Override
                            public void onDataResult(String result) {
                                Log.d(TAG, "onDataResult: result = " + result);
                                // A reply that comes after this task was stopped changes nothing.
                                if (timerTask != task) return;
                                // On "-1" the app ends only when Utils.dateIsValid is false;
                                // otherwise the tick is ignored and the next one tries again.
                                if ("-1".equals(result)) {
                                    if (!Utils.dateIsValid()) {
                                        //提示后结束游戏
                                        showOutDialog(activity, R.string.lilith_uni_inde_sdk_play_invalid_time,2);
                                        // Cancelling and clearing both timer and task stops
                                        // further ticks and lets a later antiAddication schedule a
                                        // fresh pair.
                                        timer.cancel();
                                        timer = null;
                                        timerTask.cancel();
                                        timerTask = null;
                                    }
                                    return;
                                }
                                // "0" always ends play: the dialog is shown and the timer is torn
                                // down the same way as above.
                                if ("0".equals(result)) {
                                    showOutDialog(activity, R.string.lilith_uni_inde_sdk_play_invalid_time,2);
                                    timer.cancel();
                                    timer = null;
                                    timerTask.cancel();
                                    timerTask = null;
                                }
                            }
                        });
                    }
                };
                // Needed after onMainActivityDestroy or an ended check, which leave timer null.
                if (timer == null){
                    timer = new Timer();
                }
                // First run is immediate (delay 0), then every 60000 ms.
                timer.schedule(timerTask, 0, 60 * 1000);
            }
        }
    }

    /**
     * Type 1 or 3 adds a re-identify button, type 2 a confirm button that exits; this class only
     * passes type 2, so that dialog cannot be dismissed except by leaving.
     */
    private void showOutDialog(final Activity activity, final int messageId, final int type) {
        // Dialogs must be built on the UI thread, while callers here run on the timer thread or a
        // network callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showDialog) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setMessage(messageId);
                if (type == 1 || type == 3)
                builder.setNegativeButton("去实名", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "onClick: ==================");
                        // Re-running doIdentify may reach antiAddication again; the flag is
                        // cleared so a later dialog can be shown.
                        doIdentify(activity);
                        showDialog = false;
                        dialog.dismiss();
                    }
                });
                if (type == 2)
                    builder.setPositiveButton(R.string.lilith_uni_sdk_text_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes the activity and then terminates the process, so no further
                            // timer tick or callback runs.
                            activity.finish();
                            System.exit(0);

                        }
                    });
                builder.show();
                // Set after show; the check at the top of run then skips any further request until
                // the flag is reset.
                showDialog = true;
            }
        });

    }

    @Override
    public boolean isGiftCodeValid() {
        return true;
    }

    @Override
    public boolean shouldUnlockInApp() {
        return true;
    }

    @Override
    public SDKType getType() {
        return SDKType.TYPE_TAPTAP_INAPP;
    }

    @Override
    public void startPay(Activity activity, PayRequest request, UIConfig uiConfig) {
        // startPay can run before antiAddication, so the date and format are created here the same
        // way when missing.
        if (date == null || simpleDateFormat == null){
            date = new Date(IdentifyHelp.getTime());
            simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        }

        // The request's JSON string is the key, so a repeated identical request overwrites one
        // entry rather than adding another.
        localPayReq.put(request.toJSON().toString(), "readyToPay");
        saveInfo(activity, payInfo, localPayReq);
        // An unidentified user gets the identity flow instead of payment; this call returns
        // without paying or notifying observers.
        if (!loaclUser.isIdenfity()) {
            Log.d(TAG, "startPay: not real name");
            doIdentify(activity);
        } else {
            if (!loaclUser.isBigMan()) {
                // Month's spend plus this price; for example 18000 already spent and a price of
                // 3000 gives 21000, above the 20000 cap in the next check.
                int total = loaclUser.getMoney() + request.getPrice();
                //小于8不让充值
                if (!IdentifyHelp.CompareTimeUp18(8, loaclUser.getBornYear(), simpleDateFormat.format(date))) {
                    Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit_under8, Toast.LENGTH_SHORT).show();
                    mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                    return;
                }
                //8-16岁一次性只能充50或者一个月只能充200
                if (!IdentifyHelp.CompareTimeUp18(16, loaclUser.getBornYear(), simpleDateFormat.format(date))) {
                    // Rejects a single price above 5000, or a month total above 20000; a price of
                    // 5000 with total exactly 20000 passes.
                    if (request.getPrice() > 5000 || 20000 < total) {
                        Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit, Toast.LENGTH_SHORT).show();
                        mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                        return;
                    }
                }
                //16-18一次性只能充100、一个月只能充400
                if (!IdentifyHelp.CompareTimeUp18(18, loaclUser.getBornYear(), simpleDateFormat.format(date))) {
                    // Same test with caps of 10000 per payment and 40000 per month.
                    if (request.getPrice() > 10000 || 40000 < total) {
                        Toast.makeText(activity, R.string.lilith_uni_inde_sdk_pay_limit_under18, Toast.LENGTH_SHORT).show();
                        mObservable.notifyObservers(new Object[]{1, false, -1, ""});
                        return;
                    }
                }

            }
            doStartPay(activity, request, wxAppId, true, true, new PayCallbackListener() {
                @Override
                public void payCheckCallBack(boolean isSucc, PayRequest payRequest, String errorMsg) {
                    if (isSucc) {
                        // A success with the same order id as the previous one is not counted or
                        // reported again; orderId is updated on every success, new or not.
                        if (!TextUtils.equals(orderId, payRequest.getOrderId())) {
                            mObservable.notifyObservers(new Object[]{1, true, request});
                            // Adds the price to the monthly total that later caps and the month
                            // reset in antiAddication use.
                            loaclUser.setMoney(loaclUser.getMoney() + request.getPrice());
                            localPayReq.remove(request.toJSON().toString());
                            // 删除本地保存的订单
                            Map<String, String> stored = getInfo(activity, payInfo);
                            stored.remove(request.toJSON().toString());
                            // The stored entry is cleared first because saveInfo merges with what
                            // is stored; without this the removed request would be merged back in.
                            activity.getSharedPreferences("finals", Context.MODE_PRIVATE).edit().remove(payInfo).apply();
                            saveInfo(activity, payInfo, stored);
                            // 支付成功同步订单
                            reportPaySuccToServer(activity, request.getInternalItemId(), request.getOrderId(), request.getExtension());
                        }
                        orderId = payRequest.getOrderId();
                    } else {
                        mObservable.notifyObservers(new Object[]{1, false, -1, errorMsg});
                    }
                }
            });
        }
    }

    @Override
    public void onMainActivityPause(Activity activity) {
        // Only this flag changes on pause; the timer keeps firing, but ticks return at once.
        isLock = false;
    }

    @Override
    public void onMainActivityResume(Activity activity) {
        isLock = true;
    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onMainActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {
        super.onMainActivityDestroy(activity);
        // The check holds this activity; the next activity's antiAddication starts a new one.
        if (timer != null) timer.cancel();
        timer = null;
        timerTask = null;
    }

    //往sp里写入数据
    public void saveInfo(Context context, String key, Map<String, String> map) {
        Map<String, String> oldMap = getInfo(context, key);
        oldMap.putAll(map);
        JSONArray array = new JSONArray();
        Iterator<Map.Entry<String, String>> entries = oldMap.entrySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        array.put(jsonObject);
        SharedPreferences sharedPreferences = context.getSharedPreferences("finals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, array.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    //从sp里取出数据
    public Map<String, String> getInfo(Context context, String key) {
        // Returns a new map each call, so callers may change it without touching the stored value.
        Map<String, String> map = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("finals", Context.MODE_PRIVATE);
        String jsonString = sharedPreferences.getString(key, "");//键值为key的string值
        try {
            // With nothing stored the string is empty, parsing throws, and the catch below leaves
            // the map empty.
            JSONArray jsonArray = new JSONArray(jsonString);//将jsonString转换为JSOnArray
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);//分别存放每一项的JOSNObject
                JSONArray names = jsonObject.names();//取出键集合
                // An empty JSON object has no names; it is skipped rather than failing.
                if (names == null) continue;
                for (int j = 0; j < names.length(); j++) {
                    String keyTag = names.getString(j);
                    // Every value is read as a string, matching what saveInfo writes.
                    String value = jsonObject.getString(keyTag);
                    map.put(keyTag, value);
                }
            }
        } catch (JSONException e) {
            // Entries read before a parse error stay in the map; the rest are dropped.
            e.printStackTrace();
        }
        return map;
    }
}
