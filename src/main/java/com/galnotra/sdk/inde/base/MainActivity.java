/*
 * Game activity that relays its lifecycle to the UniIndeSDK singleton. Each override calls super
 * first and then forwards the activity, plus any intent, request codes or permission results, so
 * the SDK can react to new intents, resume, restart, stop and results for requests it started.
 * Pause and destroy are not overridden here, so nothing forwards them from this class.
 */
package com.galnotra.sdk.inde.base;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.solvobex.mrpumpkin2.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UniIndeSDK.getInstance().onMainActivityNewIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //监听sdk的生命周期
        UniIndeSDK.getInstance().onMainActivityResume(this);
    }

    /**
     * Unlike the other overrides, this one forwards nothing to the SDK; it only runs the base
     * activity's setup.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UniIndeSDK.getInstance().onMainActivityRestart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UniIndeSDK.getInstance().onMainActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UniIndeSDK.getInstance().onMainActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UniIndeSDK.getInstance().onMainActivityStop(this);
    }

}
