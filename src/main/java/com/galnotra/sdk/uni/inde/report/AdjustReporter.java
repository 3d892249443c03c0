/*
 * Wraps the Adjust SDK for a lazily created singleton. initAdjustForOnCreate reads an app token
 * and an optional app secret from string resources, then configures and starts Adjust. It also
 * polls for the attribution id and adds session parameters from assets/dap.properties and the
 * device id. report and reportWithRevenue build events that carry the event name plus the android
 * id and MAC address captured during init, so they should run after it. reportRegister waits on
 * isInited, which is set at the end of init, before it sends its event.
 */
package com.galnotra.sdk.uni.inde.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.imei.AdjustImei;
import com.galnotra.sdk.uni.inde.SDKType;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustReporter {
    /**
     * Becomes true at the end of initAdjustForOnCreate even when a missing resource made it skip
     * Adjust.onCreate; reportRegister's timer polls it.
     */
    private boolean isInited = false;
    private static AdjustReporter adjustReporter;
    /**
     * Name of the string resource that holds the Adjust app token, resolved with getIdentifier
     * during init.
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_TOKEN = "lilith_sdk_report_adjust_token";
    /**
     * Name of the string resource that holds the comma-separated numbers passed to setAppSecret.
     */
    private String KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS = "lilith_sdk_report_adjust_secrets";

    private Timer timer;

    /**
     * Adjust adid, filled by the attribution listener or by the poll timer.
     */
    private String mAdId;
    private String mAndroidId;
    private String mMacAddr;
    private Application mApplication;

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static AdjustReporter getInstance() {
        if (null == adjustReporter) {
            adjustReporter = new AdjustReporter();
        }
        return adjustReporter;
    }

    public void initAdjustForOnCreate(Application application) {
        if (application == null) {
            return;
        }
        mApplication = application;
        AdjustImei.readImei();
        Resources resources = application.getResources();
        try {
            // getIdentifier returns 0 for a missing resource and getString(0) then throws
            // Resources.NotFoundException, which jumps to the catch below and skips all Adjust
            // setup, while the rest of init still runs.
            String appToken = resources.getString(
                    resources.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_TOKEN,
                            "string",
                            application.getPackageName()));
            // Targets the production environment, not the sandbox.
            AdjustConfig config = new AdjustConfig(application, appToken, "production");
            config.setDelayStart(0.2);
            config.setSendInBackground(true);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    // Runs on Adjust's callback and overwrites mAdId on every attribution change.
                    mAdId = attribution.adid;
                }
            });
            config.setLogLevel(LogLevel.ERROR);

            // This lookup is also inside the try, so a missing secrets resource skips
            // Adjust.onCreate entirely, not just the secret.
            String appSecret = resources.getString(resources.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_APP_SECRETS, "string", application.getPackageName()));
            if (!TextUtils.isEmpty(appSecret)) {
                String[] secrets = appSecret.split(",");
                // Needs at least five comma-separated numbers: "1, 2, 3, 4, 5" gives id 1 and four
                // info values. Extra entries are ignored, and fewer entries or any non-number
                // leaves the config without a secret.
                if (secrets != null && secrets.length >= 5) {
                    try {
                        long secretId = Long.parseLong(secrets[0].trim());
                        long info1 = Long.parseLong(secrets[1].trim());
                        long info2 = Long.parseLong(secrets[2].trim());
                        long info3 = Long.parseLong(secrets[3].trim());
                        long info4 = Long.parseLong(secrets[4].trim());
                        config.setAppSecret(secretId, info1, info2, info3, info4);
                    } catch (NumberFormatException e) {
                        Log.d("adjustReport", "init adjust NumberFormatException");
                        e.printStackTrace();
                    }
                }
            }
            Log.e("AdjustReport", "initAdjustForOnCreate: type = " + UniIndeSDK.getInstance().getType());
            // Only the two Google SDK types keep the default URL strategy; every other type uses
            // url_strategy_cn.
            if (UniIndeSDK.getInstance().getType() != SDKType.TYPE_GOOGLE_INAPP && UniIndeSDK.getInstance().getType() != SDKType.TYPE_GOOGLE_PREPAY) {
                config.setUrlStrategy("url_strategy_cn");
            }
            // Starts Adjust with the finished config, so every config setter must come before this
            // call.
            Adjust.onCreate(config);
        } catch (Resources.NotFoundException e) {
            Log.d("adjustReport", "init adjust NotFoundException");
        }

        // Polls every second, starting immediately, in case the attribution listener has not
        // filled mAdId. It stops once an adid is known, or after 60 seconds with no attribution.
        // Each poll stops its own timer.
        final Timer pollTimer = new Timer();
        timer = pollTimer;
        TimerTask timerTask = new TimerTask() {
            long t0 = System.currentTimeMillis();

            @Override
            public void run() {
                if (Adjust.getAttribution() != null) {
                    if (mAdId == null || mAdId.isEmpty()) {
                        mAdId = Adjust.getAttribution().adid;
                    }
                    if (mAdId != null) {
                        pollTimer.cancel();
                    }
                } else {
                    if (System.currentTimeMillis() - t0 > 60000) {
                        pollTimer.cancel();
                    }
                }
            }
        };
        // Runs on the Timer's own background thread; the zero delay makes the first check run at
        // once.
        timer.schedule(timerTask, 0, 1000);

        // Captured once here and attached to every event by wrapEvent, so events reported before
        // init carry null ids.
        mAndroidId = Utils.getAndroidId(application);
        mMacAddr = Utils.getMacAddress(application);

        // Values are null for keys missing from the properties file; the whole block is skipped
        // when the file can't be read.
        Map<String, String> dapInfo = getDapInfo(application);
        if (dapInfo != null) {
            Adjust.addSessionCallbackParameter("aos_channel", dapInfo.get("aos_channel"));
            Adjust.addSessionCallbackParameter("aos_adid", dapInfo.get("aos_adid"));
            Adjust.addSessionCallbackParameter("game_id", dapInfo.get("game_id"));
        }
        try {
            // Any exception while reading the device id is logged and the imei parameter is left
            // out.
            Adjust.addSessionCallbackParameter("imei", Utils.getDeviceId(mApplication));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("adjustReport", "init adjust successed");
        isInited = true;
    }

    /**
     * Returns a map with the three keys aos_channel, aos_adid and game_id, or null when the
     * context is null or the asset can't be opened or loaded.
     */
    private Map<String, String> getDapInfo(Context context) {
        if (context == null) {
            return null;
        }

        InputStream in = null;
        try {
            in = context.getAssets().open("dap.properties");
            Properties p = new Properties();
            p.load(in);
            Map<String, String> dapInfo = new HashMap<>();
            dapInfo.put("aos_channel", p.getProperty("aos_channel"));
            dapInfo.put("aos_adid", p.getProperty("aos_adid"));
            dapInfo.put("game_id", p.getProperty("game_id"));

            return dapInfo;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void report(String eventName, String token, Map<String, String> param) {
        // Drops the call when the name or the token is empty. The token selects the Adjust event,
        // and the name travels as the callback parameter new_event_name.
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }
        Log.d("adjustReport", "name-" + eventName + ",token-" + token);
        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);
        if (param != null && !param.isEmpty()) {
            for (String key : param.keySet()) {
                String value = param.get(key);
                // Skips pairs with an empty key or value, so {"level":"3","note":""} sends only
                // level.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                event.addCallbackParameter(key, value);
            }
        }
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    public void reportWithRevenue(String eventName, String token, String currency, double amount, Map<String, String> param) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(token)) {
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        event.addCallbackParameter("new_event_name", eventName);
        if (param != null && !param.isEmpty()) {
            for (String key : param.keySet()) {
                String value = param.get(key);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                event.addCallbackParameter(key, value);
            }
        }
        // Amount and currency go to setRevenue as given, e.g. 4.99 and "USD"; the parameters are
        // filtered exactly as in report.
        event.setRevenue(amount, currency);
        wrapEvent(event);
        Adjust.trackEvent(event);
    }

    /**
     * Forward the host activity's resume and pause to Adjust so that it can track sessions.
     */
    public void reportResume(Activity activity) {
        Adjust.onResume();
    }

    public void reportPause(Activity activity) {
        Adjust.onPause();
    }

    /**
     * Adds the android id and MAC address captured during init to each tracked event.
     */
    private void wrapEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }
        event.addCallbackParameter("android_id", mAndroidId);
        event.addCallbackParameter("mac_address", mMacAddr);
    }

    /**
     * Timer of the most recent reportRegister call.
     */
    private Timer regTimer;

    /**
     * Checks once a second until init is done, then sends a single "NewReg" event with the current
     * user id. It gives up after about 10 seconds. Each call replaces regTimer; each task stops
     * its own timer.
     */
    public void reportRegister(final String registerToken) {
        final Timer registerTimer = new Timer();
        regTimer = registerTimer;
        TimerTask timerTask = new TimerTask() {
            long t0 = System.currentTimeMillis();

            @Override
            public void run() {
                Log.d("adjustReport", "isInited-" + isInited + ",registToken-" + registerToken);
                // With a null token nothing is ever sent, and the task runs until the 10 second
                // limit.
                if (registerToken != null && isInited) {
                    String[] strings = new String[1];
                    // Reads the current user when the task fires, not when reportRegister was
                    // called.
                    strings[0] = String.valueOf(UniIndeSDK.getInstance().getCurrentUser().getId());
                    report("NewReg", registerToken, Utils.createParameterMapFromArray(strings));
                    registerTimer.cancel();
                }
                // Also runs after a send; calling Timer.cancel a second time has no further
                // effect.
                if (System.currentTimeMillis() - t0 > 10000) {
                    registerTimer.cancel();
                }
            }
        };
        regTimer.schedule(timerTask, 0, 1000);
    }
}
