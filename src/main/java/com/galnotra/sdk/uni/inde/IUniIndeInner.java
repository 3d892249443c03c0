/*
 * Declares everything the game and the app's Application and main activity call on the SDK. That
 * covers lifecycle hooks, login, pay, account, sharing and event actions, the is...Valid queries,
 * and observer registration. UniIndeSDK.getInstance returns the single implementation, so callers
 * reach it only through this interface.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.common.IProtocolDialogResultListener;
import com.galnotra.sdk.uni.inde.common.ItemIdCheckResultListener;
import com.galnotra.sdk.uni.inde.model.LoginConfig;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.UIConfig;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

/**
 * What the game and the app's Android classes call on the SDK.
 */
public interface IUniIndeInner {
    /**
     * The platform of this build, as one of the SDKType constants.
     */
    SDKType getType();

    boolean shouldUnlockInApp();

    String getThirdPartyVersion(Context context);

    String getChannelID(Context context);

    void onApplicationCreate(Application application);

    void onApplicationattachBaseContext(Application application);

    void onApplicationTerminate(Application application);

    void onMainActivityPreCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityCreate(Activity activity, Bundle savedInstanceState);

    void onMainActivityStart(Activity activity);

    void onMainActivityResume(Activity activity);

    void onMainActivityNewIntent(Activity activity, Intent intent);

    void onMainActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onMainActivityPause(Activity activity);

    void onMainActivityStop(Activity activity);

    void onMainActivityRestart(Activity activity);

    void onMainActivityPreDestroy(Activity activity);

    void onMainActivityDestroy(Activity activity);

    void checkPermissions(Activity activity);

    void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onGameStart(Activity activity);

    void saveRecord(String data);

    void startLogin(Activity activity, LoginConfig config);

    void startPay(Activity activity, PayRequest request, UIConfig config);

    void startPayWithApplyingOrderId(Activity activity, PayRequest request, UIConfig config);

    void switchAccount(Activity activity, LoginConfig config);

    void quitLogin(Activity activity, UIConfig config);

    /**
     * Each is...Valid query pairs with an action here (startLogin, switchAccount, quitLogin,
     * startPay, redeemGiftCode, linkPhone, exit, querySkus), so the game can check before calling
     * it.
     */
    boolean isLoginValid();

    boolean isSwitchAccountValid();

    boolean isQuitLoginValid();

    boolean isPayValid();

    boolean isGiftCodeValid();

    boolean isLinkPhoneValid();

    boolean isExitValid();

    boolean isQuerySkuValid();

    /**
     * Observers are added and removed by instance.
     */
    void addObserver(UniIndeSDKObserver o);

    void removeObserver(UniIndeSDKObserver o);

    User getCurrentUser();

    User getLastUser();

    /**
     * The item id and description are checked with the server, and the answer comes back through
     * itemIdCheckResultListener rather than as a return value.
     */
    void checkItemIdFromServer(Activity activity, String itemId, String des, ItemIdCheckResultListener itemIdCheckResultListener);

    void shareImage(Activity activity, String imagePath);

    /**
     * This overload also gives the shared file's name; the two-argument form leaves the name to
     * the implementation.
     */
    void shareImage(Activity activity, String imagePath, String fileName);

    boolean shouldShowLinkPhoneButton();

    void linkPhone(Activity activity);

    void redeemGiftCode(Activity activity);

    void querySkus(String[] skus);

    void showProtocol(Activity activity);

    /**
     * This overload reports the player's choice in the protocol dialog through
     * IProtocolDialogResultListener.
     */
    void showProtocol(Activity activity, IProtocolDialogResultListener listener);

    /**
     * Event parameters arrive as varargs, so callers may pass none.
     */
    void reportEvent(String eventName, String... parameters);

    void exit(Activity activity, UIConfig config);
}
