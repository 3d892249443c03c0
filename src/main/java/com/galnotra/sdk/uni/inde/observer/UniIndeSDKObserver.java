/*
 * Logs each command delivered through BaseObserver and routes it to one empty protected hook per
 * command, which subclasses override for the events they care about. Commands 0 to 6 carry a
 * Boolean success flag in args[0]. On success the result objects follow it; on failure an Integer
 * code and a String message follow. Commands 7 to 10, 12 and 13 carry a single value in args[0]
 * instead. The Resolver interface lets a screen-capture hook hand String results back to whoever
 * sent command 12.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.util.Log;

import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.model.SkuItem;
import com.galnotra.sdk.uni.inde.model.User;

/**
 * 事件监听
 */
public class UniIndeSDKObserver extends BaseObserver {

    private static final String TAG = "UniIndeSDKObserver";

    /**
     * Passed in as the payload of command 12; the subclass passes its String results back through
     * resolve.
     */
    public interface Resolver<T> {
        void resolve(T... args);
    }

    /**
     * Final, so subclasses cannot change the routing and override the on* hooks instead.
     */
    final public void onUpdate(int cmd, Object[] array) {
        StringBuilder builder = new StringBuilder();
        builder.append("reveived, ")
                .append("cmd = ").append(cmd);
        // Null elements are left out of the log and a trailing comma remains, so {true, null, "x"}
        // logs as "{true,x,}".
        if ((array != null) && (array.length > 0)) {
            builder.append(", {");
            for (Object object : array) {
                if (object != null) {
                    builder.append(object.toString())
                            .append(",");
                }
            }
            builder.append("}");
        }
        Log.i(TAG, builder.toString());

        switch (cmd) {
            case 4:
                // A null or empty args array is ignored; the Boolean in args[0] chooses between
                // the success and failure hook.
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    onInitSuccess();
                } else {
                    this.onInitFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 5:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    onPermissionsRequestSuccess();
                } else {
                    this.onPermissionsRequestFailed();
                }
                break;
            case 0:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    // Login success needs the User in args[1], and failure needs both code and
                    // message, so shorter arrays are ignored.
                    if (array.length < 2) {
                        break;
                    }
                    this.onLoginSuccess((User) array[1]);
                } else {
                    if (array.length < 3) {
                        break;
                    }
                    this.onLoginFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 6:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    // Success carries an array of SKU items in args[1] and a String array of
                    // product names in args[2].
                    this.onSkusRequestSuccess((SkuItem[]) array[1], (String[]) array[2]);
                } else {
                    this.onSkusRequestFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 1:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    if (array.length < 2) {
                        break;
                    }
                    this.onPaySuccess((PayRequest) array[1]);
                } else {
                    if (array.length < 3) {
                        break;
                    }
                    this.onPayFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 2:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    // Quit and exit success carry no payload beyond the flag.
                    this.onQuit();
                } else {
                    this.onQuitFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 3:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                if ((Boolean) array[0]) {
                    this.onExit();
                } else {
                    this.onExitFailed((Integer) array[1], (String) array[2]);
                }
                break;
            case 7:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                // Commands 7 to 10 pass args[0] straight through with no success flag.
                this.onPhoneLinked((String) array[0]);
                break;
            case 8:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                this.onGiftCodeRedeemed((String) array[0]);
                break;
            case 9:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                this.onPurchaseResumedCallback((String[]) array[0]);
                break;
            case 10:
                if ((array == null) || (array.length < 1)) {
                    break;
                }
                this.onGameRecordCallback((String) array[0]);
                break;
            case 12:
                if ((array == null) || (array.length < 1)) {
                    // Returns rather than breaking; nothing follows the switch, so the effect is
                    // the same.
                    return;
                }
                onScreenCapture((Resolver<String>) array[0]);
                break;
            case 13:
                if ((array == null) || (array.length < 1)) {
                    return;
                }
                // Only the exact string "agree" counts as consent; any other value, including
                // null, gives false.
                if ("agree".equals(array[0])) {
                    onProtocol(true);
                } else {
                    onProtocol(false);
                }
                break;
            // Unknown commands, such as 11, are logged above and otherwise ignored.
            default:
                break;
        }
    }

    /**
     * Each hook below does nothing by default and runs on whichever thread BaseObserver dispatched
     * the update to.
     */
    protected void onInitSuccess() {
    }

    protected void onInitFailed(int code, String reason) {
    }

    protected void onPermissionsRequestSuccess() {
    }

    protected void onPermissionsRequestFailed() {
    }

    protected void onLoginSuccess(User user) {
    }

    protected void onLoginFailed(int errorCode, String description) {
    }

    protected void onSkusRequestSuccess(SkuItem[] items, String[] failedProducts) {
    }

    protected void onSkusRequestFailed(int errorCode, String description) {
    }

    protected void onPaySuccess(PayRequest request) {
    }

    protected void onPayFailed(int errorCode, String description) {
    }

    protected void onQuit() {
    }

    protected void onQuitFailed(int errorCode, String description) {
    }

    protected void onExit() {
    }

    protected void onExitFailed(int errorCode, String description) {
    }

    protected void onPhoneLinked(String response) {
    }

    protected void onGiftCodeRedeemed(String response) {
    }

    protected void onPurchaseResumedCallback(String[] products) {
    }

    protected void onGameRecordCallback(String uid) {
    }

    /**
     * Receives the Resolver sent with command 12; results go back through resolver.resolve.
     */
    protected void onScreenCapture(Resolver<String> resolver) {
    }

    protected void onProtocol(boolean isAgree) {
    }
}
