import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.galnotra.sdk.inde.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/**
 * Starts the app under Robolectric as Android does (BaseApplication and MainActivity from the
 * manifest, with the game server stand-in on this machine), lets the main looper run, and prints
 * each dialog on screen. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        server.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "launcher-device");
            Robolectric.buildActivity(MainActivity.class).setup();
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                    System.out.println("[dialog] " + shown.getTitle() + "\n  " + shown.getMessage());
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = ((AlertDialog) dialog).getButton(which);
                        if (button != null && button.getText().length() > 0) {
                            System.out.println("  [button] " + button.getText());
                        }
                    }
                }
            }
        } finally {
            server.stop();
        }
    }
}
