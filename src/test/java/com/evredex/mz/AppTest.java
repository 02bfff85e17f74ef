package com.evredex.mz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.evredex.mz.minigame.sdk.AdCodes;
import com.evredex.mz.minigame.sdk.TTAdHelper;
import com.evredex.mz.minigame.sdk.WXHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.WebView;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, with the stand-in game server behind it, and plays the game
 * page's part through the bridge that the app adds to its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final GameServer server;

    static {
        try {
            server = new GameServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("mz.server", server.url());
        // keeps X5 from asking Tencent's servers for a core from this machine
        QbSdk.initTbsSettings(Collections.singletonMap("SET_SENDREQUEST_AND_UPLOAD", "false"));
    }

    /** Keeps every URL the page's WebView loads, answers to the page included. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetProcessState() throws Exception {
        // the app keeps its state in statics, which outlive one test's activity
        WXHelper.s_openId = WXHelper.s_loginCode = WXHelper.s_loginState = null;
        WXHelper.s_api = null;
        AdCodes.s_mapAdCodeLst.clear();
        TTAdHelper.s_mapExpressAd.clear();
        TTAdHelper.s_mapInsertAd.clear();
        server.config = new File(System.getProperty("mz.stubs"), "gameserver/config.json");
        server.stats.clear();
        RecordingWebView.loaded.clear();
        // X5 inits (QbSdk.t) and checks for its core (TbsDownloader.i) once a process: a new
        // process would start both afresh
        Field x5Started = QbSdk.class.getDeclaredField("t");
        x5Started.setAccessible(true);
        x5Started.setBoolean(null, false);
        Field coreChecks = TbsDownloader.class.getDeclaredField("i");
        coreChecks.setAccessible(true);
        coreChecks.setInt(null, 0);
    }

    /** Launches MainActivity and answers its permission request. */
    MainActivity start(boolean allow) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        shadowOf(activity.getApplication()).clearNextStartedActivities(); // the permission request
        activity.onRequestPermissionsResult(1997, PERMISSIONS, new int[]{result, result});
        return activity;
    }

    /** Runs the main looper, with the server's and the worker threads' answers, until it holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    boolean loginButtonShown() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 1 && content.getChildAt(content.getChildCount() - 1).isShown();
    }

    WebView gameView() {
        FrameLayout game = activity.findViewById(R.id.game_container);
        return game.getChildCount() == 0 ? null : (WebView) game.getChildAt(0);
    }

    android.webkit.WebView pageView() {
        return (android.webkit.WebView) gameView().getView();
    }

    /** Starts the game as a returning player whose openid is saved. */
    void startGame() {
        // saved before the config answer, which is handled when the main looper runs
        start(true).saveLocalData("LOCAL_UNION_ID", "openid-player");
        await("the game page", () -> RecordingWebView.loaded.stream().anyMatch(u -> u.contains("&nickName=Player")));
    }

    /** The page calls native, as its script does through window.AppExt. */
    void page(int eventId, int cbId, String params) {
        ((AppExt) shadowOf(pageView()).getJavascriptInterface("AppExt")).callNative(eventId, cbId, params);
    }

    /** The answers that reached the page under this eventId, oldest first. */
    static List<JSONObject> answers(int eventId) {
        List<JSONObject> out = new ArrayList<>();
        for (String url : RecordingWebView.loaded) {
            if (url.startsWith("javascript:nativeCallJS('")) {
                StringBuilder js = new StringBuilder(); // read as JS reads the quoted string
                for (int i = 25; i < url.length() - 2; i++) {
                    js.append(url.charAt(i) == '\\' ? url.charAt(++i) : url.charAt(i));
                }
                try {
                    JSONObject answer = new JSONObject(js.toString());
                    if (answer.getInt("eventId") == eventId) {
                        out.add(answer);
                    }
                } catch (Exception e) {
                    throw new AssertionError(url, e);
                }
            }
        }
        return out;
    }

    static JSONObject answer(int eventId) {
        await("an answer to event " + eventId, () -> !answers(eventId).isEmpty());
        return answers(eventId).get(0);
    }

    static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
