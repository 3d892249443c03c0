/*
 * Lazily creates one shared LoaclUser on the application context, synchronized so concurrent first
 * calls build only one.
 */
package com.galnotra.sdk.uni.inde.base;

import android.content.Context;

public class LoaclUserManager {
    private static LoaclUser sLoaclUser;

    public static synchronized LoaclUser getLoaclUserInstance(Context context) {
        if (sLoaclUser == null) {
            sLoaclUser = new LoaclUser(context.getApplicationContext());
        }
        return sLoaclUser;
    }
}
