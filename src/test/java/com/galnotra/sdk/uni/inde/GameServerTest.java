/*
 * Runs the SDK against a server fixed to a Friday evening, which lies inside minors' play time.
 * Tests restart the server with another clock or stop it, to see how server time, holiday answers,
 * the saved game record, restored purchases, order ids with discounts and request failures reach
 * the SDK. Requests go through WrapHttpsHelper or the SDK's own request methods, and await turns
 * each listener callback into a return value.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.base.IdentifyHelp;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import standin.GameServer;

public class GameServerTest extends AppTestBase {
    /** A Friday, 20:30: inside the play time of minors. */
    private static final ZonedDateTime FRIDAY_EVENING = ZonedDateTime.of(2030, 1, 4, 20, 30, 0, 0, ZoneId.systemDefault());

    @Override
    protected Clock serverClock() {
        return Clock.fixed(FRIDAY_EVENING.toInstant(), ZoneId.systemDefault());
    }

    /**
     * Replaces the current server with one on a new fixed clock; the base class's stopServer stops
     * the replacement.
     */
    private void restartServer(ZonedDateTime now) throws Exception {
        server.stop();
        server = new GameServer(Clock.fixed(now.toInstant(), ZoneId.systemDefault()), 1);
        server.start();
    }

    @Test
    public void timeAndPlayTimeFollowTheServer() throws Exception {
        launch();
        // The SDK's time comes from the server, so it must land within 60000 ms of the fixed
        // instant.
        waitFor(() -> Math.abs(IdentifyHelp.getTime() - FRIDAY_EVENING.toInstant().toEpochMilli()) < 60000);
        assertTrue(Utils.dateIsValid());
        // The holiday answer is "1" on the Friday evening, "0" after a restart on the Thursday,
        // and "-1" once the server is unreachable.
        assertEquals("1", await(WrapHttpsHelper.getInstance()::requestIsHoliday));

        ZonedDateTime thursday = FRIDAY_EVENING.minusDays(1);
        restartServer(thursday);
        assertEquals("0", await(WrapHttpsHelper.getInstance()::requestIsHoliday));
        // Fetches the server time again, so dateIsValid reflects the Thursday clock.
        IdentifyHelp.getTimeFormServer();
        waitFor(() -> !Utils.dateIsValid());
        server.stop();
        assertEquals("-1", await(WrapHttpsHelper.getInstance()::requestIsHoliday));
    }

    @Test
    public void firstInstallLoadsTheSaveAndPhoneLinkAfterConsent() {
        MainActivity activity = launch().get();
        sdk().saveRecord("before consent");
        // The record and the phone link are stored on the server before consent; consent must then
        // load both: the record hook fires and the link button is hidden.
        assertTrue(await((IDialogResultListener<Boolean> l) -> WrapHttpsHelper.getInstance().saveGameInfoToServer("level 1", l)));
        await((IDialogResultListener<String> l) -> WrapHttpsHelper.getInstance().linkPhone("13800000000", l));
        assertTrue(sdk().shouldShowLinkPhoneButton());
        agree(activity);
        waitFor(() -> recorder.events.contains("record level 1") && !sdk().shouldShowLinkPhoneButton());
        // Awaits one more round trip before comparing the full event list.
        await((IDialogResultListener<String> l) -> sdk().checkDropOrder(activity, l));
        assertEquals(Arrays.asList("protocol true", "record level 1"), recorder.events);

        sdk().saveRecord("level 2");
        // Saving "level 2" is asynchronous, so each outer pass issues a new load and waits for its
        // answer; the inner waitFor fails the test if no answer comes.
        waitFor(() -> {
            AtomicReference<String> saved = new AtomicReference<String>();
            WrapHttpsHelper.getInstance().onGameStartLoadSave((ok, record) -> saved.set(record));
            waitFor(() -> saved.get() != null);
            return "level 2".equals(saved.get());
        });
    }

    @Test
    public void aFailedFirstLoadIsTriedAgainOnTheNextStart() throws Exception {
        MainActivity activity = launch().get();
        dialogOf(activity, "protocol");
        // Stopping the server before consent makes the first load fail; the "-1" holiday answer
        // confirms the server was unreachable.
        server.stop();
        agree(activity);
        assertEquals("-1", await(WrapHttpsHelper.getInstance()::requestIsHoliday));
        restartServer(FRIDAY_EVENING);
        assertTrue(await((IDialogResultListener<Boolean> l) -> WrapHttpsHelper.getInstance().saveGameInfoToServer("level 1", l)));
        // The next start, with the server back, must try the load again and deliver "level 1".
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> recorder.events.contains("record level 1"));
    }

    @Test
    public void reportedPurchasesAreRestoredOnFirstInstall() {
        MainActivity activity = launch().get();
        SharedPreferences discounts = activity.getSharedPreferences("discount_sharePerference", 0);
        // A discount of "0.5" for gem becomes "1" after the paid order is reported; consent then
        // restores gem through the restore hook.
        discounts.edit().putString("gem", "0.5").commit();
        sdk().reportPaySuccToServer(activity, "gem", "o1", "");
        waitFor(() -> "1".equals(discounts.getString("gem", null)));
        agree(activity);
        waitFor(() -> recorder.events.contains("restore [gem]"));
    }

    @Test
    public void orderIdRequestAppliesTheDiscountAndListsTheOrder() throws Exception {
        MainActivity activity = launch().get();
        // A discount of 0.8 on a price of 1000 gives 800 in the stored pending order.
        activity.getSharedPreferences("discount_sharePerference", 0).edit().putString("gem", "0.8").commit();
        sdk().startPayWithApplyingOrderId(activity, new PayRequest.Builder().setInternalItemId("gem").setPrice(1000).build(), null);
        SharedPreferences finals = activity.getSharedPreferences("finals", 0);
        // Quotes are escaped because each pending order is JSON text held as a string inside the
        // stored JSON array.
        waitFor(() -> finals.getString("payInfo", "").contains("\\\"price\\\":800"));
        // The first key of each array element is itself the order's JSON text.
        JSONObject pending = new JSONObject(new org.json.JSONArray(finals.getString("payInfo", "")).getJSONObject(0).keys().next());
        String serial = pending.getString("order_id");
        // The server assigns a purely numeric order id, which both drop-order checks must list.
        assertTrue(serial.matches("\\d+"));
        assertTrue(await((IDialogResultListener<String> l) -> sdk().checkDropOrder(activity, l)).contains(serial));
        assertTrue(await((IDialogResultListener<String> l) -> sdk().checkDropOrderWechatAndAlipay(activity, l)).contains(serial));

        // A price of 0 is refused by the server with code 1005.
        sdk().startPayWithApplyingOrderId(activity, new PayRequest.Builder().setInternalItemId("gem").setPrice(0).build(), null);
        waitFor(() -> recorder.events.contains("payFailed 1005 order_money must be positive"));
    }

    @Test
    public void serverErrorsAndUnreachableServerReachOnFail() {
        launch();
        AtomicReference<String> failure = new AtomicReference<String>();
        BaseUniIndeProxy.LilithRequestListener listener = new BaseUniIndeProxy.LilithRequestListener() {
            @Override
            protected void onSuccess(JSONObject data, Bundle extra) {
                failure.set("success");
            }

            @Override
            protected void onFail(int errCode, String msg, Bundle extra) {
                // Keeps only the first line of the message, so the assertions do not depend on any
                // further lines.
                failure.set(errCode + " " + msg.split("\n")[0]);
            }
        };
        sdk().postLilithRequest("/nope", Collections.singletonMap("android_id", "device-1"), null, listener);
        waitFor(() -> failure.get() != null);
        // A server error reaches onFail with its status and message; an unreachable server gives
        // -2 and the connection exception.
        assertEquals("404 unknown path /nope", failure.get());
        failure.set(null);
        server.stop();
        sdk().postLilithRequest("/nope", Collections.singletonMap("android_id", "device-1"), null, listener);
        waitFor(() -> failure.get() != null);
        assertTrue(failure.get(), failure.get().startsWith("-2 java.net.ConnectException"));
    }

    @Test
    public void ageAndMonthRules() {
        // The 18th birthday itself counts as 18 and the day before does not; an empty birth date
        // gives false.
        assertFalse(IdentifyHelp.CompareTimeUp18(18, "20060315", "20240314"));
        assertTrue(IdentifyHelp.CompareTimeUp18(18, "20060315", "20240315"));
        assertFalse(IdentifyHelp.CompareTimeUp18(18, "", "20240315"));
        long endOfJanuary = ZonedDateTime.of(2030, 1, 31, 23, 59, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli();
        // One minute past the end of the month is a new month, while 30 days less one minute
        // earlier is still the same 31-day month.
        assertFalse(IdentifyHelp.isSameMouth(endOfJanuary, endOfJanuary + 60000));
        assertTrue(IdentifyHelp.isSameMouth(endOfJanuary, endOfJanuary - 30L * 24 * 3600 * 1000 + 60000));
    }
}
