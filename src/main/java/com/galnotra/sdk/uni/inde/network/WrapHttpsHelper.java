/*
 * Process-wide singleton that posts the SDK's requests to its server through one HttpsEngine and
 * hands each outcome to the caller as a simple value. init must run first: it reads the app id,
 * game id and debug flag from manifest meta-data and creates the engine that post uses. post adds
 * the shared identity parameters and picks the test or production host. Each public request passes
 * a BaseUniIndeProxy.LilithRequestListener whose onSuccess and onFail turn the server data into
 * that value, mostly falling back to a fixed default on failure.
 */
package com.galnotra.sdk.uni.inde.network;

import android.app.Application;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.BaseUniIndeProxy;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.Utils;
import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own server calls that are not about pay: protocol version, server time, play time,
 * cloud saves, phone link and gift codes.
 */
public class WrapHttpsHelper {
    private static WrapHttpsHelper sInstance;

    private Application mApplication;
    private SDKType mType;
    private boolean mIsDebug;
    private int mAppId;
    private int mGameId;
    private HttpsEngine mHttpsEngine;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance. The
     * instance cannot post until init has run.
     */
    public static synchronized WrapHttpsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new WrapHttpsHelper();
        }
        return sInstance;
    }

    public void init(Application application, SDKType type) {
        mApplication = application;
        mType = type;
        // This flag later chooses between the test host on port 7443 and the production host on
        // the default port.
        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
        mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
        // A repeated init replaces the engine with a new one and starts its executor.
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);
    }

    /**
     * The server's version of the user protocol, or -1 when it can't be had.
     */
    public void postCheckVersionRequest(final IDialogResultListener<Integer> listener) {
        // With null params only the shared identity fields are sent.
        post("/sdk/protocol/version", null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // optInt returns -1 when "version" is missing or not a number, so such a reply
                // looks the same to the caller as a failed request.
                listener.onDataResult(data.optInt("version", -1));
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                listener.onDataResult(-1);
            }
        });
    }

    /**
     * The server's time in milliseconds; the listener is not called when it can't be had.
     */
    public void requestServerTime(final IDialogResultListener<Long> listener) {
        post("/sdk/time", null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // Without this check optLong would report 0. A reply without "time" therefore
                // calls back nothing, just like a failure.
                if (data.has("time")) {
                    listener.onDataResult(data.optLong("time"));
                }
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
            }
        });
    }

    /**
     * "1" when a minor may play now, "0" when not, "-1" when the request failed.
     */
    public void requestIsHoliday(final IDialogResultListener<String> listener) {
        post("/sdk/anti_addiction/play_time", null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // Whatever "allowed" holds is passed on as a string; a missing key gives "-1", the
                // same as a failed request.
                listener.onDataResult(data.optString("allowed", "-1"));
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                listener.onDataResult("-1");
            }
        });
    }

    public void isPhoneLinkedRequest(final IDialogResultListener<Boolean> listener) {
        post("/sdk/phone/status", null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // optBoolean also accepts the strings "true" and "false". Any other value, a
                // missing key or a failure all read as not linked.
                listener.onDataResult(data.optBoolean("linked", false));
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                listener.onDataResult(false);
            }
        });
    }

    /**
     * True and the device's saved record, or false when the server holds none.
     */
    public void onGameStartLoadSave(final CommonResultListener<Boolean> listener) {
        post("/sdk/save/load", null, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                if (data.has("record")) {
                    listener.onDataResult(true, data.optString("record"));
                } else {
                    listener.onDataResult(false, null);
                }
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                // On failure the second value is the error message rather than a record, so
                // callers must check the flag before using it.
                listener.onDataResult(false, msg);
            }
        });
    }

    public void saveGameInfoToServer(String record, final IDialogResultListener<Boolean> listener) {
        Map<String, String> params = new HashMap<String, String>();
        // A null record is sent as "record=" by the engine's form encoding.
        params.put("record", record);
        post("/sdk/save/store", params, new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // Any success reply counts as stored; its content is not examined.
                listener.onDataResult(true);
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                listener.onDataResult(false);
            }
        });
    }

    /**
     * The server's answer, refusal included; null when the server can't be reached.
     */
    public void linkPhone(String phone, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        post("/sdk/phone/link", params, answerListener(listener));
    }

    /**
     * The server's answer, refusal included; null when the server can't be reached.
     */
    public void redeemGiftCode(String code, IDialogResultListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        post("/sdk/gift_code/redeem", params, answerListener(listener));
    }

    /**
     * Used by both linkPhone and redeemGiftCode. On success the caller gets the data object as
     * JSON text; on failure it gets the full response from getResponseData, or null when there is
     * none. This way a server refusal still reaches the caller as text.
     */
    private static BaseUniIndeProxy.LilithRequestListener answerListener(final IDialogResultListener<String> listener) {
        return new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                listener.onDataResult(data.toString());
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                JSONObject answer = getResponseData();
                listener.onDataResult(answer == null ? null : answer.toString());
            }
        };
    }

    /**
     * The caller's parameters are copied in first, so app_id, game_id, plat and android_id
     * overwrite any keys of the same name. The caller's own map is never modified.
     */
    private void post(String path, Map<String, String> params, BaseUniIndeProxy.LilithRequestListener listener) {
        Map<String, String> requestParams = new HashMap<String, String>();
        if (params != null) {
            requestParams.putAll(params);
        }
        // Ids are sent as decimal strings; for example, an app id of 1001 becomes "1001".
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("game_id", String.valueOf(mGameId));
        // Before init, mType is null and plat is sent with an empty value.
        requestParams.put("plat", mType == null ? null : mType.getName());
        requestParams.put("android_id", Utils.getAndroidId(mApplication));
        // Passing port 0 lets HttpsEngine use the https default port, while debug builds use the
        // test host on 7443.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : "app.game-vendor.example", mIsDebug ? 7443 : 0, path,
                requestParams, null, listener);
    }
}
