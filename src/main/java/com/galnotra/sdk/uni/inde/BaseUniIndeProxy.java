/*
 * Base SDK proxy that connects the app's Application and game activity to a startup flow gated by
 * protocol consent, and to cloud save, item, payment and reporting calls. Every outcome reaches
 * observers as an Object array whose first element is an int code. onApplicationCreate runs init,
 * which reads manifest meta-data, creates the HttpsEngine and registers lifecycle callbacks that
 * forward only the game activity's events. showCommonProtocolDialog must run before saveRecord,
 * because it sets the preferences that saveRecord reads. Only an agreement starts
 * doInitAfterAgree, which loads the save and queries purchases. Server calls go through the post
 * helpers, which pick host and port by mIsDebug, and LilithRequestListener splits each JSON reply
 * into success or failure.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.galnotra.sdk.uni.inde.common.CommonResultListener;
import com.galnotra.sdk.uni.inde.common.DialogFragmentHelper;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ImageFileHelpler;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.network.HttpsEngine;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.BaseObservable;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.ReportCenter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUniIndeProxy implements IUniIndeInner {

    /**
     * Request code passed to requestPermissions; onMainActivityRequestPermissionsResult acts only
     * on results that carry this value.
     */
    private static final int REQUEST_PERMISSION = 23333;
    /**
     * Request code for the app-details settings screen opened from the permission dialog; it is
     * one above the permission code, so the two never collide.
     */
    private static final int REQUEST_SETTING_ACTIVITY = REQUEST_PERMISSION + 1;
    private static final String TAG = "BaseUniIndeProxy";
    /**
     * Shared hub for all results. Each notification is an Object array such as [5, true] or [1,
     * false, errCode, msg], with the int code first and the payload after it.
     */
    protected final BaseObservable<UniIndeSDKObserver> mObservable = new BaseObservable<UniIndeSDKObserver>();
    /**
     * When true, every post helper and getNotifyUrl target the test host and its ports instead of
     * a release host.
     */
    protected boolean mIsDebug;
    /**
     * Read from manifest meta-data in init; together with mAppId it selects the release host in
     * getReleaseHost and is sent as game_id.
     */
    public int mGameId;
    /**
     * Sent as app_id in every request and appended to the notify URL path.
     */
    public int mAppId;
    protected boolean mIsUnlock;
    protected Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Held weakly so this long-lived proxy does not keep the Application or activity alive; the
     * getters return null once either has been collected.
     */
    protected WeakReference<Application> mApplicationRef;
    protected WeakReference<Activity> mActivityRef;
    /**
     * Built once, on the first init, with default settings; checkUIConfig then fills its
     * orientation fields from the manifest.
     */
    protected UIConfig mPendingUIConfig;
    /**
     * Set only in doInitAfterAgree, so it stays null until the user has agreed to the protocol.
     */
    protected String mAndroidId;
    /**
     * Request helpers send this user's id as plat_uid and fall back to the Android ID while it is
     * null.
     */
    public User mCurrentUser;
    protected User mLastUser;
    /**
     * Fully qualified name of the activity whose lifecycle is forwarded; every callback compares
     * it exactly with activity.getClass().getName().
     */
    protected String mGameActivityClassName;
    /**
     * Created in init and destroyed in uninit; every post helper dereferences it, so requests made
     * before a successful init throw a NullPointerException.
     */
    protected HttpsEngine mHttpsEngine;
    //是否需要显示绑定手机号码按钮
    private boolean isShowPhoneLinkBtn = true;
    /**
     * Points at the protocol preferences file and is assigned only in showCommonProtocolDialog;
     * saveRecord reads it, so that method must have run first.
     */
    private SharedPreferences sharedPreferences;

    //是否加载了存档
    private boolean hasLoadSave = false;

    private Thread mThread;
    /**
     * Bundle captured when the game activity is created, later handed to doInitAfterAgree once the
     * user agrees.
     */
    private Bundle mSaveInstance;

    protected BaseUniIndeProxy() {

    }

    protected final Application getApplication() {
        return this.mApplicationRef == null ? null : this.mApplicationRef.get();
    }

    protected final Activity getActivity() {
        return this.mActivityRef == null ? null : this.mActivityRef.get();
    }

    /**
     * Keeps one step of history: setting A then B leaves mLastUser as A and mCurrentUser as B, and
     * setting null afterwards moves B into mLastUser.
     */
    protected final void setCurrentUser(User user) {
        this.mLastUser = this.mCurrentUser;
        this.mCurrentUser = user;
    }

    @Override
    public String getThirdPartyVersion(Context context) {
        return Utils.getStringMetaValue(context, "lilith_uni_inde_third_version");
    }

    @Override
    public String getChannelID(Context context) {
        // A null context yields null without touching the assets.
        if (null == context) {
            return null;
        }

        InputStream inputStream = null;
        try {
            // The channel comes from a properties file in assets; a missing file or key yields
            // null, and the finally block closes the stream on every path.
            inputStream = context.getAssets().open(
                    "lilith_uni_inde_channel.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty("lilith.uni.inde.channel", null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void init(Application application) {
        // Returns before any field is set, so mHttpsEngine stays unset and the post helpers and
        // uninit need a later successful init.
        if (application == null) {
            return;
        }
        mApplicationRef = new WeakReference<Application>(application);
        mGameActivityClassName = Utils.getStringMetaValue(application, "lilith_uni_inde_game_activity_class");
        // Without the meta-data key, the launcher activity is used; if the package has no launch
        // intent, the name stays empty and no lifecycle callbacks are registered.
        if (TextUtils.isEmpty(mGameActivityClassName)) {
            Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            if (launchIntent != null) {
                mGameActivityClassName = launchIntent.getComponent().getClassName();
            }
        }

        if (!TextUtils.isEmpty(mGameActivityClassName)) {
            // The callbacks object is made once and reused, so uninit can unregister the same
            // instance it added.
            if (mActivityLifecycleCallbacks == null) {
                mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        // Events from every other activity in the app are ignored, because the
                        // class name must match exactly.
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            // The bundle is stored before the hooks run, so the consent flow,
                            // which may finish much later, can still pass it on.
                            mSaveInstance = bundle;
                            // PreCreate runs before Create, so UniIndeJni is notified before
                            // mActivityRef is set.
                            onMainActivityPreCreate(activity, bundle);
                            onMainActivityCreate(activity, bundle);
                        }
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityStart(activity);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityResume(activity);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityPause(activity);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            onMainActivityStop(activity);
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (activity != null && mGameActivityClassName != null && mGameActivityClassName.equals(activity.getClass().getName())) {
                            // Mirrors creation: the PreDestroy hook, which notifies UniIndeJni,
                            // runs before onMainActivityDestroy.
                            onMainActivityPreDestroy(activity);
                            onMainActivityDestroy(activity);
                        }
                    }
                };
            }
            // Registration happens on every init call that finds a class name.
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        // A second init keeps the existing config instead of rebuilding it.
        if (mPendingUIConfig == null) {
            mPendingUIConfig = new UIConfig.Builder().build();
            checkUIConfig(application, mPendingUIConfig);
        }

        // Read on every init; mIsDebug then decides between test and release hosts in all post
        // helpers, and the ids feed the request parameters and getReleaseHost.
        mIsDebug = Utils.getMetaValue(application, Boolean.class, "lilith_uni_inde_debug", true);
        mAppId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_app_id", 0);
        mGameId = Utils.getMetaValue(application, Integer.class, "lilith_uni_inde_game_id", 0);
        mIsUnlock = false;

        // Each init builds a fresh engine, which uninit later destroys.
        mHttpsEngine = new HttpsEngine();
        mHttpsEngine.onCreate(application);
    }

    /**
     * Decides whether to show the protocol dialog by comparing the server's protocol version with
     * the last version stored locally. For example, with server version 3 and nothing stored, the
     * dialog is shown and 3 is stored at once; on the next launch with version 3, the dialog
     * appears again only if isAgreeProtocol is false.
     */
    public void showCommonProtocolDialog(final Activity activity, final IProtocolDialogResultListener listener) {
        // This is the only assignment of the field that saveRecord reads.
        sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
        WrapHttpsHelper.getInstance().postCheckVersionRequest(new IDialogResultListener<Integer>() {
            @Override
            public void onDataResult(final Integer version) {
                Log.e(TAG, "onDataResult: version = " + version);
                // -1 means no version has been stored yet, so any non-negative server version
                // shows the dialog.
                int localVersion = sharedPreferences.getInt("IS_SHOWED_PROTOCOL_TAG", -1);
                Log.e(TAG, "onDataResult: localVersion = " + localVersion);
                if (version > localVersion) {
                    // The version is stored before the user answers, so a refusal that exits still
                    // counts as seen; the next launch then falls through to the isAgreeProtocol
                    // check, which showProtocol has reset to false.
                    sharedPreferences.edit().putInt("IS_SHOWED_PROTOCOL_TAG", version).apply();

                    showProtocol(activity, new IProtocolDialogResultListener() {
                        @Override
                        public void onDataResult(final Object result) {
                            // The caller's listener is posted to the UI thread, while
                            // doInitAfterAgree runs on whichever thread delivered the answer.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDataResult(result);
                                }
                            });

                            // Any answer other than agree, compared case-insensitively, ends the
                            // whole process.
                            if ("agree".equalsIgnoreCase((String) result)) {
                                doInitAfterAgree(activity.getApplication(), activity, mSaveInstance);
                            } else {
                                System.exit(0);
                            }
                        }
                    });
                } else {
                    // Same version as last time: the dialog is needed only when the user has not
                    // yet agreed.
                    boolean protocolKey = sharedPreferences.getBoolean("isAgreeProtocol", false);
                    Log.e(TAG, "onDataResult: protocolKey = " + protocolKey);
                    if (!protocolKey) {
                        showProtocol(activity, new IProtocolDialogResultListener() {
                            @Override
                            public void onDataResult(final Object result) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDataResult(result);
                                    }
                                });

                                if ("agree".equalsIgnoreCase((String) result)) {
                                    doInitAfterAgree(activity.getApplication(), activity, mSaveInstance);
                                } else {
                                    System.exit(0);
                                }
                            }
                        });
                    } else {
                        // Already agreed: report agree without showing anything and continue
                        // startup.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDataResult("agree");
                            }
                        });

                        doInitAfterAgree(activity.getApplication(), activity, mSaveInstance);
                    }
                }

            }
        });
    }

    /**
     * Startup work that runs only after consent: it reads the Android ID, starts ReportCenter,
     * asks whether a phone is linked and then checks whether a save must be loaded.
     */
    private void doInitAfterAgree(Application application, Activity activity, Bundle bundle) {
        mAndroidId = Utils.getAndroidId(application);

        ReportCenter.init(application);
        WrapHttpsHelper.getInstance().isPhoneLinkedRequest(new IDialogResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean aBoolean) {
                // A linked phone hides the link button; the flag stays true until this reply
                // arrives.
                isShowPhoneLinkBtn = !aBoolean;
            }
        });
        onGameInstalled(activity);
    }

    /**
     * Fills only the orientation fields the caller left unset, from the main activity's manifest
     * orientation. For example, sensorLandscape gives isLandscape true and allowReverse true,
     * plain portrait gives false and false, and any other orientation leaves both fields unset.
     */
    private void checkUIConfig(Application application, UIConfig config) {
        if (config == null || application == null) {
            return;
        }
        ActivityInfo info = Utils.getMainActivityInfo(application);
        if (info == null) {
            return;
        }
        // The hasSet flags mark values chosen explicitly, and this method never overwrites them.
        if (!config.hasSetIsLandscape) {
            switch (info.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                    config.hasSetIsLandscape = true;
                    config.isLandscape = true;
                }
                break;

                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                    config.hasSetIsLandscape = true;
                    config.isLandscape = false;
                }
                break;
            }
        }

        // Fixed orientations forbid reversing, while the sensor variants allow it.
        if (!config.hasSetAllowReverse) {
            switch (info.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                    config.hasSetAllowReverse = true;
                    config.allowReverse = false;
                }
                break;

                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                    config.hasSetAllowReverse = true;
                    config.allowReverse = true;
                }
                break;
            }
        }
    }

    /**
     * Unregisters the lifecycle callbacks and destroys the engine; it needs a prior successful
     * init, because mHttpsEngine is dereferenced unconditionally.
     */
    public void uninit(Application application) {
        if (mActivityLifecycleCallbacks != null && application != null) {
            application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

        mHttpsEngine.onDestroy();
    }


    /**
     * Only the listed app and game id pairs map to the first release host; every other pair,
     * including ids left at 0, gets the default host. It is consulted only when mIsDebug is false.
     */
    private String getReleaseHost() {
        if (mAppId == 7597575 && mGameId == 10047) {
            return "uni.game-vendor.example";
        }

        if (mAppId == 5252712 && mGameId == 10045) {
            return "uni.game-vendor.example";
        }

        if (mAppId == 8428013 && mGameId == 10047) {
            return "uni.game-vendor.example";
        }

        if (mAppId == 4644096 && mGameId == 10045) {
            return "uni.game-vendor.example";
        }

        if (mAppId == 3011118 && mGameId == 10045) {
            return "uni.game-vendor.example";
        }

        return "uni-cn.game-vendor.example";
    }

    /************************* IUniIndeInner接口方法 ********************************/
    @Override
    public void onApplicationCreate(Application application) {
        // init runs first, then WrapHttpsHelper is set up with the SDK type from getType.
        this.init(application);
        WrapHttpsHelper.getInstance().init(application, getType());
    }

    @Override
    public void onApplicationattachBaseContext(Application application) {
    }

    @Override
    public void onApplicationTerminate(Application application) {
        this.uninit(application);
    }

    @Override
    public void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState) {
        UniIndeJni.onMainActivityCreate(activity);
    }

    @Override
    public void onMainActivityCreate(Activity activity, Bundle savedInstanceState) {
        // getActivity reads this later, for example when the permission dialog is shown from a
        // posted runnable.
        this.mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onMainActivityStart(Activity activity) {

    }

    @Override
    public void onMainActivityResume(Activity activity) {

    }

    @Override
    public void onMainActivityNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onMainActivityPause(Activity activity) {

    }

    @Override
    public void onMainActivityStop(Activity activity) {

    }

    @Override
    public void onMainActivityRestart(Activity activity) {

    }

    @Override
    public void onMainActivityPreDestroy(Activity activity) {
        UniIndeJni.onMainActivityDestory(activity);
    }

    @Override
    public void onMainActivityDestroy(Activity activity) {

    }

    /**
     * Reports [5, true] at once below Android M, for a null activity, or when nothing needs
     * asking. Otherwise it collects the denied sensitive permissions. If any of them needs a
     * rationale, only the explanation dialog is shown and the system request is skipped. For
     * example, camera denied with a rationale plus location denied without one shows the dialog
     * only.
     */
    @Override
    public void checkPermissions(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            String[] declaredPermissions = Utils.getManifestDeclaredPermissions(activity);
            if (declaredPermissions == null || declaredPermissions.length == 0) {
                this.mObservable.notifyObservers(new Object[]{5, true});
                return;
            }

            final Set<String> requestPermissions = new HashSet<String>();
            final Set<String> rationalePermissions = new HashSet<String>();

            for (String perm : declaredPermissions) {
                // Empty names and non-sensitive permissions are skipped even when denied.
                if (!TextUtils.isEmpty(perm) && Utils.isSensitivePermission(perm) && activity.checkSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions.add(perm);

                    if (activity.shouldShowRequestPermissionRationale(perm)) {
                        rationalePermissions.add(perm);
                    }
                }
            }

            if (!rationalePermissions.isEmpty()) {
                // The dialog is posted to the main looper so that it is created on the main
                // thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog uses the stored game activity rather than the argument; if
                        // that activity is gone, nothing is shown and no result is posted.
                        showPermissionRequestDialog(getActivity(), rationalePermissions.toArray(new String[rationalePermissions.size()]));
                    }
                });
                return;
            }

            if (!requestPermissions.isEmpty()) {
                // The grant result comes back through onMainActivityRequestPermissionsResult with
                // REQUEST_PERMISSION.
                activity.requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), REQUEST_PERMISSION);
            } else {
                this.mObservable.notifyObservers(new Object[]{5, true});
            }
            return;
        }

        this.mObservable.notifyObservers(new Object[]{5, true});
    }

    @Override
    public void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                       int[] grantResults) {
        // Only this request code is handled; results for other codes are ignored.
        if (requestCode == REQUEST_PERMISSION) {
            // A single denial reports [5, false], while a null grantResults array counts as all
            // granted.
            if (grantResults != null) {
                for (int res : grantResults) {
                    if (res == PackageManager.PERMISSION_DENIED) {
                        this.mObservable.notifyObservers(new Object[]{5, false});
                        return;
                    }
                }
            }

            this.mObservable.notifyObservers(new Object[]{5, true});
        }
    }

    /**
     * Shows an explanation listing the permissions' labels with a button to the app settings; it
     * returns true only when the dialog was actually shown.
     */
    protected boolean showPermissionRequestDialog(Activity activity,
                                                  String[] permissions) {
        if (activity == null) {
            return false;
        }

        // Labels are joined with a full-width comma, so two labels A and B give "A，B"; permissions
        // without info are skipped.
        StringBuilder sb = new StringBuilder();
        if (permissions != null) {
            for (int i = 0; i < permissions.length; ++i) {
                PermissionInfo info = Utils.getPermissionInfo(activity,
                        permissions[i]);
                if (info != null) {
                    String labelStr = activity.getString(info.labelRes);
                    if (!TextUtils.isEmpty(labelStr)) {
                        sb.append(labelStr);
                        if (i < permissions.length - 1) {
                            sb.append("，");
                        }
                    }
                }
            }
        }

        AlertDialog permissionDialog = Utils.getDeviceAlertBuilder(activity).setCancelable(true)
                .setMessage(activity.getString(R.string.lilith_uni_inde_sdk_permission_request, Utils.getAppName(activity), sb.toString()))
                .setPositiveButton(R.string.lilith_uni_inde_sdk_permission_request_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Activity currentActivity = getActivity();

                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    currentActivity.getPackageName(), null);
                            intent.setData(uri);
                            // The settings screen is started for result with
                            // REQUEST_SETTING_ACTIVITY; no observer result is posted on this path.
                            currentActivity.startActivityForResult(intent, REQUEST_SETTING_ACTIVITY);

                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).setNegativeButton(R.string.lilith_uni_inde_sdk_permission_request_negative_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity currentActivity = getActivity();

                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            try {
                                // cancel triggers the OnCancelListener, which posts [5, false], so
                                // the return prevents reporting twice.
                                dialog.cancel();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached when the activity is gone or cancel threw, so the refusal is
                        // still reported.
                        BaseUniIndeProxy.this.mObservable.notifyObservers(new Object[]{5, false});
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Both the back key and the negative button end here, because the dialog
                        // is cancelable.
                        BaseUniIndeProxy.this.mObservable.notifyObservers(new Object[]{5, false});
                    }
                }).create();
        // Touches outside the dialog do not cancel it, so only explicit actions produce a result.
        permissionDialog.setCanceledOnTouchOutside(false);
        try {
            // A finishing activity cannot host the dialog; failures to show it are caught and
            // reported by returning false.
            if (!activity.isFinishing()) {
                permissionDialog.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onGameStart(Activity activity) {
    }

    /**
     * Uses its own preference file, whose gameinstall flag is set only after a save has loaded
     * successfully.
     */
    private void onGameInstalled(Activity activity) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("gameinstall_sharePererence", Context.MODE_PRIVATE);
        boolean gameinstall = sharedPreferences.getBoolean("gameinstall", false);
        if (!gameinstall) {
            // No save loaded on an earlier run: fetch the save and query purchased items.
            loadSave(sharedPreferences);
            checkItemIdIsValid(activity, "");
        } else {
            // A save loaded on an earlier run, so saveRecord may upload without waiting.
            hasLoadSave = true;
        }
    }

    /**
     * On success it sets the flag, wakes any saveRecord thread waiting on this proxy and posts
     * [10, info]; a failure changes nothing, so hasLoadSave stays false.
     */
    private void loadSave(final SharedPreferences sharedPreferences) {
        WrapHttpsHelper.getInstance().onGameStartLoadSave(new CommonResultListener<Boolean>() {
            @Override
            public void onDataResult(Boolean aBoolean, String info) {
                if (aBoolean) {
                    // Until a save has loaded, each start tries again.
                    sharedPreferences.edit().putBoolean("gameinstall", true).apply();
                    // notifyAll must hold this object's monitor, which is the same monitor
                    // saveRecord's worker waits on.
                    synchronized (BaseUniIndeProxy.this) {
                        hasLoadSave = true;
                        BaseUniIndeProxy.this.notifyAll();
                    }
                    Log.i(TAG, "======load save game info");
                    mObservable.notifyObservers(new Object[]{10, info});
                }

            }
        });
    }

    /**
     * Does nothing until the user has agreed. Otherwise a worker uploads the data, first waiting
     * on this proxy's monitor when no save has loaded yet. Either loadSave's success or a second
     * thread after 10 seconds wakes it. For example, called at 0 s with a load that finishes at 3
     * s, the upload starts at 3 s; if the load never finishes, it starts at about 10 s.
     */
    @Override
    public void saveRecord(final String data) {
        Log.d(TAG, "saveRecord:");
        if (!sharedPreferences.getBoolean("isAgreeProtocol", false)) {
            Log.d(TAG, "saveRecord: no agree protocol");
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseUniIndeProxy.this) {
                    if (!hasLoadSave) {
                        try {
                            // wait releases the monitor so that loadSave's synchronized block can
                            // run and set hasLoadSave.
                            BaseUniIndeProxy.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Uploads even when the timer, rather than a loaded save, woke the worker.
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean aBoolean) {
                                if (aBoolean) {
                                    Log.i(TAG, "======save game info1");
                                }
                            }
                        });
                    } else {
                        WrapHttpsHelper.getInstance().saveGameInfoToServer(data, new IDialogResultListener<Boolean>() {
                            @Override
                            public void onDataResult(Boolean aBoolean) {
                                if (aBoolean) {
                                    Log.i(TAG, "======save game info2");
                                }
                            }
                        });
                    }
                }
            }
        });
        t.start();

        // 最多等待10秒后唤醒等待存档加载的线程
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 10000 ms bounds the wait; an interruption skips the wake-up.
                    Thread.sleep(10000L);
                    synchronized (BaseUniIndeProxy.this) {
                        BaseUniIndeProxy.this.notifyAll();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t1.start();

    }

    /**
     * A true value stored under the item id in this preference file skips the server query;
     * otherwise any purchased items found are posted as [9, items].
     */
    private void checkItemIdIsValid(final Activity activity, final String itemId) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("itemIdSharePerference", Context.MODE_PRIVATE);
        boolean isChecked = sharedPreferences.getBoolean(itemId, false);
        if (isChecked) {
            return;
        }
        checkItemIdFromServer(activity, itemId, "", new ItemIdCheckResultListener() {
            @Override
            public void itemIdCheckCallBack(boolean hasItemIdChecked, String[] items, String itemId) {
                // items is non-null only when the server returned at least one entry.
                if (hasItemIdChecked && items != null){
                    mObservable.notifyObservers(new Object[]{9, items});
                }
            }
        });
    }

    @Override
    public void startLogin(Activity activity, LoginConfig config) {
        //index 没有登录流程
    }

    /**
     * Rejects a null activity or request with [1, false, -23, null]; for SDK types whose name does
     * not contain google, nothing else happens here.
     */
    @Override
    public void startPay(Activity activity, PayRequest request, UIConfig config) {
        Log.i(TAG, "ready to pay, order id = startPay");
        if (activity == null || request == null) {
            this.mObservable.notifyObservers(new Object[]{1, false, -23, null});
            return;
        }
        if (this.getType().getName().toLowerCase().contains("google")) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "ready to pay, order id = " + request.getOrderId());
                    BaseUniIndeProxy.this.startPay(activity, request, config);
                }
            });
        }
    }

    /**
     * Applies the stored discount, asks the server for an order id and then starts payment with
     * that id. For example, price 600 with "0.8" stored under the internal item id gives 480, and
     * 599 gives 479 because the cast truncates. With nothing stored, the rate stays 1.
     */
    @Override
    public void startPayWithApplyingOrderId(final Activity activity, final PayRequest request, final UIConfig config) {
        Log.i(TAG, "ready to pay, order id = startPayWithApplyingOrderId");
        if (activity == null || request == null) {
            this.mObservable.notifyObservers(new Object[]{1, false, -23, null});
            return;
        }

        // The caller's request is copied, so its own price and order id stay unchanged.
        final PayRequest.Builder copyedBuilder = request.copyToBuilder();
        JSONObject extensionObj = new JSONObject();
        try {
            // The internal item id travels inside a JSON extension string.
            extensionObj.put("internal_item_id", request.getInternalItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //折扣率
        copyedBuilder.setExtension(extensionObj.toString());
        SharedPreferences sharedPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
        String discount = sharedPreferences.getString(request.getInternalItemId(), "1");
        // The stored string is parsed as a float; a value that is not a number throws
        // NumberFormatException here.
        float discountRate = Float.valueOf(discount);
        copyedBuilder.setPrice((int)(request.getPrice() * discountRate));
        PayRequest discountedRequest = copyedBuilder.build();


        // The extension string fills the partner code slot, so it is sent as ext; no data
        // parameter is added because params is null.
        this.postLilithOrderIdRequest(discountedRequest.getPrice(), discountedRequest.getExtension(), null, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                // The server's serial becomes the order id, and payment starts on the main thread.
                if (data != null && data.has("serial")) {
                    String orderId = data.optString("serial");
                    copyedBuilder.setOrderId(orderId);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PayRequest newRequest = copyedBuilder.build();
                            Log.i(TAG, "ready to pay, order id = " + newRequest.getOrderId());
                            BaseUniIndeProxy.this.startPay(activity, newRequest, config);
                        }
                    });
                } else {
                    // A reply without a serial posts [1, false, -1, null]; a transport or server
                    // error posts its own code and message instead.
                    Log.e(TAG, "order id request data response = " + (data == null ? "null" : data.toString()));
                    BaseUniIndeProxy.this.mObservable.notifyObservers(new Object[]{1, false, -1, null});
                }
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                BaseUniIndeProxy.this.mObservable.notifyObservers(new Object[]{1, false, errCode, msg});
            }
        });
    }

    @Override
    public void switchAccount(Activity activity, LoginConfig config) {
        //index 没有切换流程
    }

    @Override
    public void quitLogin(Activity activity, UIConfig config) {
        //index 没有退出流程
    }

    /**
     * These capability flags are constants: login, account switch, quit, exit and SKU query report
     * false, while pay, gift code and phone linking report true.
     */
    @Override
    public boolean isLoginValid() {
        //index 没有登录流程
        return false;
    }

    @Override
    public boolean isSwitchAccountValid() {
        //index 不需要支持切换账号
        return false;
    }

    @Override
    public boolean isQuitLoginValid() {
        //index没有退出流程
        return false;
    }

    @Override
    public boolean isPayValid() {
        return true;
    }

    @Override
    public boolean isGiftCodeValid() {
        return true;
    }

    @Override
    public boolean isLinkPhoneValid() {
        return true;
    }

    @Override
    public boolean isExitValid() {
        //index无退出流程
        return false;
    }

    @Override
    public boolean isQuerySkuValid() {
        //不需要
        return false;
    }

    @Override
    public void addObserver(UniIndeSDKObserver o) {
        this.mObservable.addObserver(o);
    }

    @Override
    public void removeObserver(UniIndeSDKObserver o) {
        this.mObservable.deleteObserver(o);
    }

    @Override
    public User getCurrentUser() {
        return this.mCurrentUser;
    }

    @Override
    public User getLastUser() {
        return this.mLastUser;
    }

    /**
     * 上报购买的道具给后台，成功后重置该道具的折扣记录
     *
     * @param activity
     * @param productId 付费的itemId
     * @param orderId   付费成功的 orderId
     */
    public void reportPaySuccToServer(Activity activity, String productId, String orderId, String des) {

        // When nobody is logged in, plat_uid falls back to the Android ID, so it can equal
        // android_id.
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("plat", getType() == null ? null : getType().getName());
        requestParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser
                        .getId());
        requestParams.put("android_id", Utils.getAndroidId(activity));

        requestParams.put("item_id", productId);

        requestParams.put("order_id", orderId);

        postLilithRequest("/pay/new_report_single_pay", requestParams,
                new Bundle(), new LilithRequestListener() {

                    @Override
                    protected void onSuccess(JSONObject data, Bundle extra) {
                        // On success the item's discount resets to "1", so the next
                        // startPayWithApplyingOrderId charges the full price; a failed report
                        // leaves the discount stored.
                        try {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                            String discount = sharedPreferences.getString(productId, "1");
                            if (!discount.equals("1")) {
                                //重置读取记录
                                sharedPreferences.edit().putString(productId, "1").apply();
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "reportPaySuccToServer exception" + e.getMessage());
                        }
                        Log.i(TAG, "reportPaySuccToServer onSuccess");
                    }

                    @Override
                    protected void onFail(int errCode, String msg, Bundle extraData) {
                        Log.i(TAG, "reportPaySuccToServer onFail");
                    }

                });
    }

    /**
     * Same report and discount reset as reportPaySuccToServer, but sent through
     * postLilithGooglePayRequest, which uses port 9443 in debug instead of 7443.
     */
    public void reportPayGoogleSuccToServer(Activity activity, final String productId, final String orderId, String des) {

        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("plat", getType() == null ? null : getType().getName());
        requestParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser
                        .getId());
        requestParams.put("android_id", Utils.getAndroidId(activity));
        requestParams.put("item_id", productId);
        requestParams.put("order_id", orderId);

        postLilithGooglePayRequest("/pay/new_report_single_pay", requestParams,
                new Bundle(), new LilithRequestListener() {

                    @Override
                    protected void onSuccess(JSONObject data, Bundle extra) {
                        try {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("discount_sharePerference", Context.MODE_PRIVATE);
                            String discount = sharedPreferences.getString(productId, "1");
                            if (!discount.equals("1")) {
                                //重置读取记录
                                sharedPreferences.edit().putString(productId, "1").apply();
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "reportPaySuccToServer exception" + e.getMessage());
                        }
                        Log.i(TAG, "reportPaySuccToServer onSuccess");
                    }

                    @Override
                    protected void onFail(int errCode, String msg, Bundle extraData) {
                        Log.i(TAG, "reportPaySuccToServer onFail errorCode = " + errCode + ", msg = " + msg);
                    }

                });
    }

    /**
     * Queries purchased items and calls back with (found, items, matchedId). For example, data
     * [{item_id:"a"},{item_id:"b"}] with itemId "b" gives (true, ["a","b"], "b"), and with "c"
     * gives (true, ["a","b"], ""). A non-success result, an empty array or a transport failure
     * gives (false, null, "").
     */
    @Override
    public void checkItemIdFromServer(final Activity activity, String itemId, String des, final ItemIdCheckResultListener itemIdCheckResultListener) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("plat", getType() == null ? null : getType().getName());
        requestParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser
                        .getId());
        requestParams.put("android_id", Utils.getAndroidId(activity));

        requestParams.put("item_id", itemId);

        postLilithRequest("/pay/new_query_single_pay", requestParams,
                new Bundle(), new LilithRequestListener() {

                    @Override
                    protected void onSuccess(JSONObject data, Bundle extra) {
                        if (data.optString("result").equals("success")) {
                            JSONArray jsonArr = data.optJSONArray("data");
                            if (jsonArr.length() == 0) {
                                itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
                                return;
                            }

                            boolean hasItemIdChecked = false;
                            String[] items = new String[jsonArr.length()];
                            String checkedItemId = "";
                            for (int i = 0, jsonArrLength = jsonArr.length(); i < jsonArrLength; i++) {
                                JSONObject itemObject = jsonArr.optJSONObject(i);
                                items[i] = itemObject.optString("item_id");
                                if (itemObject.optString("item_id").equals(itemId)) {
                                    checkedItemId = itemId;
                                }
                                // hasItemIdChecked only means the list was non-empty;
                                // checkedItemId shows whether itemId itself was found.
                                hasItemIdChecked = true;
                            }
                            itemIdCheckResultListener.itemIdCheckCallBack(hasItemIdChecked, items, checkedItemId);

                        } else {
                            itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
                        }
                    }

                    @Override
                    protected void onFail(int errCode, String msg, Bundle extraData) {
                        itemIdCheckResultListener.itemIdCheckCallBack(false, null, "");
                    }

                });
    }

    /**
     * Returns the logged-in user's id, or the Android ID when there is none, the same rule the
     * requests use for plat_uid.
     */
    protected String getUserId(Activity activity) {
        if (mCurrentUser == null) {
            return Utils.getAndroidId(activity);
        }
        return mCurrentUser.getId();
    }

    public void userIllegalAndCloseGame(Activity activity) {
        DialogFragmentHelper.showIllegalUser(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String s) {
                // The process exits only when the dialog reports closeGame.
                if ("closeGame".equals(s)){
                    System.exit(0);
                }
            }
        });

    }


    /**
     * 查询掉单信息
     *
     * @param activity                  节点
     * @param listener 查询成功后的回调
     */
    public void checkDropOrder(final Activity activity, final IDialogResultListener<String> listener) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("plat", getType() == null ? null : getType().getName());
        requestParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser
                        .getId());
        requestParams.put("android_id", Utils.getAndroidId(activity));

        // Only a success result reaches the listener, with the data field as a string; failures
        // and other results call nothing.
        postLilithRequest("/pay/query_pay_detail", requestParams,
                new Bundle(), new LilithRequestListener() {

                    @Override
                    protected void onSuccess(JSONObject data, Bundle extra) {

                        if ("success".equals(data.optString("result"))) {
                            listener.onDataResult(data.optString("data"));
                        }
                    }

                    @Override
                    protected void onFail(int errCode, String msg, Bundle extraData) {
                    }
                });
    }

    /**
     * Same query as checkDropOrder, but against the app host through postAppLilithRequest and a
     * different path; again only success reaches the listener.
     */
    public void checkDropOrderWechatAndAlipay(final Activity activity, final IDialogResultListener<String> listener) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("app_id", String.valueOf(mAppId));
        requestParams.put("plat", getType() == null ? null : getType().getName());
        requestParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(activity) : mCurrentUser
                        .getId());
        requestParams.put("android_id", Utils.getAndroidId(activity));

        postAppLilithRequest("api/sdk/pay/query_single_charge_detail", requestParams,
                new Bundle(), new LilithRequestListener() {

                    @Override
                    protected void onSuccess(JSONObject data, Bundle extra) {

                        if ("success".equals(data.optString("result"))) {

                            listener.onDataResult(data.optString("data"));
                        }
                    }

                    @Override
                    protected void onFail(int errorCode, String msg, Bundle extraData) {

                    }
                });
    }


    @Override
    public void shareImage(final Activity activity, final String imagePath) {
        // Uses the default watermark file name.
        ImageFileHelpler.shareImage(activity, imagePath, "lilith_inde_water_mark.png");
    }

    @Override
    public void shareImage(final Activity activity, final String imagePath, String fileName) {
        ImageFileHelpler.shareImage(activity, imagePath, fileName);
    }

    @Override
    public boolean shouldShowLinkPhoneButton() {
        // Reflects the asynchronous phone-link reply; it stays true until that reply says a phone
        // is linked.
        return isShowPhoneLinkBtn;
    }

    @Override
    public void linkPhone(Activity activity) {

        DialogFragmentHelper.showLinkPhoneDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String s) {
                // The string false means no result; any other value is posted as [7, s].
                if (s.equals("false"))
                    return;
                mObservable.notifyObservers(new Object[]{7, s});
            }
        }, false);
    }

    @Override
    public void redeemGiftCode(final Activity activity) {
        DialogFragmentHelper.showCdkeyDialog(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String s) {
                // Same rule for gift codes, posted as [8, s].
                if (s.equals("false"))
                    return;
                mObservable.notifyObservers(new Object[]{8, s});
            }
        }, true);
    }

    @Override
    public void querySkus(String[] skus) {
    }


    /**
     * Shows the protocol dialog and records isAgreeProtocol. The reset to false below runs right
     * after the dialog is requested, before the user can answer. So a user who agreed earlier
     * counts as not agreed until agreeing again, and only an agree answer writes true.
     */
    @Override
    public void showProtocol(final Activity activity) {
        DialogFragmentHelper.showProcol(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String s) {
                if ("agree".equals(s)) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isAgreeProtocol", true);
                    // commit writes synchronously, so the flag is stored before observers receive
                    // [13, s].
                    editor.commit();
                }
                // Every answer, agree or not, is posted as [13, s].
                mObservable.notifyObservers(new Object[]{13, s});
            }
        });
        SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAgreeProtocol", false);
        editor.commit();
    }

    @Override
    public void showProtocol(final Activity activity, final IProtocolDialogResultListener listener) {
        DialogFragmentHelper.showProcol(activity.getFragmentManager(), new IDialogResultListener<String>() {
            @Override
            public void onDataResult(String s) {
                if ("agree".equals(s)) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isAgreeProtocol", true);
                    editor.commit();
                }
                mObservable.notifyObservers(new Object[]{13, s});
                // Observers hear first, then the caller's listener, which in
                // showCommonProtocolDialog decides between startup and exit.
                listener.onDataResult(s);
            }
        });
        SharedPreferences sharedPreferences = activity.getSharedPreferences("protocol_sharePererence", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAgreeProtocol", false);
        editor.commit();
    }

    @Override
    public void reportEvent(String eventName, String... parameters) {
        Log.e("reportEvent", "reportEvent===" + eventName);
        if (null != parameters) {
            for (String s : parameters) {
                Log.e("reportEvent", "reportEvent==i=" + s);
            }
        } else {
            Log.e("reportEvent", "reportEvent==null=");
        }


        Log.e("reportEvent", "LogManager==null=");

        // Utils.createParameterMapFromArray turns the variable parameters into a map for
        // ReportCenter; a null array is passed on as well.
        ReportCenter.report(eventName, Utils.createParameterMapFromArray(parameters));

        Log.e("reportEvent", "ReportCenter==null=");


    }

    @Override
    public void exit(Activity activity, UIConfig config) {
        //index 没有退出流程
    }

    /**
     * Parses the server's JSON envelope. For example, {"error":{"code":1011,"message":"x"}} gives
     * code 1011 and message x, and an error object without code gives -1 and null. No error key
     * gives 0, and text that is not JSON gives -1 with null data.
     */
    protected static final class JsonResponse {
        public static final JsonResponse parseData(String jsonResponse) {
            JsonResponse response = new JsonResponse(jsonResponse);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response.jsonResponse);
                // data is set before the error check, so an error reply still exposes its body
                // through getData.
                response.data = jsonObject;

                if (jsonObject.has("error")) {
                    response.errCode = -1;
                    response.errMsg = null;
                    // getJSONObject throws when error is not an object; the catch then sets -1.
                    JSONObject errorObj = jsonObject.getJSONObject("error");
                    if (errorObj != null && errorObj.has("code")) {
                        response.errCode = errorObj.getInt("code");
                        response.errMsg = errorObj.getString("message");
                    }
                } else {
                    response.errCode = 0;
                    response.errMsg = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();

                response.errCode = -1;
                response.errMsg = null;
            }

            return response;
        }

        private String jsonResponse;
        private JSONObject data;
        private int errCode;
        private String errMsg;

        private JsonResponse(String response) {
            jsonResponse = response;
        }

        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getJsonResponse() {
            return jsonResponse;
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * Success needs all three conditions, so {"error":{}}, which leaves code -1, counts as a
         * failure.
         */
        public boolean isSuccess() {
            return data != null && errMsg == null && errCode == 0;
        }
    }

    protected void postLilithRequest(String path, Map<String, String> params,
                                     Bundle extra, LilithRequestListener listener) {
        // Debug targets the test host on port 7443, and release uses getReleaseHost on port 443.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : getReleaseHost(), mIsDebug ? 7443 : 443, path,
                params, extra, listener);
    }

    protected void postLilithGoogleRequest(String path, Map<String, String> params,
                                           Bundle extra, LilithRequestListener listener) {
        // In release this passes port 0 rather than 443, on a fixed app host instead of
        // getReleaseHost.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : "app.game-vendor.example", mIsDebug ? 7443 : 0, path,
                params, extra, listener);
    }

    protected void postLilithGooglePayRequest(String path, Map<String, String> params,
                                              Bundle extra, LilithRequestListener listener) {
        // Debug uses port 9443; release matches postLilithGoogleRequest.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : "app.game-vendor.example", mIsDebug ? 9443 : 0, path,
                params, extra, listener);
    }

    protected void postAppLilithRequest(String path, Map<String, String> params,
                                        Bundle extra, LilithRequestListener listener) {
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : "app.game-vendor.example", mIsDebug ? 7443 : 0, path,
                params, extra, listener);
    }

    protected void postLilithRequest(String path, Map<String, String> params,
                                     Bundle extra, int tag, LilithRequestListener listener) {
        // Same host and port choice as the first overload, with a tag forwarded to the engine.
        mHttpsEngine.postHttpRequestAsync("https",
                mIsDebug ? "apptest.game-vendor.example" : getReleaseHost(), mIsDebug ? 7443 : 443, path,
                params, extra, tag, listener);
    }

    /**
     * Sends a purchase's data and signature, with device and package identity, to the charge
     * report path; extra is null.
     */
    protected void postLilithReportChargeRequest(String inAppPurchaseData, String inAppDataSignature,
                                                 String requestId, LilithRequestListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", getChannelID(getApplication()));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("app_id", String.valueOf(mAppId));
        params.put("game_id", String.valueOf(mGameId));
        params.put("package_name", Utils.getPackageName(getApplication()));
        params.put("version_code",
                String.valueOf(Utils.getVersionCode(getApplication())));
        params.put("device_id", Utils.getAndroidId(getApplication()));
        params.put("in_app_purchase_data", inAppPurchaseData);
        params.put("in_app_data_signature", inAppDataSignature);
        params.put("request_id", requestId);

        postLilithRequest("/pay/report_charge", params, null, listener);
    }

    /**
     * Authenticates the platform account and, on success, stores the resulting User as current
     * before calling the caller's listener.
     */
    protected void postLilithAuthRequest(final String platUin,
                                         final String platToken, Map<String, String> passThrough, Bundle extra,
                                         final LilithRequestListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        if (passThrough != null && !passThrough.isEmpty()) {
            // passThrough entries go in first, so any of them sharing a fixed key such as app_id
            // is overwritten below.
            params.putAll(passThrough);
        }

        params.put("channel_id", getChannelID(getApplication()));
        params.put("plat", getType() == null ? null : getType().getName());
        params.put("app_id", String.valueOf(mAppId));
        params.put("game_id", String.valueOf(mGameId));
        params.put("package_name", Utils.getPackageName(getApplication()));
        params.put("version_code",
                String.valueOf(Utils.getVersionCode(getApplication())));

        params.put("plat_uin", platUin);
        params.put("plat_token", platToken);

        // A null APK comment is sent as an empty string.
        params.put("apk_comment", Utils.getApkComment(getApplication()) == null ? "" : Utils.getApkComment(getApplication()));

        postLilithRequest("/auth", params, extra, new LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                if (data == null) {
                    if (listener != null) {
                        listener.onFail(-1, (String) null, extra);
                    }
                    return;
                }

                String userName = null;
                String avatar = null;
                // Name and avatar come from the reply first and fall back to extra only when
                // empty.
                if (data.has("name")) {
                    userName = data.optString("name");
                }

                if (data.has("avatar")) {
                    avatar = data.optString("avatar");
                }

                if (extra != null) {
                    if (TextUtils.isEmpty(userName)
                            && extra.containsKey("name")) {
                        userName = extra.getString("name");
                    }

                    if (TextUtils.isEmpty(avatar)
                            && extra.containsKey("avatar")) {
                        avatar = extra.getString("avatar");
                    }
                }

                User.Builder builder = new User.Builder();
                builder.setId(data.optString("plat_uin"));
                builder.setToken(data.optString("plat_token"));
                builder.setUserName(userName);
                builder.setAvatarUrl(avatar);

                // setCurrentUser moves the previous current user into mLastUser.
                setCurrentUser(builder.build());

                if (listener != null) {
                    listener.onSuccess(data, extra);
                }
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                // Error 1011 is passed on as -100 with a null message; every other code passes
                // through unchanged.
                if (errCode == 1011) {
                    if (listener != null) {
                        listener.onFail(-100, (String) null, extra);
                        return;
                    }
                }

                if (listener != null) {
                    listener.onFail(errCode, msg, extra);
                }
            }
        });
    }

    /**
     * Builds "/pay/callback/<type>/<appId>" on the host and port that match mIsDebug. For example,
     * release https with type foo and app id 12 gives the release host on 443 with path
     * /pay/callback/foo/12. Release http uses no explicit port, and debug http uses 8070.
     */
    protected String getNotifyUrl(String protocolName) {
        StringBuilder sb = new StringBuilder();
        sb.append("/pay/callback");
        SDKType type = getType();
        if (type != null) {
            String sdkType = type.getName();
            // An empty or missing type name is left out, giving /pay/callback/<appId>.
            if (!TextUtils.isEmpty(sdkType)) {
                sb.append('/');
                sb.append(sdkType);
            }
        }

        sb.append('/');
        sb.append(mAppId);
        int port = 0;
        if (mIsDebug) {
            port = "http".equals(protocolName) ? 8070 : 7443;
        } else {
            port = "http".equals(protocolName) ? 0 : 443;
        }
        URL url = null;
        try {
            // Port 0 selects the URL constructor without a port, so the protocol's default port
            // applies.
            if (port == 0) {
                url = new URL(protocolName, mIsDebug ? "apptest.game-vendor.example" : getReleaseHost(), sb.toString());
            } else {
                url = new URL(protocolName, mIsDebug ? "apptest.game-vendor.example" : getReleaseHost(), port, sb.toString());
            }
            return url.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Reached only when URL rejects the protocol name.
        return null;
    }

    /**
     * Reads the key "lilith_uni_inde_" + type name + "_" + suffix; for example, type foo with
     * suffix key reads lilith_uni_inde_foo_key. getType must not be null here.
     */
    protected <T> T getMetaParameter(String suffix, Class<T> clazz) {
        return Utils.getMetaValue(getApplication(), clazz, "lilith_uni_inde_"
                + getType().getName() + "_" + suffix);
    }

    /**
     * Adapter that turns HttpsEngine's raw callbacks into parsed data or an error code; subclasses
     * implement only the two protected methods.
     */
    public static abstract class LilithRequestListener implements
            HttpsEngine.HttpRequestListener {
        /**
         * Holds the last parsed reply for getResponseData; it is null until onSuccess has run.
         */
        private JsonResponse jsonResponse;

        protected JSONObject getResponseData() {
            if (jsonResponse == null) {
                return null;
            }

            return jsonResponse.getData();
        }

        @Override
        public final void onSuccess(int statusCode, String responseResult,
                                    Bundle extra) {

            // A reply delivered as success can still fail: when its JSON holds an error or is
            // invalid, the failure path runs with the parsed code.
            jsonResponse = JsonResponse.parseData(responseResult);
            if (jsonResponse.isSuccess()) {
                onSuccess(jsonResponse.getData(), extra);
            } else {
                onFail(jsonResponse.getErrCode(), jsonResponse.getErrMsg(),
                        extra);
            }
        }

        @Override
        public final void onFail(int statusCode, Exception e, Bundle extra) {
            // Transport errors use code -2 with the throwable's text joined by newlines.
            onFail(-2, Utils.parseThrowableToString(e, "\n"), extra);
        }

        protected abstract void onSuccess(JSONObject data, Bundle extra);

        protected abstract void onFail(int errCode, String msg, Bundle extra);
    }

    /**
     * Requests a payment order: params become JSON and then Base64 in data, and a null partner
     * code is sent as an empty ext.
     */
    protected void postLilithOrderRequest(final JSONObject params,
                                          final String partnerCode, final LilithRequestListener listener) {
        String code = partnerCode == null ? "" : partnerCode;

        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("channel_id", getChannelID(getApplication()));
        reqParams.put("plat", getType() == null ? null : getType().getName());
        reqParams.put("app_id", String.valueOf(mAppId));
        reqParams.put("game_id", String.valueOf(mGameId));
        reqParams.put("package_name", Utils.getPackageName(getApplication()));
        reqParams.put("version_code",
                String.valueOf(Utils.getVersionCode(getApplication())));
        reqParams.put("device_id", Utils.getAndroidId(getApplication()));
        reqParams.put("ext", code);
        // One platform name also adds a fixed plat_sdk_version value.
        if ("vivo_inapp".equals(getType().getName())) {
            reqParams.put("plat_sdk_version", "4.4.2.0");
        }

        if (params != null) {
            String jsonData = params.toString();
            reqParams.put("data", Utils.base64Encode(jsonData));
        }

        postLilithRequest("/pay/apply", reqParams, null, listener);
    }

    /**
     * Requests an order id for the given amount; startPayWithApplyingOrderId reads the reply's
     * serial. plat_uid follows the usual rule of user id or Android ID.
     */
    protected void postLilithOrderIdRequest(final int orderMoney,
                                            final String partnerCode, final JSONObject params,
                                            final LilithRequestListener listener) {
        String code = partnerCode == null ? "" : partnerCode;

        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("channel_id", getChannelID(getApplication()));
        reqParams.put("plat", getType() == null ? null : getType().getName());
        reqParams.put("app_id", String.valueOf(mAppId));
        reqParams.put("game_id", String.valueOf(mGameId));
        reqParams.put("package_name", Utils.getPackageName(getApplication()));
        reqParams.put("version_code",
                String.valueOf(Utils.getVersionCode(getApplication())));
        reqParams.put("device_id", Utils.getAndroidId(getApplication()));
        reqParams.put("order_money", String.valueOf(orderMoney));
        reqParams.put("ext", code);
        reqParams.put("plat_uid",
                mCurrentUser == null ? Utils.getAndroidId(getApplication())
                        : mCurrentUser.getId());

        if (params != null) {
            String jsonData = params.toString();
            reqParams.put("data", Utils.base64Encode(jsonData));
        }

        postLilithRequest("/pay/apply_order_id", reqParams, null, listener);
    }
}
