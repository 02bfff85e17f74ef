/*
 * Runs the app's start through AppTest's start(boolean), with true in the allowed case and false
 * in the refused one. The allowed test checks WeChat registration, the X5 and config flags, the ad
 * codes and the IMEI stat. The refused test checks that the app exits and opens its own settings
 * page.
 */
package com.evredex.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evredex.mz.minigame.sdk.AdCodes;
import com.evredex.mz.minigame.sdk.WXHelper;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void allowedStartsX5WeChatAndConfigAndSendsTheImeiStat() {
        TelephonyManager tm = (TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The IMEI is set before start so the stat sent at start carries it; it then shows up
        // twice in the awaited query, as imei and as value.
        shadowOf(tm).setImei("860000000000001");
        start(true);
        assertNotNull("WeChat registered", WXHelper.s_api);
        // Only receivers registered on the application are listed, so this passes only if one
        // filter holds the WeChat refresh action.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        // These flags are awaited rather than read at once; the ad code check comes after
        // isInitSDK so it reads codes only after the config answer has arrived.
        await("X5 init", () -> activity.isInitBrowser);
        await("the config answer", () -> activity.isInitSDK);
        assertNotNull(activity.ttAdNative);
        assertEquals("video-001", AdCodes.getAdCode(AdCodes.KEY_VIDEO));
        awaitStat("channel=1001&imei=860000000000001&type=imei&value=860000000000001");
    }

    @Test
    public void refusedOpensTheAppSettingsAndExits() {
        assertExits(() -> start(false));
        // This takes the first activity started; if none was started it is null and the next line
        // throws.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.evredex.mz", settings.getDataString());
        assertEquals("WeChat is not registered", null, WXHelper.s_api);
    }
}
