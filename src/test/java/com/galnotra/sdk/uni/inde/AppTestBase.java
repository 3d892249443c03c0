/*
 * Provides the shared setup for these Robolectric tests. Before each test it nulls the SDK's
 * static state by reflection, resets the static fields of the Adjust, Alipay and WeChat classes,
 * and starts a GameServer on the clock that serverClock() returns; after each test it stops that
 * server. Tests call launch() to create MainActivity and register a Recorder, so each observer
 * hook lands as one string in recorder.events. The waiting helpers are built on waitFor, which
 * idles the main looper in a polling loop so that work posted from other threads and dialog
 * fragments run before a test asserts.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.alipay.sdk.app.PayTask;
import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.in.app.taptap.UniInappTapTap;
import com.galnotra.sdk.uni.in.app.wechatAlipay.BaseUniWechatAlipayProxy;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;
import com.galnotra.sdk.uni.inde.report.AdjustReporter;
import com.galnotra.sdk.uni.inde.report.ReportCenter;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.GameServer;

/**
 * Starts the game server stand-in before the app (the application is created lazily, when a test
 * first launches MainActivity), and puts the SDK's singletons back after each test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {
    /**
     * A new server is made in each startServer; a subclass may swap in another one, and stopServer
     * stops whichever is current.
     */
    protected GameServer server;
    /**
     * JUnit makes a new test object for each test, so every test starts with an empty event list.
     */
    protected final Recorder recorder = new Recorder();

    /** Each observer hook the SDK calls, as one line. */
    public static class Recorder extends UniIndeSDKObserver {
        /**
         * Copy-on-write because hooks may add events on other threads while the test thread reads
         * or iterates the list.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        public Recorder() {
            // Sets the TYPE_CURRENT_THREAD_SYNC mode in the constructor, before launch() registers
            // the recorder with the SDK.
            setType(TYPE_CURRENT_THREAD_SYNC);
        }

        @Override protected void onPermissionsRequestSuccess() { events.add("permission true"); }
        @Override protected void onPermissionsRequestFailed() { events.add("permission false"); }
        /**
         * An order id of "a1" gives "paid a1"; a null order id gives "paid null", which PayTest
         * waits for.
         */
        @Override protected void onPaySuccess(PayRequest request) { events.add("paid " + request.getOrderId()); }
        /**
         * A code of -1 with an empty description gives "payFailed -1 " with a trailing space,
         * which PayTest compares exactly.
         */
        @Override protected void onPayFailed(int errorCode, String description) { events.add("payFailed " + errorCode + " " + description); }
        @Override protected void onPhoneLinked(String response) { events.add("phone " + response); }
        @Override protected void onGiftCodeRedeemed(String response) { events.add("gift " + response); }
        /**
         * Arrays.toString turns a one-item array holding "gem" into "restore [gem]".
         */
        @Override protected void onPurchaseResumedCallback(String[] products) { events.add("restore " + Arrays.toString(products)); }
        @Override protected void onGameRecordCallback(String record) { events.add("record " + record); }
        @Override protected void onProtocol(boolean isAgree) { events.add("protocol " + isAgree); }
    }

    /**
     * Defaults to the real system clock; subclasses return a fixed clock to pin the server's
     * current time for play-time and holiday answers.
     */
    protected Clock serverClock() {
        return Clock.systemDefaultZone();
    }

    /** Puts the SDK's singletons back as a new process has them, then starts the stand-in. */
    @Before
    public void startServer() throws Exception {
        // The previous test's SDK instance may still hold a Timer; it is cancelled before the
        // reference is nulled, or its thread could keep running tasks into this test.
        IUniIndeInner previous = ReflectionHelpers.getStaticField(UniIndeSDK.class, "sInstance");
        if (previous != null) {
            Timer timer = ReflectionHelpers.getField(previous, "timer");
            if (timer != null) {
                timer.cancel();
            }
        }
        // Each static field of these classes that is neither final nor primitive is set to null,
        // so the singletons are rebuilt on first use; primitives cannot hold null and finals
        // cannot be reassigned this way.
        for (Class<?> type : new Class<?>[]{UniIndeSDK.class, WrapHttpsHelper.class, LoaclUserManager.class,
                AdjustReporter.class, ReportCenter.class, BaseUniWechatAlipayProxy.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        // sServerOffset is a primitive long that the loop skips, so it is reset to 0 separately.
        ReflectionHelpers.setStaticField(IdentifyHelp.class, "sServerOffset", 0L);
        // These static fields outlive a test within one JVM, so they are cleared by hand; tests
        // that need a payment to go through set the paid flags to true themselves.
        Adjust.startedConfig = null;
        Adjust.sessionCallbackParameters.clear();
        Adjust.trackedEvents.clear();
        WXAPIFactory.paid = false;
        PayTask.paid = false;
        // The server is built after the reset, so the SDK created at launch starts against this
        // server.
        server = new GameServer(serverClock(), 1);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app as Android starts it: the application from the manifest, then MainActivity. */
    protected ActivityController<MainActivity> launch() {
        // ANDROID_ID is set before the activity exists, so SDK code reading it at startup sees
        // "device-1", the same id GameServerTest sends in its requests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // setup() runs create, start and resume, and the lazily loaded application is created
        // here; the recorder is added afterwards, so hooks fired synchronously inside setup() are
        // not recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UniIndeSDK.getInstance().addObserver(recorder);
        return controller;
    }

    /**
     * Casts to UniInappTapTap; this throws ClassCastException if the app built an instance of
     * another type.
     */
    protected static UniInappTapTap sdk() {
        return (UniInappTapTap) UniIndeSDK.getInstance();
    }

    /** Runs the main looper until the condition holds, for up to 10 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms ahead; with a 10 ms sleep per pass, that is
        // about 1000 passes at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets work posted to the main thread run before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only if the condition never held within the time limit, and it fails the test.
        fail("condition not reached");
    }

    /** The answer a call gives its listener, once it has come. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Consumer<IDialogResultListener<T>> call) {
        // The result is wrapped in a one-element array so that a null answer still counts as
        // arrived: the wait checks the wrapper, not the result.
        AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        // call must invoke the listener it is given, from any thread, or the wait fails after 10
        // seconds.
        call.accept(result -> answer.set(new Object[]{result}));
        waitFor(() -> answer.get() != null);
        return (T) answer.get()[0];
    }

    /** The dialog of the SDK's dialog fragment with that tag, once it shows. */
    protected static AlertDialog dialogOf(Activity activity, String tag) {
        // Checks both that the fragment exists and that its dialog exists, since the fragment can
        // be found before its dialog has been created.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Agrees to the protocol dialog. */
    protected static void agree(Activity activity) {
        // Idles after the click so the work the click posts, such as the protocol hook, runs
        // before this returns.
        dialogOf(activity, "protocol").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog waitForDialog() {
        // Looks only at the latest dialog, so an older dialog that is still showing does not
        // satisfy the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
