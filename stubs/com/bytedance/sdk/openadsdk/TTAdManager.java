// Stand-in for the Pangle ad SDK (an ad service, not rebuilt here): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    void requestPermissionIfNecessary(Context context);

    TTAdNative createAdNative(Context context);
}
