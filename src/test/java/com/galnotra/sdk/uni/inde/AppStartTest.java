/*
 * Robolectric tests that start MainActivity through AppTestBase and check what the SDK proxy
 * picked up. They cover the ids and debug flag from meta-data, dispatch of command arrays to
 * observers, the runtime permission round trip, and channel information. launch, sdk, waitFor and
 * the recorder observer come from AppTestBase.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.observer.BaseObserver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

public class AppStartTest extends AppTestBase {
    @Test
    public void startReachesTheSdkAndTerminateUnregisters() {
        MainActivity activity = launch().get();
        assertEquals(1001, sdk().mAppId);
        assertEquals(2001, sdk().mGameId);
        assertTrue(sdk().mIsDebug);
        assertSame(activity, sdk().getActivity());
        // The "protocol" fragment appears asynchronously, so the test polls for it before
        // terminating the application.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("protocol") != null);

        ((Application) RuntimeEnvironment.getApplication()).onTerminate();
        // A second activity must not replace the stored one after onTerminate, which shows the
        // SDK's lifecycle tracking was unregistered.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(activity, sdk().getActivity());
    }

    @Test
    public void observersGetEachCommandOnTheirThread() {
        launch();
        // The first array becomes "payFailed -1 x" and the second "protocol true". The third, a
        // pay command without code or message, must produce no event at all.
        sdk().mObservable.notifyObservers(new Object[]{1, false, -1, "x"});
        sdk().mObservable.notifyObservers(new Object[]{13, "agree"});
        sdk().mObservable.notifyObservers(new Object[]{1, false});
        assertEquals(Arrays.asList("payFailed -1 x", "protocol true"), recorder.events);

        Recorder onMain = new Recorder();
        onMain.setType(BaseObserver.TYPE_MAIN_THREAD_ASYNC);
        sdk().addObserver(onMain);
        sdk().removeObserver(recorder);
        sdk().mObservable.notifyObservers(new Object[]{13, "disagree"});
        // The removed recorder receives nothing further.
        assertEquals(2, recorder.events.size());
        // A TYPE_MAIN_THREAD_ASYNC observer is reached through the main looper, so nothing arrives
        // until the looper is idled.
        assertTrue(onMain.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("protocol false"), onMain.events);
    }

    @Test
    public void runtimePermissionsAreAskedAndAnswered() {
        MainActivity activity = launch().get();
        sdk().checkPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Both answers to the same request code reach observers, first as granted and then as
        // denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission already held, the check reports true a third time.
        sdk().checkPermissions(activity);
        assertEquals(Arrays.asList("permission true", "permission false", "permission true"), recorder.events);
    }

    @Test
    public void channelInfoComesFromAssetAndMetaData() {
        MainActivity activity = launch().get();
        assertEquals("taptap", sdk().getChannelID(activity));
        // A null activity yields null instead of throwing.
        assertNull(sdk().getChannelID(null));
        assertEquals("3.2.1", sdk().getThirdPartyVersion(activity));
        assertEquals(SDKType.TYPE_TAPTAP_INAPP, sdk().getType());
    }
}
