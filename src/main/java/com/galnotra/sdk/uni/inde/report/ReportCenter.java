package com.galnotra.sdk.uni.inde.report;

import android.app.Application;
import android.content.res.Resources;

import java.util.Map;

/**
 * Sends the game's events to Adjust, all under the app's one event token; the event's own name
 * travels as a parameter.
 */
public class ReportCenter {
    private static final String KEY_LILITH_UNI_INDE_ADJUST_EVENT_TOKEN = "lilith_sdk_report_adjust_event_token";
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
        AdjustReporter.getInstance().initAdjustForOnCreate(application);
    }

    public static void report(String eventName, Map<String, String> params) {
        Application application = sApplication;
        if (application == null) {
            return;
        }
        Resources resources = application.getResources();
        int tokenId = resources.getIdentifier(KEY_LILITH_UNI_INDE_ADJUST_EVENT_TOKEN, "string",
                application.getPackageName());
        if (tokenId != 0) {
            AdjustReporter.getInstance().report(eventName, resources.getString(tokenId), params);
        }
    }
}
