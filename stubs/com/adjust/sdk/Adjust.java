/*
 * Stand-in for the Adjust attribution SDK, which is not served here: it keeps what the app sends
 * (the config it was started with, session parameters, tracked events, resume and pause) so a run
 * can read it, and sends nothing. It has no attribution.
 */
package com.adjust.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static volatile AdjustConfig startedConfig;
    public static final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<String, String>();
    public static final List<AdjustEvent> trackedEvents = new CopyOnWriteArrayList<AdjustEvent>();
    public static volatile boolean resumed;

    public static void onCreate(AdjustConfig config) {
        startedConfig = config;
    }

    public static AdjustAttribution getAttribution() {
        return null;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        if (key != null && value != null) {
            sessionCallbackParameters.put(key, value);
        }
    }

    public static void trackEvent(AdjustEvent event) {
        if (startedConfig != null && event != null) {
            trackedEvents.add(event);
        }
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
