/*
 * Sets up what every app test shares: one game server for the whole run, whose URL the app reads
 * through mz.server; a WebView shadow that records each loaded URL; and a reset of the static
 * state the app keeps between tests. Tests start MainActivity through start or startGame, act as
 * the page through page, and read the page's answers back from the recorded javascript: URLs with
 * answers and answer. await drives the main looper so that posted work and worker threads' replies
 * get handled.
 */
package com.evredex.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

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
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, with the stand-in game server behind it, and plays the game
 * page's part through the bridge that the app adds to its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /**
     * start answers these with two results in the same order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final GameServer server;

    static {
        try {
            server = new GameServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set in static init, which runs before any test builds the activity, because CConstant
        // reads the property once when it loads.
        System.setProperty("mz.server", server.url());
        // keeps X5 from asking Tencent's servers for a core from this machine
        QbSdk.initTbsSettings(new HashMap<>(Collections.singletonMap("SET_SENDREQUEST_AND_UPLOAD", "false")));
    }

    /** Keeps every URL the page's WebView loads, answers to the page included. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView in the process; resetProcessState clears it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Still calls the shadow's own loadUrl, so the shadow keeps its own record too.
            super.loadUrl(url);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetProcessState() throws Exception {
        // the app keeps its state in statics, which outlive one test's activity
        WXHelper.s_openId = WXHelper.s_loginCode = WXHelper.s_loginState = WXHelper.s_nickName = WXHelper.s_photo = null;
        WXHelper.s_api = null;
        AdCodes.s_mapAdCodeLst.clear();
        TTAdHelper.s_mapExpressAd.clear();
        TTAdHelper.s_mapInsertAd.clear();
        // Undoes offerUpdate, which points the server at a changed copy; mz.stubs names the folder
        // of the server's stub files.
        server.config = new File(System.getProperty("mz.stubs"), "gameserver/config.json");
        server.stats.clear();
        RecordingWebView.loaded.clear();
        // what a new process starts without: X5's init (QbSdk.t) and core check (TbsDownloader.i),
        // which it makes once a process, and FileProvider's paths, which hold the old test's folders
        reset(QbSdk.class, "t", false);
        reset(TbsDownloader.class, "i", 0);
        reset(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Sets a private static field by reflection; null as the target means the field is static.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches MainActivity and answers its permission request. */
    MainActivity start(boolean allow) {
        // setup takes the activity through create, start and resume before the permission answer
        // arrives.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) {
            // Granted in the shadow too, so later permission checks in the app agree with the
            // result passed below.
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        // Drops the intents started so far, so getNextStartedActivity in a test sees only what the
        // app starts afterwards.
        shadowOf(activity.getApplication()).clearNextStartedActivities(); // the permission request
        activity.onRequestPermissionsResult(1997, PERMISSIONS, new int[]{result, result});
        return activity;
    }

    /** Runs the main looper, with the server's and the worker threads' answers, until it holds. */
    static void await(String what, BooleanSupplier condition) {
        // Waits up to 15 s, idling the main looper about every 20 ms. The condition is checked
        // once more after the deadline so a failure carries the label. With a condition that is
        // already true, it just runs the looper once.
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

    /** The app's game WebView: the newest, as the game can start twice (see the closing note). */
    WebView gameView() {
        FrameLayout game = activity.findViewById(R.id.game_container);
        return game.getChildCount() == 0 ? null : (WebView) game.getChildAt(game.getChildCount() - 1);
    }

    android.webkit.WebView pageView() {
        // The app's WebView wraps an android WebView; that inner view carries the recording shadow
        // and the registered bridge.
        return (android.webkit.WebView) gameView().getView();
    }

    /** Starts the game as a returning player whose openid is saved. */
    void startGame() {
        // saved before the config answer, which is handled when the main looper runs
        start(true).saveLocalData("LOCAL_UNION_ID", "openid-player");
        // with the player's name: X5 may start the game once more before it, with the openid alone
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
                // 25 is the length of the prefix javascript:nativeCallJS(' and the last two
                // characters close the call. Each backslash takes the next character as is,
                // undoing genJsonStr's escaping; e.g. it\'s reads as it's.
                for (int i = 25; i < url.length() - 2; i++) {
                    js.append(url.charAt(i) == '\\' ? url.charAt(++i) : url.charAt(i));
                }
                try {
                    JSONObject answer = new JSONObject(js.toString());
                    if (answer.getInt("eventId") == eventId) {
                        out.add(answer);
                    }
                } catch (Exception e) {
                    // A URL that does not parse fails the test with the URL as the message.
                    throw new AssertionError(url, e);
                }
            }
        }
        return out;
    }

    /** The first answer to the page's call cbId. */
    static JSONObject answer(int eventId, int cbId) {
        // Waits for the answer, then searches again; a missing cbId reads as 0.
        await("an answer to call " + cbId, () -> answers(eventId).stream().anyMatch(a -> a.optInt("cbId") == cbId));
        return answers(eventId).stream().filter(a -> a.optInt("cbId") == cbId).findFirst().get();
    }

    /** Runs what should end the app; the app's System.exit is stopped and reported instead. */
    static void assertExits(Runnable run) {
        SecurityManager before = System.getSecurityManager();
        // checkExit turns System.exit into an exception thrown where the app calls it; the empty
        // checkPermission lets every other action pass, including putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            run.run();
            // This sits outside the catch: an AssertionError is not a SecurityException, so a run
            // that returns normally fails here.
            fail("the app should exit");
        } catch (SecurityException e) {
            // Only exit status 0 passes.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Waits until the game server has the stat whose query ends so. */
    static void awaitStat(String end) {
        // Stats are matched by the end of their query, e.g. &type=event&value=5.
        await("the stat " + end, () -> server.stats.stream().anyMatch(s -> s.endsWith(end)));
    }

    static boolean visible(View v) {
        // A null view, such as a missing child, counts as hidden.
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
