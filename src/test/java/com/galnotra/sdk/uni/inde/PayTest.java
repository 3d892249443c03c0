/*
 * Checks paying through the pay dialog. The player is made identified with a chosen age and money
 * already spent this month, a PayRequest for "gem" is started, and the dialog's WeChat or Alipay
 * entry is clicked. The static paid flags on WXAPIFactory and PayTask decide whether a payment
 * goes through. Outcomes are read from recorder.events, the user's money and the pending-order
 * preferences, and minors' refusals from the latest toast.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alipay.sdk.app.PayTask;
import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.base.LoaclUser;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.model.PayRequest;
import com.solvobex.mrpumpkin2.cn.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

public class PayTest extends AppTestBase {
    /**
     * Positions of the two entries in the pay dialog's list.
     */
    private static final int WECHAT = 0;
    private static final int ALIPAY = 1;

    private LoaclUser user;

    /**
     * Launches first so the user object is the running app's, then sets its fields directly; the
     * birth date is today minus age, in yyyyMMdd form.
     */
    private MainActivity startPlayer(int age, int money) {
        MainActivity activity = launch().get();
        user = LoaclUserManager.getLoaclUserInstance(activity);
        user.setIdenfity(true);
        user.setBornYear(LocalDate.now().minusYears(age).format(DateTimeFormatter.BASIC_ISO_DATE));
        user.setBigMan(age >= 18);
        user.setMoney(money);
        return activity;
    }

    private static PayRequest request(String orderId, int price) {
        return new PayRequest.Builder().setInternalItemId("gem").setPrice(price).setOrderId(orderId).build();
    }

    /** Picks a way in the pay dialog on screen, or tells there is none. */
    private static AlertDialog payDialog(boolean expected) {
        AtomicReference<AlertDialog> chooser = new AtomicReference<AlertDialog>();
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A showing AlertDialog with a list view is taken as the pay dialog; if there are
                // several, the last one wins.
                if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                    chooser.set((AlertDialog) dialog);
                }
            }
            // With expected false, this returns after the first pass, and null means no pay dialog
            // is showing.
            return !expected || chooser.get() != null;
        });
        return chooser.get();
    }

    /**
     * Pending orders are kept as JSON under "payInfo" in "finals"; the result is empty when there
     * are none.
     */
    private String pending(MainActivity activity) {
        return activity.getSharedPreferences("finals", 0).getString("payInfo", "");
    }

    @Test
    public void adultPaysWithWechatOnceForTheServersOrder() {
        MainActivity activity = startPlayer(30, 0);
        WXAPIFactory.paid = true;
        sdk().startPayWithApplyingOrderId(activity, request(null, 600), null);
        shadowOf(payDialog(true)).clickOnItem(WECHAT);
        AtomicReference<Intent> wechatAnswer = new AtomicReference<Intent>();
        // getNextStartedActivity consumes the intent, so compareAndSet keeps the first one caught
        // across polls.
        waitFor(() -> (wechatAnswer.get() == null ? wechatAnswer.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) : true)
                && wechatAnswer.get() != null);
        assertTrue(pending(activity).contains("gem"));
        // Passing the captured intent to WXPayEntryActivity finishes the payment: one paid event,
        // money at 600, and the order no longer pending.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer.get()).create();
        waitFor(() -> recorder.events.size() == 1);
        assertTrue(recorder.events.get(0), recorder.events.get(0).matches("paid \\d+"));
        assertEquals(600, user.getMoney());
        assertFalse(pending(activity).contains("gem"));

        // Replaying the same answer adds no event and leaves money at 600, while the server still
        // lists gem for restoring.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer.get()).create();
        AtomicReference<String[]> restored = new AtomicReference<String[]>();
        sdk().checkItemIdFromServer(activity, "gem", "", (checked, items, itemId) -> restored.set(items));
        waitFor(() -> restored.get() != null);
        assertEquals("gem", restored.get()[0]);
        assertEquals(1, recorder.events.size());
        assertEquals(600, user.getMoney());
    }

    @Test
    public void alipayPaysOnlyWhenPaid() {
        MainActivity activity = startPlayer(30, 0);
        PayTask.paid = true;
        sdk().startPay(activity, request(null, 600), null);
        shadowOf(payDialog(true)).clickOnItem(ALIPAY);
        // A request with no order id is reported as "paid null".
        waitFor(() -> recorder.events.contains("paid null"));
        sdk().startPay(activity, request("a1", 600), null);
        shadowOf(payDialog(true)).clickOnItem(ALIPAY);
        waitFor(() -> recorder.events.contains("paid a1"));

        PayTask.paid = false;
        sdk().startPay(activity, request("a2", 600), null);
        shadowOf(payDialog(true)).clickOnItem(ALIPAY);
        // With PayTask.paid false the payment fails with -1 "not paid", a2 stays pending, and
        // money is 600 + 600 = 1200 from the two earlier payments.
        waitFor(() -> recorder.events.contains("payFailed -1 not paid"));
        assertEquals(1200, user.getMoney());
        assertTrue(pending(activity).contains("a2"));
        assertFalse(pending(activity).contains("a1"));
    }

    @Test
    public void minorsArePayLimitedByAgeAndMonth() {
        MainActivity activity = startPlayer(18, 0);
        // Each row is age, money spent this month, price and expected toast; for example, age 12
        // with 17000 spent is refused at a price of 4000, with the same text as a lone price of
        // 5001.
        int[][] refused = {
                {6, 0, 100, R.string.lilith_uni_inde_sdk_pay_limit_under8},
                {12, 0, 5001, R.string.lilith_uni_inde_sdk_pay_limit},
                {12, 17000, 4000, R.string.lilith_uni_inde_sdk_pay_limit},
                {17, 0, 10001, R.string.lilith_uni_inde_sdk_pay_limit_under18},
                {17, 32000, 9000, R.string.lilith_uni_inde_sdk_pay_limit_under18},
        };
        for (int[] c : refused) {
            user.setBornYear(LocalDate.now().minusYears(c[0]).format(DateTimeFormatter.BASIC_ISO_DATE));
            user.setBigMan(false);
            user.setMoney(c[1]);
            recorder.events.clear();
            sdk().startPay(activity, request("m", c[2]), null);
            assertEquals(activity.getString(c[3]), ShadowToast.getTextOfLatestToast());
            assertEquals("payFailed -1 ", recorder.events.get(0));
        }
        // None of the refused requests opened the pay dialog.
        assertNull(payDialog(false));
        // The loop left the player aged 17; 15000 spent plus a price of 5000 is allowed, unlike
        // 32000 plus 9000.
        user.setMoney(15000);
        sdk().startPay(activity, request("m", 5000), null);
        payDialog(true);
    }

    @Test
    public void unidentifiedPlayerIsAskedForTheirRealName() {
        MainActivity activity = startPlayer(30, 0);
        user.setIdenfity(false);
        // An unidentified player gets the real-name dialog instead of the pay dialog, and no hook
        // fires.
        sdk().startPay(activity, request("u1", 600), null);
        dialogOf(activity, "id_card");
        assertNull(payDialog(false));
        assertTrue(recorder.events.isEmpty());
    }
}
