// Stand-in for the Pangle ad SDK (an ad service, not rebuilt here): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdManager s_manager;

    public static void init(Context context, TTAdConfig config) {
        // The config is ignored here, while the SDK applies its settings.
        s_manager = new StandInAdManager();
    }

    public static TTAdManager getAdManager() {
        return s_manager;
    }
}
