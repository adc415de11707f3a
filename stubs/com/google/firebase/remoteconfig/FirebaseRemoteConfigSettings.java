// Stand-in for Firebase Remote Config (not served by any registry): settings.
package com.google.firebase.remoteconfig;

/**
 * Holds only the fetch interval; Firebase's class also keeps a fetch timeout.
 */
public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long s) {
        minimumFetchIntervalInSeconds = s;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long interval = 43200;

        public Builder setMinimumFetchIntervalInSeconds(long s) {
            interval = s;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(interval);
        }
    }
}
