// Stand-in for Xiaomi MiPush SDK: com.xiaomi.mipush.sdk.PushConfiguration (which extra push
// channels to open).
package com.xiaomi.mipush.sdk;

public class PushConfiguration {
    private final boolean hmsPush;
    private final boolean fcmPush;

    PushConfiguration(boolean hmsPush, boolean fcmPush) {
        this.hmsPush = hmsPush;
        this.fcmPush = fcmPush;
    }

    public static class PushConfigurationBuilder {
        private boolean hmsPush;
        private boolean fcmPush;

        public PushConfigurationBuilder openHmsPush(boolean open) {
            hmsPush = open;
            return this;
        }

        public PushConfigurationBuilder openFCMPush(boolean open) {
            fcmPush = open;
            return this;
        }

        public PushConfiguration build() {
            return new PushConfiguration(hmsPush, fcmPush);
        }
    }
}
