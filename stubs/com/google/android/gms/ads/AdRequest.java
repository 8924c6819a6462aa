// Stand-in for the ad SDK's AdRequest, which is not served here. It carries nothing; no ad is fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * deviceId is ignored here, whereas the SDK's builder records it so that device gets test
         * ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
