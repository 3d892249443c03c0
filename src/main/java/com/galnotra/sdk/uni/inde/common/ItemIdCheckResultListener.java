package com.galnotra.sdk.uni.inde.common;

public interface ItemIdCheckResultListener {
    void itemIdCheckCallBack(boolean hasItemIdChecked, String[] items, String itemId);
}
