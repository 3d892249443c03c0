/*
 * Immutable description of one purchase, built with its nested Builder. copyToBuilder returns a
 * Builder holding the same four values, so a changed copy can be built without touching this one.
 * toJSON writes the fields under snake_case keys.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase the game asks for; the price is in fen.
 */
public class PayRequest {
    private final String mInternalItemId;
    /**
     * Stays 0 when the Builder's setPrice was never called.
     */
    private final int mPrice;
    private final String mOrderId;
    private final String mExtension;

    private PayRequest(Builder builder) {
        mInternalItemId = builder.mInternalItemId;
        mPrice = builder.mPrice;
        mOrderId = builder.mOrderId;
        mExtension = builder.mExtension;
    }

    public String getInternalItemId() {
        return mInternalItemId;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getExtension() {
        return mExtension;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("internal_item_id", mInternalItemId);
            json.put("price", mPrice);
            json.put("order_id", mOrderId);
            // In org.json, put with a null value removes the key, so unset string fields are left
            // out of the JSON instead of appearing as null.
            json.put("extension", mExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public Builder copyToBuilder() {
        return new Builder().setInternalItemId(mInternalItemId).setPrice(mPrice)
                .setOrderId(mOrderId).setExtension(mExtension);
    }

    public static class Builder {
        private String mInternalItemId;
        private int mPrice;
        private String mOrderId;
        private String mExtension;

        public Builder setInternalItemId(String internalItemId) {
            mInternalItemId = internalItemId;
            return this;
        }

        public Builder setPrice(int price) {
            mPrice = price;
            return this;
        }

        public Builder setOrderId(String orderId) {
            mOrderId = orderId;
            return this;
        }

        public Builder setExtension(String extension) {
            mExtension = extension;
            return this;
        }

        /**
         * No field is checked; any string left unset is null and an unset price is 0.
         */
        public PayRequest build() {
            return new PayRequest(this);
        }
    }
}
