package com.galnotra.sdk.uni.inde.base;

import com.galnotra.sdk.uni.inde.common.IDialogResultListener;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.util.Calendar;

/**
 * Time and age rules of the real-name check, on the server's clock.
 */
public class IdentifyHelp {
    /**
     * Server time less local time, in milliseconds; 0 until the server has answered.
     */
    private static volatile long sServerOffset = 0;

    public static void getTimeFormServer() {
        WrapHttpsHelper.getInstance().requestServerTime(new IDialogResultListener<Long>() {
            @Override
            public void onDataResult(Long serverTime) {
                sServerOffset = serverTime - System.currentTimeMillis();
            }
        });
    }

    public static long getTime() {
        return System.currentTimeMillis() + sServerOffset;
    }

    /**
     * Whether someone born on born (yyyyMMdd) has reached the age on now (yyyyMMdd); an unknown
     * birth date is false.
     */
    public static boolean CompareTimeUp18(int age, String born, String now) {
        if (born == null || now == null || born.length() != 8 || now.length() != 8) {
            return false;
        }
        try {
            return Integer.parseInt(now) - Integer.parseInt(born) >= age * 10000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isSameMouth(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
    }
}
