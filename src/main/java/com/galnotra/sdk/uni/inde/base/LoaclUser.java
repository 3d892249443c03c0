package com.galnotra.sdk.uni.inde.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player on this device, as the real-name check and the pay limits know them; kept in
 * SharedPreferences across restarts.
 */
public class LoaclUser {
    private final SharedPreferences mPreferences;

    LoaclUser(Context context) {
        mPreferences = context.getSharedPreferences("loacl_user_sharePerference", Context.MODE_PRIVATE);
    }

    public boolean isIdenfity() {
        return mPreferences.getBoolean("idenfity", false);
    }

    public void setIdenfity(boolean idenfity) {
        mPreferences.edit().putBoolean("idenfity", idenfity).apply();
    }

    /**
     * The birth date, yyyyMMdd, from the ID number; empty until the real-name check.
     */
    public String getBornYear() {
        return mPreferences.getString("born_year", "");
    }

    public void setBornYear(String bornYear) {
        mPreferences.edit().putString("born_year", bornYear).apply();
    }

    public boolean isBigMan() {
        return mPreferences.getBoolean("big_man", false);
    }

    public void setBigMan(boolean bigMan) {
        mPreferences.edit().putBoolean("big_man", bigMan).apply();
    }

    public long getLastLoginTime() {
        return mPreferences.getLong("last_login_time", 0L);
    }

    public void setLastLoginTime(long lastLoginTime) {
        mPreferences.edit().putLong("last_login_time", lastLoginTime).apply();
    }

    /**
     * Money paid this month, in fen.
     */
    public int getMoney() {
        return mPreferences.getInt("money", 0);
    }

    public void setMoney(int money) {
        mPreferences.edit().putInt("money", money).apply();
    }
}
