// Stand-in for Umeng's game analytics agent (com.umeng.umsdk:game is not served): each call goes to
// the real MobclickAgent of com.umeng.umsdk:common.
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public final class UMGameAgent {
    public static void init(Context context) {
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_GAME);
    }

    public static void setCatchUncaughtExceptions(boolean enable) {
        MobclickAgent.setCatchUncaughtExceptions(enable);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }
}
