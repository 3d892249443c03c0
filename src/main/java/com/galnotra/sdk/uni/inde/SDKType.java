package com.galnotra.sdk.uni.inde;

/**
 * The platform this build of the SDK runs on; its name is sent to the server as "plat" and used in
 * meta-data keys.
 */
public enum SDKType {
    TYPE_TAPTAP_INAPP("taptap_inapp"),
    TYPE_GOOGLE_INAPP("google_inapp"),
    TYPE_GOOGLE_PREPAY("google_prepay");

    private final String mName;

    SDKType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
