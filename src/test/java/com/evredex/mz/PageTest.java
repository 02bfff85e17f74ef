/*
 * Acts as the game page against a started game. Each test sends calls through page and checks the
 * answers that come back, the ads placed in the app's containers and dialogs, the stats the server
 * receives, and the activities the app starts. Preloads are read directly from TTAdHelper's static
 * maps, keyed by width_height such as 600_400, and rendered ads from the container views.
 * gameReady is the shared step that shows the game and starts the preloads.
 */
package com.evredex.mz;

import static com.evredex.mz.EventDefine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evredex.mz.minigame.sdk.AdCodes;
import com.evredex.mz.minigame.sdk.DislikeDialog;
import com.evredex.mz.minigame.sdk.TTAdHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class PageTest extends AppTest {

    private void gameReady() throws Exception {
        page(GAME_READY, 1, "{}");
        assertTrue(answer(GAME_READY, 1).getBoolean("isSuccess"));
        // GAME_READY shows the game container after 300 ms, so this much looper time is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // and the ads preloaded then
    }

    private FrameLayout container(int id) {
        return activity.findViewById(id);
    }

    /** The format that the stand-in's ad was loaded as, from the word on it. */
    private static String format(View ad) {
        // Returns the first word of the text in the ad view's first child, e.g. STREAM.
        return ((TextView) ((ViewGroup) ad).getChildAt(0)).getText().toString().split(" ")[0];
    }

    @Test
    public void gameReadyShowsTheGameAfter300msAndPreloadsAds() throws Exception {
        startGame();
        page(GAME_READY, 1, "{}");
        assertTrue(answer(GAME_READY, 1).getBoolean("isSuccess"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(visible(container(R.id.game_container)));
        // One 600x400 interstitial and the two express sizes, 600x90 for banners and 600x500 for
        // stream ads, are preloaded.
        await("the preloads", () -> TTAdHelper.s_mapInsertAd.get("600_400").isReady
                && TTAdHelper.s_mapExpressAd.get("600_90").loadingAd != null
                && TTAdHelper.s_mapExpressAd.get("600_500").loadingAd != null);
    }

    @Test
    public void rewardVideoAnswersSuccessAndCountsBothStats() throws Exception {
        startGame();
        gameReady();
        page(SHOW_VIDEO_AD, 2, "{\"statId\":7}");
        // runOneTask rather than idle, so the loop stops with the answer in before later tasks
        // run.
        while (answers(SHOW_VIDEO_AD).isEmpty()) { // until it closes, before the next preload loads
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Asked again straight away, the call has to load a new ad.
        page(SHOW_VIDEO_AD, 30, "{\"statId\":7}"); // the played ad is not shown again
        assertTrue(answer(SHOW_VIDEO_AD, 2).getBoolean("isSuccess"));
        assertTrue(answer(SHOW_VIDEO_AD, 30).getBoolean("isSuccess"));
        awaitStat("&type=video&value=7");
        awaitStat("&type=video&value=107");
    }

    @Test
    public void rewardVideoThatFailsToLoadAnswersFalse() throws Exception {
        startGame();
        AdCodes.s_mapAdCodeLst.clear();
        // The map is cleared first, so this empty code replaces the config's video code.
        AdCodes.setAdCode(AdCodes.KEY_VIDEO, ""); // the stand-in answers a load without a code id with an error
        gameReady(); // whose failed preload leaves no ad to show
        page(SHOW_VIDEO_AD, 3, "{\"statId\":8}");
        assertFalse(answer(SHOW_VIDEO_AD, 3).getBoolean("isSuccess"));
        assertFalse(server.stats.stream().anyMatch(s -> s.endsWith("&type=video&value=108")));
    }

    @Test
    public void interstitialLoadsOnDemandOrShowsAReadyOne() throws Exception {
        startGame();
        // There is no gameReady here, so nothing is preloaded and the interstitial loads on
        // demand.
        page(SHOW_INSERT_AD, 4, "{\"width\":600,\"height\":400}");
        assertTrue(answer(SHOW_INSERT_AD, 4).getBoolean("isSuccess"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss(); // the next one is preloaded
        await("the next ad", () -> TTAdHelper.s_mapInsertAd.get("600_400").isReady);
        page(SHOW_INSERT_AD, 5, "{\"width\":600,\"height\":400}");
        assertTrue(answer(SHOW_INSERT_AD, 5).getBoolean("isSuccess"));
        // The ready ad was taken, so the slot stays not ready until the next preload finishes.
        assertFalse(TTAdHelper.s_mapInsertAd.get("600_400").isReady);
        await("the ready ad shown", () -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        page(SHOW_INSERT_AD, 31, "{\"width\":300,\"height\":300}"); // a size that the config has no code for
        // With no code for 300_300, the call is answered false.
        assertFalse(answer(SHOW_INSERT_AD, 31).getBoolean("isSuccess"));
    }

    @Test
    public void bannerAndStreamShowCloseClickOnceAndDislike() throws Exception {
        startGame();
        gameReady();
        page(SHOW_BANNER_AD, 6, "{\"width\":600,\"height\":90,\"statId\":5}");
        // The first banner call answers false while the ad still renders; the banner then shows on
        // its own.
        assertFalse("not rendered yet", answer(SHOW_BANNER_AD, 6).getBoolean("isSuccess"));
        await("the banner", () -> container(R.id.express_container_90).getChildCount() == 1
                && visible(container(R.id.express_container_90).getChildAt(0)));
        page(SHOW_BANNER_AD, 7, "{\"width\":600,\"height\":90,\"statId\":5}");
        // Once the banner is rendered, showing it again answers true.
        assertTrue(answer(SHOW_BANNER_AD, 7).getBoolean("isSuccess"));
        page(SHOW_STREAM_AD, 8, "{\"width\":600,\"height\":500,\"statId\":9}");
        await("the stream ad", () -> container(R.id.express_container_500).getChildCount() == 1
                && visible(container(R.id.express_container_500).getChildAt(0)));

        page(CLOSE_EXPRESS_AD, 9, "{}");
        assertTrue(answer(CLOSE_EXPRESS_AD, 9).getBoolean("isSuccess"));
        // CLOSE_EXPRESS_AD hides the banner and the stream ad but leaves their views in place.
        assertFalse(visible(container(R.id.express_container_90).getChildAt(0)));
        assertFalse(visible(container(R.id.express_container_500).getChildAt(0)));

        page(SHOW_BANNER_AD, 10, "{\"width\":600,\"height\":90,\"statId\":5}");
        await("the banner again", () -> visible(container(R.id.express_container_90).getChildAt(0)));
        View banner = container(R.id.express_container_90).getChildAt(0);
        banner.performClick();
        // Two clicks, yet the server must count one stat, and the clicked banner hides itself.
        banner.performClick();
        awaitStat("&type=event&value=5");
        await("the banner hidden", () -> !visible(container(R.id.express_container_90).getChildAt(0)));
        assertEquals(1, server.stats.stream().filter(s -> s.endsWith("&type=event&value=5")).count());

        page(SHOW_BANNER_AD, 11, "{\"width\":600,\"height\":90,\"statId\":5}");
        await("the banner again", () -> visible(container(R.id.express_container_90).getChildAt(0)));
        ((ViewGroup) container(R.id.express_container_90).getChildAt(0)).getChildAt(1).performClick(); // its close mark
        // The close mark opens a DislikeDialog built from the ad's reasons; the test ad has one.
        DislikeDialog dislike = (DislikeDialog) ShadowDialog.getLatestDialog();
        await("the dislike dialog", dislike::isShowing);
        ListView list = (ListView) ((ViewGroup) dislike.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the reason closes the dialog and hides the banner.
        list.performItemClick(list, 0, 0);
        await("the ads closed", () -> !dislike.isShowing() && !visible(container(R.id.express_container_90).getChildAt(0)));
    }

    @Test
    public void streamAdsLoadAsStreamAdsOnDemandAndAfterAClick() throws Exception {
        startGame(); // the game not ready: nothing preloaded
        page(SHOW_STREAM_AD, 32, "{\"width\":600,\"height\":500,\"statId\":9}");
        // Nothing is preloaded, so the first call starts a load and answers false; the second call
        // shows the ad.
        assertFalse("not loaded yet", answer(SHOW_STREAM_AD, 32).getBoolean("isSuccess"));
        page(SHOW_STREAM_AD, 33, "{\"width\":600,\"height\":500,\"statId\":9}");
        await("the stream ad", () -> visible(container(R.id.express_container_500).getChildAt(0)));
        View first = container(R.id.express_container_500).getChildAt(0);
        assertEquals("STREAM", format(first));
        // A click sends the stat and starts loading the next stream ad.
        first.performClick();
        awaitStat("&type=event&value=9");
        page(CLOSE_EXPRESS_AD, 34, "{}"); // renders the ad loaded after the click
        await("the next stream ad", () -> container(R.id.express_container_500).getChildAt(0) != first);
        assertEquals("STREAM", format(container(R.id.express_container_500).getChildAt(0)));
    }

    @Test
    public void shareLocalDataStatsAndLocalResources() throws Exception {
        startGame();
        page(SHARE_WEB_PAGE, 12, "{\"url\":\"https://game-update.example/share?a=1\",\"title\":\"t\",\"desc\":\"d\"}");
        page(SHARE_MINI_GAME, 13, "{\"gameId\":\"gh_1\",\"param\":\"a=1\",\"title\":\"t\",\"desc\":\"d\",\"url\":\"https://game-update.example/\"}");
        assertTrue(answer(SHARE_WEB_PAGE, 12).getBoolean("isSuccess"));
        assertTrue(answer(SHARE_MINI_GAME, 13).getBoolean("isSuccess"));

        // it's 3 carries a single quote through genJsonStr's escaping and back.
        page(SAVE_LOCAL_DATA, 14, "{\"key\":\"level\",\"value\":\"it's 3\"}");
        answer(SAVE_LOCAL_DATA, 14);
        page(READ_LOCAL_DATA, 15, "{\"key\":\"level\"}");
        assertEquals("it's 3", answer(READ_LOCAL_DATA, 15).getString("ext"));

        page(STAT_EVENT, 16, "{\"id\":\"42\"}");
        awaitStat("&type=event&value=42");

        // res/placeholder.txt is one of the game's local files, which the routing test also reads.
        page(CHECK_LOCAL_RESOURCE, 17, "{\"url\":\"res/placeholder.txt\"}");
        page(CHECK_LOCAL_RESOURCE, 18, "{\"url\":\"res/absent.png\"}");
        assertTrue(answer(CHECK_LOCAL_RESOURCE, 17).getBoolean("isSuccess"));
        assertFalse(answer(CHECK_LOCAL_RESOURCE, 18).getBoolean("isSuccess"));
    }

    @Test
    public void httpRequestsAreAnsweredWithTheResult() throws Exception {
        startGame();
        String config = server.url() + "config?channel=1001";
        // Tag 0 matches no named handler case, so the raw response text comes back as ext.
        page(HTTP_GET, 20, "{\"url\":\"" + config + "\",\"tag\":0}");
        page(HTTP_POST, 21, "{\"url\":\"" + server.url() + "stat?type=event&value=post\",\"tag\":0}");
        page(GET_IMAGE, 22, "{\"url\":\"" + server.url() + "photo.png\"}");
        assertEquals(1000, new JSONObject(answer(HTTP_GET, 20).getString("ext")).getInt("versionCode"));
        // The POST answer is the server's body as is, trailing newline included.
        assertEquals("{\"ok\":true}\n", answer(HTTP_POST, 21).getString("ext"));
        byte[] photo = Files.readAllBytes(new File(System.getProperty("mz.stubs"), "gameserver/photo.png").toPath());
        // The image arrives as Base64 without line breaks and must equal the stub file's bytes.
        assertEquals(Base64.encodeToString(photo, Base64.NO_WRAP), answer(GET_IMAGE, 22).getString("ext"));
    }

    @Test
    public void otherAppsDownloadWithProgressAndRun() throws Exception {
        startGame();
        page(DOWNLOAD_APP, 23, "{\"versionCode\":3,\"url\":\"" + server.url()
                + "apk/other.apk\",\"packageName\":\"com.other\",\"desc\":\"d\",\"appName\":\"Other\"}");
        // The ext of the immediate answer is the download id that later progress events carry.
        int id = answer(DOWNLOAD_APP, 23).getInt("ext");
        // Waits for the event reporting 100; each progress event's ext is an object with id and
        // progress.
        await("the download", () -> answers(DOWNLOAD_PROGRESS).stream().anyMatch(a -> a.optJSONObject("ext").optInt("progress") == 100));
        List<JSONObject> progress = answers(DOWNLOAD_PROGRESS);
        assertTrue("progress on the way", progress.size() > 2);
        assertEquals(id, progress.get(0).getJSONObject("ext").getInt("id"));
        // When the download finishes, the app starts the installer for the APK.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The app's own package counts as installed and an absent one does not; the result is in
        // isSuccess.
        page(IS_APP_INSTALLED, 24, "{\"packageName\":\"com.evredex.mz\"}");
        page(IS_APP_INSTALLED, 25, "{\"packageName\":\"com.absent\"}");
        assertTrue(answer(IS_APP_INSTALLED, 24).getBoolean("isSuccess"));
        assertFalse(answer(IS_APP_INSTALLED, 25).getBoolean("isSuccess"));
        page(RUN_APP, 26, "{\"packageName\":\"com.evredex.mz\"}");
        answer(RUN_APP, 26);
        // RUN_APP on the app's own package starts MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gamePageRoutesUrlsServesAssetsAndReloadsOnErrors() throws Exception {
        startGame();
        WebViewClient client = shadowOf(pageView()).getWebViewClient();
        // A URL outside the game is handed to another app: the client returns true and starts an
        // activity with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(pageView(), "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // Files next to index.html are served from local storage; an absent file gives null, so
        // the WebView fetches it the usual way.
        WebResourceResponse local = client.shouldInterceptRequest(pageView(), activity.url.replace("index.html", "res/placeholder.txt"));
        assertEquals("local game file placeholder\n", new String(local.getData().readAllBytes(), "UTF-8"));
        assertEquals(null, client.shouldInterceptRequest(pageView(), activity.url.replace("index.html", "res/absent.png")));

        int loads = RecordingWebView.loaded.size();
        // The 404 from onReceivedError and the 500 for the main frame each reload the game page;
        // the 403 does not.
        client.onReceivedError(pageView(), 404, "Not Found", activity.url + "?v=1");
        WebResourceRequest game = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(activity.url + "?v=2"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        client.onReceivedHttpError(pageView(), game, new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        client.onReceivedHttpError(pageView(), game, new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
        assertEquals("reloaded on the 404 and the 500", loads + 2, RecordingWebView.loaded.size());
        // The reload uses the game URL with a ?v= query.
        assertTrue(RecordingWebView.loaded.get(loads + 1).startsWith(activity.url + "?v="));
    }

    @Test
    public void focusChangesReachThePageBackTwiceExitsAndDestroyCleansUp() throws Exception {
        startGame();
        controller.pause();
        controller.resume();
        await("focus events", () -> answers(FOCUS_CHANGE).size() == 2);
        assertFalse(answers(FOCUS_CHANGE).get(0).getBoolean("isSuccess"));
        assertTrue(answers(FOCUS_CHANGE).get(1).getBoolean("isSuccess"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press only warns with a toast; a second one finishes the activity.
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // Loads the ads again, so destroy has ads, the receiver and the game view to clean up.
        gameReady();
        // Destroying the activity ends the process with exit code 0, which assertExits catches.
        assertExits(() -> controller.destroy());
        assertTrue(TTAdHelper.s_mapInsertAd.isEmpty());
        assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        // The game view is either gone or emptied.
        assertEquals(0, gameView() == null ? 0 : gameView().getChildCount());
    }
}
