/*
 * Static helpers that read the app's package data (meta-data, launcher activity, declared
 * permissions, version, label, APK zip comment), device identifiers, and a play-time rule. Lookups
 * that can fail with NameNotFoundException or IOException return null, 0 or a default instead of
 * throwing, so callers must check the result. Nothing is cached, so each call asks PackageManager
 * or the system service again.
 */
package com.galnotra.sdk.uni.inde;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.galnotra.sdk.uni.inde.base.IdentifyHelp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

public final class Utils {

    /**
     * Android's runtime ("dangerous") permissions, which the user grants while the app runs.
     */
    private static final Set<String> SENSITIVE_PERMISSIONS = new HashSet<String>(Arrays.asList(
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));

    private Utils() {
    }

    public static String getStringMetaValue(Context context, String name) {
        // Reading with Object.class lets any stored type match before it is turned into a string;
        // for example, an integer meta-data value 5 comes back as "5".
        Object value = getMetaValue(context, Object.class, name);
        return value == null ? null : String.valueOf(value);
    }

    public static <T> T getMetaValue(Context context, Class<T> clazz, String name) {
        return getMetaValue(context, clazz, name, null);
    }

    /**
     * The application's meta-data value under the name, or the default when it is absent or of
     * another type.
     */
    public static <T> T getMetaValue(Context context, Class<T> clazz, String name, T defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data. isInstance(null) is false,
            // so a missing key also yields defaultValue.
            Object value = info.metaData == null ? null : info.metaData.get(name);
            // A value of another type is not converted: asking for Integer.class when the entry is
            // a string gives defaultValue.
            return clazz.isInstance(value) ? clazz.cast(value) : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static ActivityInfo getMainActivityInfo(Context context) {
        // The launcher intent names the activity started from the home screen. An app without one
        // gives null here, and so null overall.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            return context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String[] getManifestDeclaredPermissions(Context context) {
        try {
            // requestedPermissions is null when the manifest requests none, and that null is
            // returned as is.
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isSensitivePermission(String permission) {
        // This only checks membership in the fixed set; any permission not listed reports false.
        return SENSITIVE_PERMISSIONS.contains(permission);
    }

    public static PermissionInfo getPermissionInfo(Context context, String permission) {
        try {
            return context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static AlertDialog.Builder getDeviceAlertBuilder(Context context) {
        // Uses the device's default light theme rather than the app's theme.
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
    }

    /**
     * Each element under its index: {"a", "b"} gives {"0": "a", "1": "b"}.
     */
    public static Map<String, String> createParameterMapFromArray(String[] parameters) {
        Map<String, String> map = new HashMap<String, String>();
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                map.put(String.valueOf(i), parameters[i]);
            }
        }
        return map;
    }

    public static String getPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static int getVersionCode(Context context) {
        try {
            // Catching Exception also covers a null context, which returns 0 just as a missing
            // package does.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The zip comment of the installed APK, where channel tools write their mark; null when none.
     */
    public static String getApkComment(Context context) {
        if (context == null) {
            return null;
        }
        // try-with-resources closes the APK file even when reading fails. getComment returns null
        // when the archive has no comment.
        try (ZipFile apk = new ZipFile(context.getPackageCodePath())) {
            return apk.getComment();
        } catch (IOException e) {
            return null;
        }
    }

    public static String parseThrowableToString(Throwable throwable, String separator) {
        if (throwable == null) {
            return "";
        }
        // Starts with the throwable's toString and adds every stack frame after separator; for
        // example, separator "\n" gives the message followed by one frame per line. Causes are not
        // included.
        StringBuilder sb = new StringBuilder(throwable.toString());
        for (StackTraceElement element : throwable.getStackTrace()) {
            sb.append(separator).append(element.toString());
        }
        return sb.toString();
    }

    public static String base64Encode(String data) {
        // The input is encoded as UTF-8. NO_WRAP keeps the output on one line with no trailing
        // newline.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getMacAddress(Context context) {
        try {
            // Any failure, such as a missing Wi-Fi service, is caught and gives null.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * The play-time rule for minors: Friday, Saturday and Sunday, from 20:00 to 21:00.
     */
    public static boolean dateIsValid() {
        Calendar calendar = Calendar.getInstance();
        // Uses the server-corrected clock from IdentifyHelp.getTime, read in the device's default
        // time zone.
        calendar.setTimeInMillis(IdentifyHelp.getTime());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        boolean playDay = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        // HOUR_OF_DAY 20 covers 20:00 to 20:59. A Saturday at 20:45 gives true, while the same day
        // at 21:00 or a Thursday at 20:30 gives false.
        return playDay && calendar.get(Calendar.HOUR_OF_DAY) == 20;
    }
}
