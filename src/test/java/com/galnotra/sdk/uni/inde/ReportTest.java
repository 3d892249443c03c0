package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.model.User;
import com.galnotra.sdk.uni.inde.report.AdjustReporter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportTest extends AppTestBase {
    @Test
    public void adjustStartsAfterConsentWithTheAppsTokenAndDap() {
        MainActivity activity = launch().get();
        assertNull(Adjust.startedConfig);
        agree(activity);
        waitFor(() -> Adjust.startedConfig != null);
        assertEquals("adjustapptoken", Adjust.startedConfig.appToken);
        assertEquals("production", Adjust.startedConfig.environment);
        assertEquals("url_strategy_cn", Adjust.startedConfig.urlStrategy);
        Map<String, String> dap = new LinkedHashMap<String, String>();
        dap.put("aos_channel", "taptap");
        dap.put("aos_adid", "0");
        dap.put("game_id", "2001");
        assertTrue(Adjust.sessionCallbackParameters.entrySet().containsAll(dap.entrySet()));
    }

    @Test
    public void eventsReachAdjustUnderTheSharedToken() {
        MainActivity activity = launch().get();
        agree(activity);
        waitFor(() -> Adjust.startedConfig != null);
        sdk().reportEvent("level", "a", "b");
        sdk().reportEvent("level", "", "b");
        AdjustReporter.getInstance().reportWithRevenue("buy", "adjustevent", "CNY", 6.0, null);
        assertEquals(3, Adjust.trackedEvents.size());
        AdjustEvent level = Adjust.trackedEvents.get(0);
        assertEquals("adjustevent", level.eventToken);
        assertEquals("level", level.callbackParameters.get("new_event_name"));
        assertEquals("a", level.callbackParameters.get("0"));
        assertEquals("b", level.callbackParameters.get("1"));
        assertEquals("device-1", level.callbackParameters.get("android_id"));
        assertTrue(Adjust.trackedEvents.get(1).callbackParameters.containsKey("1"));
        assertTrue(!Adjust.trackedEvents.get(1).callbackParameters.containsKey("0"));
        assertEquals(Double.valueOf(6.0), Adjust.trackedEvents.get(2).revenue);
        assertEquals("CNY", Adjust.trackedEvents.get(2).currency);

        AdjustReporter.getInstance().reportResume(activity);
        assertTrue(Adjust.resumed);
        AdjustReporter.getInstance().reportPause(activity);
        assertTrue(!Adjust.resumed);
    }

    @Test
    public void eachRegisterCallSendsOneRegisterEvent() throws Exception {
        MainActivity activity = launch().get();
        sdk().setCurrentUser(new User.Builder().setId("u1").build());
        AdjustReporter.getInstance().reportRegister("regtoken");
        AdjustReporter.getInstance().reportRegister("regtoken");
        agree(activity);
        waitFor(() -> Adjust.trackedEvents.size() == 2);
        Thread.sleep(2500);
        assertEquals(2, Adjust.trackedEvents.size());
        assertEquals("u1", Adjust.trackedEvents.get(1).callbackParameters.get("0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedImageCarriesTheWatermark() throws Exception {
        MainActivity activity = launch().get();
        sdk().shareImage(activity, new File(activity.getCacheDir(), "missing.png").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Bitmap screenshot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sdk().shareImage(activity, file.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap shared;
        try (InputStream in = activity.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertEquals(Color.BLUE, shared.getPixel(0, 0));
        assertNotEquals(Color.BLUE, shared.getPixel(199, 99));
    }
}
