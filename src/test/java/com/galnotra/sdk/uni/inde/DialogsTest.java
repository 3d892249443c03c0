/*
 * Checks the SDK's dialogs against a server fixed to a Thursday evening: consent and how it is
 * remembered for each protocol version, the real-name form, the stop dialog and the monthly money
 * reset for a minor outside play time, the phone-link and gift-code input dialogs, the close-only
 * dialog for an illegal user, and the permission rationale. Dialogs are found by fragment tag or
 * through ShadowDialog, filled in through their EditText views and submitted with the positive
 * button. Results are read from recorder.events, the local user object and shared preferences.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.base.LoaclUser;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class DialogsTest extends AppTestBase {
    /** A Thursday, 20:30: outside the play time of minors. */
    @Override
    protected Clock serverClock() {
        // Both the server and the device use the default zone, so the fixed instant is the same
        // local evening on both sides; the test below treats this clock's millis as the current
        // time.
        return Clock.fixed(ZonedDateTime.of(2030, 1, 3, 20, 30, 0, 0, ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    /**
     * The dialog's view must be a LinearLayout with the name field as child 0 and the number field
     * as child 1, or these casts fail.
     */
    private static void submitIdCard(AlertDialog dialog, String name, String number) {
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * For these dialogs the view is a single EditText.
     */
    private static void submitInput(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void consentShowsOncePerServerVersion() {
        MainActivity activity = launch().get();
        AlertDialog protocol = dialogOf(activity, "protocol");
        // The consent dialog must not be dismissible by back or by a tap outside it.
        assertFalse(((DialogFragment) activity.getFragmentManager().findFragmentByTag("protocol")).isCancelable());
        assertEquals(activity.getString(R.string.lilith_uni_inde_sdk_protocol_disagree),
                protocol.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        agree(activity);
        assertEquals(Collections.singletonList("protocol true"), recorder.events);
        // Agreement is stored under this preferences file and key, and later launches read it to
        // skip the dialog.
        assertTrue(activity.getSharedPreferences("protocol_sharePererence", 0).getBoolean("isAgreeProtocol", false));
        // With consent given and no identity stored, the real-name dialog follows.
        dialogOf(activity, "id_card");

        // A second activity in the same process sees the stored consent, so only the real-name
        // dialog shows.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialogOf(later, "id_card");
        assertNull(later.getFragmentManager().findFragmentByTag("protocol"));
        // Raising the server's protocol version brings the consent dialog back on the next launch,
        // even though agreement is stored.
        server.setProtocolVersion(2);
        dialogOf(Robolectric.buildActivity(MainActivity.class).setup().get(), "protocol");
    }

    @Test
    public void realNameRefusesBadInputAndIdentifiesAnAdult() {
        MainActivity activity = launch().get();
        agree(activity);
        AlertDialog idCard = dialogOf(activity, "id_card");
        // An empty name sets an error on the name field and leaves the dialog open.
        submitIdCard(idCard, "", "110101199001011234");
        LinearLayout fields = (LinearLayout) shadowOf(idCard).getView();
        assertNotNull(((EditText) fields.getChildAt(0)).getError());
        // The same number with its month digits changed to 13 sets an error on the number field
        // instead.
        submitIdCard(idCard, "张三", "110101199013011234");
        assertNotNull(((EditText) fields.getChildAt(1)).getError());
        assertTrue(idCard.isShowing());

        submitIdCard(idCard, "张三", "110101199001011234");
        LoaclUser user = LoaclUserManager.getLoaclUserInstance(activity);
        // Identification finishes asynchronously, so the test waits until the dialog is closed and
        // the flag is set.
        waitFor(() -> !idCard.isShowing() && user.isIdenfity());
        // The birth date is stored as the number's yyyyMMdd digits.
        assertEquals("19900101", user.getBornYear());
        assertTrue(user.isBigMan());
        // The test expects no timer task for an identified adult.
        assertNull(ReflectionHelpers.getField(sdk(), "timerTask"));
    }

    @Test
    public void minorOutsidePlayTimeIsStoppedAndMonthResetsMoney() {
        LoaclUser user = LoaclUserManager.getLoaclUserInstance(RuntimeEnvironment.getApplication());
        // This is set before launch: money already spent, and a last login in an earlier month, so
        // the month change must reset money to 0.
        user.setMoney(19000);
        user.setLastLoginTime(ZonedDateTime.of(2029, 12, 20, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli());
        ActivityController<MainActivity> controller = launch();
        agree(controller.get());
        // The date digits of this number make the holder a minor.
        submitIdCard(dialogOf(controller.get(), "id_card"), "李四", "110101201501011234");
        AlertDialog stop = waitForDialog();
        // On a Thursday evening a minor is stopped with a dialog that cannot be cancelled and
        // shows only its positive button.
        assertEquals(controller.get().getString(R.string.lilith_uni_inde_sdk_play_invalid_time), shadowOf(stop).getMessage());
        assertFalse(shadowOf(stop).isCancelable());
        assertEquals(View.VISIBLE, stop.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, stop.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(0, user.getMoney());
        long now = serverClock().millis();
        // The last login moves to the server's current time, allowing up to one minute of
        // difference.
        assertTrue(user.getLastLoginTime() >= now && user.getLastLoginTime() < now + 60000);
        assertFalse(user.isBigMan());

        // On a second launch with the last login earlier in the same month, money stays at 5000;
        // the change in login time is the sign that the startup check has run.
        long earlierThisMonth = ZonedDateTime.of(2030, 1, 1, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli();
        user.setMoney(5000);
        user.setLastLoginTime(earlierThisMonth);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> user.getLastLoginTime() != earlierThisMonth);
        assertEquals(5000, user.getMoney());
    }

    @Test
    public void pausedGameChecksNoPlayTime() throws Exception {
        ActivityController<MainActivity> controller = launch();
        agree(controller.get());
        AlertDialog idCard = dialogOf(controller.get(), "id_card");
        // Pausing before the submit means the minor's timer task is created while the game is
        // paused.
        controller.pause();
        submitIdCard(idCard, "李四", "110101201501011234");
        waitFor(() -> ReflectionHelpers.getField(sdk(), "timerTask") != null);
        // The sleep gives the timer thread time to run, and waitFor(() -> true) idles the looper
        // once so any dialog it posted would show.
        Thread.sleep(500);
        waitFor(() -> true);
        // The latest dialog is still the closed real-name dialog, so no stop dialog appeared while
        // paused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void phoneLinkAndGiftCodeGoThroughTheServer() {
        MainActivity activity = launch().get();
        sdk().linkPhone(activity);
        // Cancelling with the negative button links nothing: the server still answers false and no
        // hook fires.
        dialogOf(activity, "link_phone").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(await(WrapHttpsHelper.getInstance()::isPhoneLinkedRequest));
        assertTrue(recorder.events.isEmpty());
        // Applies the pending removal of the closed fragment before a new one with the same tag is
        // looked up.
        activity.getFragmentManager().executePendingTransactions();
        sdk().linkPhone(activity);
        submitInput(dialogOf(activity, "link_phone"), "13800000000");
        waitFor(() -> recorder.events.contains("phone {\"result\":\"success\",\"phone\":\"13800000000\"}"));
        // By now events hold the phone hook and "protocol true", which is why the gift answers
        // below land at indices 2 and 3.
        agree(activity);
        waitFor(() -> !sdk().shouldShowLinkPhoneButton());

        // The same code is sent twice: the first is redeemed, and the second gets error 1002 from
        // the server.
        for (int i = 0; i < 2; i++) {
            activity.getFragmentManager().executePendingTransactions();
            sdk().redeemGiftCode(activity);
            submitInput(dialogOf(activity, "cdkey"), "GIFT1");
        }
        waitFor(() -> recorder.events.size() == 4);
        assertEquals("gift {\"result\":\"success\",\"code\":\"GIFT1\"}", recorder.events.get(2));
        assertEquals("gift {\"error\":{\"code\":1002,\"message\":\"gift code already redeemed\"}}", recorder.events.get(3));
    }

    @Test
    public void illegalUserGetsOnlyTheCloseButton() {
        MainActivity activity = launch().get();
        sdk().userIllegalAndCloseGame(activity);
        AlertDialog dialog = dialogOf(activity, "illegal_user");
        assertEquals(activity.getString(R.string.lilith_uni_inde_sdk_close_game),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Only the close button is offered; the negative one is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(((DialogFragment) activity.getFragmentManager().findFragmentByTag("illegal_user")).isCancelable());
    }

    @Test
    public void deniedPermissionShowsItsRationale() {
        MainActivity activity = launch().get();
        // Registers the platform permission with its system label so the rationale text can
        // include that label.
        PermissionInfo platformPermission = new PermissionInfo();
        platformPermission.name = Manifest.permission.READ_PHONE_STATE;
        platformPermission.labelRes = Resources.getSystem().getIdentifier("permlab_readPhoneState", "string", "android");
        shadowOf(activity.getPackageManager()).addPermissionInfo(platformPermission);
        // With a rationale requested, the SDK shows its own explaining dialog before asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        sdk().checkPermissions(activity);
        String appName = activity.getString(R.string.app_name);
        AtomicReference<AlertDialog> shown = new AtomicReference<AlertDialog>();
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The rationale is recognised by a message that starts with the app name, as the
                // formatted string asserted below does.
                if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(appName)) {
                    shown.set((AlertDialog) dialog);
                }
            }
            return shown.get() != null;
        });
        AlertDialog rationale = shown.get();
        assertEquals(activity.getString(R.string.lilith_uni_inde_sdk_permission_request, appName,
                activity.getString(platformPermission.labelRes)), shadowOf(rationale).getMessage());
        // Cancelling the rationale counts as refusal and gives exactly one "permission false"
        // event.
        rationale.cancel();
        waitFor(() -> recorder.events.equals(Collections.singletonList("permission false")));
    }
}
