/*
 * Forwards the application's create, terminate and attach-context callbacks to the UniIndeSDK
 * singleton, so the SDK starts and stops with the process.
 */
package com.galnotra.sdk.inde.base;

import android.app.Application;
import android.content.Context;

import com.galnotra.sdk.uni.inde.UniIndeSDK;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化当前sdk
        UniIndeSDK.getInstance().onApplicationCreate(this);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        //终止当前sdk
        UniIndeSDK.getInstance().onApplicationTerminate(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Passes the application itself, not base; the call comes after super, so the application
        // already wraps base when the SDK sees it.
        UniIndeSDK.getInstance().onApplicationattachBaseContext(this);
    }
}
