/*
 * Stand-in for Adjust's IMEI add-on (see com.adjust.sdk.Adjust): remembers that the app allowed
 * reading the IMEI.
 */
package com.adjust.sdk.imei;

public class AdjustImei {
    public static volatile boolean readImei;

    public static void readImei() {
        readImei = true;
    }
}
