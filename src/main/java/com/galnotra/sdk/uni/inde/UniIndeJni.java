package com.galnotra.sdk.uni.inde;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The game's side of the bridge: keeps the main activity while it lives.
 */
public final class UniIndeJni {
    private static WeakReference<Activity> sActivityRef;

    private UniIndeJni() {
    }

    public static void onMainActivityCreate(Activity activity) {
        sActivityRef = new WeakReference<Activity>(activity);
    }

    public static void onMainActivityDestory(Activity activity) {
        if (sActivityRef != null && sActivityRef.get() == activity) {
            sActivityRef = null;
        }
    }
}
