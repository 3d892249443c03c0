/*
 * Immutable user record assembled by its nested Builder, whose setters chain and return the same
 * Builder. Only the id is exposed through a getter.
 */
package com.galnotra.sdk.uni.inde.model;

public class User {
    private final String mId;
    private final String mToken;
    private final String mUserName;
    private final String mAvatarUrl;

    private User(Builder builder) {
        mId = builder.mId;
        mToken = builder.mToken;
        mUserName = builder.mUserName;
        mAvatarUrl = builder.mAvatarUrl;
    }

    public String getId() {
        return mId;
    }

    public static class Builder {
        private String mId;
        private String mToken;
        private String mUserName;
        private String mAvatarUrl;

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setToken(String token) {
            mToken = token;
            return this;
        }

        public Builder setUserName(String userName) {
            mUserName = userName;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            mAvatarUrl = avatarUrl;
            return this;
        }

        /**
         * build does no checks; any value left unset stays null.
         */
        public User build() {
            return new User(this);
        }
    }
}
