package com.galnotra.sdk.uni.inde;

import com.galnotra.sdk.uni.in.app.taptap.UniInappTapTap;

/**
 * Entry point of the SDK: the game and the app's Android classes reach the one proxy through it.
 */
public final class UniIndeSDK {
    private static IUniIndeInner sInstance;

    private UniIndeSDK() {
    }

    public static synchronized IUniIndeInner getInstance() {
        if (sInstance == null) {
            sInstance = new UniInappTapTap();
        }
        return sInstance;
    }
}
