package com.galnotra.sdk.uni.inde.model;

/**
 * Screen orientation of the SDK's own screens; fields not set are taken from the main activity.
 */
public class UIConfig {
    public boolean hasSetIsLandscape;
    public boolean isLandscape;
    public boolean hasSetAllowReverse;
    public boolean allowReverse;

    public static class Builder {
        public UIConfig build() {
            return new UIConfig();
        }
    }
}
