// Stand-in for the Pangle ad SDK (an ad service, not rebuilt here): only the members this app calls.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private TTAdConfig() {
    }

    public static class Builder {
        /**
         * These setters drop their arguments and build returns an empty config, while the SDK's
         * builder keeps each setting.
         */
        public Builder appId(String appId) { return this; }
        public Builder useTextureView(boolean use) { return this; }
        public Builder appName(String appName) { return this; }
        public Builder titleBarTheme(int theme) { return this; }
        public Builder allowShowNotify(boolean allow) { return this; }
        public Builder allowShowPageWhenScreenLock(boolean allow) { return this; }
        public Builder directDownloadNetworkType(int... types) { return this; }
        public TTAdConfig build() { return new TTAdConfig(); }
    }
}
