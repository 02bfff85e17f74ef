/*
 * Wraps the ad SDK for the game: one-time SDK setup, then reward videos, interstitial ads, and
 * banner or stream express ads requested from JavaScript through MainActivity. Results go back
 * through MainActivity.callJsFunc(eventId, cbId, success, ""). Each ad type follows a
 * preload-then-show cycle: a preload fills static state, a show uses it or falls back to loading
 * on demand, and closing or clicking an ad starts the next load. Reward state lives in two static
 * fields. Interstitials live in s_mapInsertAd and banner or stream ads in s_mapExpressAd, both
 * keyed by AdCodes.getAdKey(width, height). Every public load, preload and show method silently
 * returns when MainActivity has no ttAdNative loader.
 */
package com.evredex.mz.minigame.sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.evredex.mz.AppExt;
import com.evredex.mz.CConstant;
import com.evredex.mz.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTAdHelper {

    /**
     * Shared by every reward-video listener. It is reset before each show and load, and set by
     * onVideoComplete or onRewardVerify. onAdClose reads it to choose the success flag sent to
     * JavaScript and to decide whether statId + 100 is reported. Because it is static, a second
     * video started before the first one closes would share it.
     */
    private static boolean isRewardVideoSuccess = false;
    /**
     * Prevents a second TTAdSdk.init and lets getMgr fail fast when init was never called. It is
     * set only after TTAdSdk.init returns, so an exception thrown from init leaves it false.
     */
    private static boolean s_init = false;

    /**
     * Returns the SDK's ad manager, but throws RuntimeException rather than touching the SDK
     * before init has run.
     */
    public static TTAdManager getMgr() {
        if (!s_init) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * The first call initializes the SDK with buildConfig's settings; later calls do nothing.
     */
    public static void init(final Context context) {
        if (!s_init) {
            TTAdSdk.init(context, buildConfig(context));
            s_init = true;
        }
    }

    /**
     * Builds the SDK configuration from CConstant's app id and app name. It enables texture-view
     * rendering, notifications and pages shown over the lock screen; the remaining numeric options
     * are passed through as written.
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(CConstant.TTAppID)
                .useTextureView(true)
                .appName(CConstant.TTAppName)
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .directDownloadNetworkType(4, 3, 5)
                .build();
    }

    /**
     * Set only by preloadRewardVideo; ads loaded by loadRewardVideo are played at once and never
     * stored here. A show takes it and a preload error sets it to null, so the next show falls
     * back to loading on demand until the next preload has loaded.
     */
    private static TTRewardVideoAd s_rewardVideoAd = null;

    /**
     * Shows a reward video for the JavaScript request (eventId, cbId). If a preloaded ad is cached
     * it plays directly; otherwise loadRewardVideo fetches one and plays it on arrival. statId is
     * reported once when the request starts, and again as statId + 100 when the user closes a
     * watched video, so statId 5 reports 5 and later 105. When ttAdNative is null nothing is
     * reported and JavaScript gets no callback.
     */
    public static void showRewardVideo(final int eventId, final int cbId, final String adCode, final int statId) {
        if (MainActivity.getInstance().ttAdNative == null) {
            return;
        }

        // Reported before any ad is known to exist, so this count includes requests whose load
        // later fails.
        AppExt.fyhdStatVideo(statId);

        // Cleared before every attempt so a reward earned in an earlier video cannot carry over
        // into this one.
        isRewardVideoSuccess = false;
        if (null == s_rewardVideoAd) {
            loadRewardVideo(eventId, cbId, adCode, statId);
        } else {
            // The preloaded ad got no listener when it was loaded, so this call binds one that
            // captures this request's eventId, cbId, adCode and statId.
            s_rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d("app", "rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d("app", "rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d("app", "rewardVideoAd close");
                    // The result is reported only on close. A video closed before onVideoComplete
                    // or onRewardVerify fired reports false.
                    MainActivity.getInstance().callJsFunc(eventId, cbId, isRewardVideoSuccess , "");
                    // Starts fetching the next ad for the same code, so the following show can
                    // play from the cache.
                    preloadRewardVideo(adCode);
                    if (isRewardVideoSuccess) {
                        AppExt.fyhdStatVideo(statId + 100);
                    }
                }

                @Override
                public void onVideoComplete() {
                    Log.d("app", "rewardVideoAd complete");
                    isRewardVideoSuccess = true;
                }

                @Override
                public void onVideoError() {
                    Log.d("app", "rewardVideoAd error");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    Log.d("app", "rewardVideoAd onRewardVerify " + rewardVerify);
                    // Marks success whenever this callback fires, whatever value rewardVerify
                    // holds.
                    isRewardVideoSuccess = true;
                }

                @Override
                public void onSkippedVideo() {
                    Log.d("app", "rewardVideoAd skip");
                }
            });

            MainActivity.getInstance().playVideoAD(s_rewardVideoAd);
            // Cleared after the ad is handed to MainActivity, so the same ad object is never
            // played twice. The next show then uses the preload started on close, or loads on
            // demand if that preload has not finished.
            s_rewardVideoAd = null;
        }
    }

    /**
     * Fetches a reward video for adCode in the background and caches it without showing it or
     * binding a listener. The slot matches loadRewardVideo's: stage size for images,
     * WXHelper.s_openId as user id, and orientation 1. A later successful preload replaces a
     * cached ad that was never shown.
     */
    public static void preloadRewardVideo(final String adCode) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                .setUserID(WXHelper.s_openId)
                .setOrientation(1)
                .build();

        adNativeLoader.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                s_rewardVideoAd = null;
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("app", "rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                s_rewardVideoAd = ad;
                Log.d("app", "rewardVideoAd loaded");

            }

        });
    }

    /**
     * On-demand path used when no preloaded ad is cached. It requests one ad and plays it as soon
     * as it loads, using the same listener handlers as the cached path in showRewardVideo. The ad
     * is never stored in s_rewardVideoAd; its close handler starts a preload for the next show.
     */
    private static void loadRewardVideo(final int eventId, final int cbId, final String adCode, final int statId) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        // Reset again here because this method does the actual load, and its listener reads the
        // flag on close.
        isRewardVideoSuccess = false;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                //  用户id
                .setUserID(WXHelper.s_openId)
                //  激励视频专用，用来表示视频播放的横竖屏
                .setOrientation(1)
                .build();

        adNativeLoader.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                // A load failure ends the request. JavaScript gets false right away, because no
                // close event will follow.
                MainActivity.getInstance().callJsFunc(eventId, cbId, false , "");
                s_rewardVideoAd = null;
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("app", "rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.d("app", "rewardVideoAd loaded");
                // Same handlers as the cached path in showRewardVideo, captured with this call's
                // eventId, cbId, adCode and statId; a change to the reward rules has to be made in
                // both places.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d("app", "rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("app", "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("app", "rewardVideoAd close");
                        MainActivity.getInstance().callJsFunc(eventId, cbId, isRewardVideoSuccess , "");
                        preloadRewardVideo(adCode);
                        if (isRewardVideoSuccess) {
                            AppExt.fyhdStatVideo(statId + 100);
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("app", "rewardVideoAd complete");
                        isRewardVideoSuccess = true;
                    }

                    @Override
                    public void onVideoError() {
                        Log.d("app", "rewardVideoAd error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        Log.d("app", "rewardVideoAd onRewardVerify " + rewardVerify);
                        isRewardVideoSuccess = true;
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d("app", "rewardVideoAd skip");
                    }
                });

                // Every download callback is empty, so a listener is attached but no download
                // progress is acted on.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
                //  在获取到广告后展示
                MainActivity.getInstance().playVideoAD(ad);
            }


        });

    }


    /**
     * Interstitial state for one size. ad holds a preloaded ad, and isReady says whether that ad
     * may still be shown. adCode, width and height are fixed when the entry is first created.
     */
    public static class InsertAd {
        public TTNativeExpressAd ad = null;
        public View view = null;
        public String adCode = null;
        public int width = 0;
        public int height = 0;
        public int statId = -1;
        public boolean isReady = false;
    }

    /**
     * Interstitial entries keyed by AdCodes.getAdKey(width, height). getInsertAd creates them
     * lazily and clearExpressAd empties the map.
     */
    public static Map<String, InsertAd > s_mapInsertAd = new HashMap<>();

    /**
     * Returns the entry for this size, creating it when the key is missing or mapped to null, so
     * the result is never null. An existing entry keeps the adCode it was created with, even if a
     * different adCode is passed now.
     */
    private static InsertAd getInsertAd(final String adCode, int width, int height) {
        String key = AdCodes.getAdKey(width, height);
        if (!s_mapInsertAd.containsKey(key) || null == s_mapInsertAd.get(key)) {
            InsertAd insertAd = new InsertAd();
            insertAd.width = width;
            insertAd.height = height;
            insertAd.adCode = adCode;
            s_mapInsertAd.put(key, insertAd);
        }
        return s_mapInsertAd.get(key);
    }
    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void showInsertAd(final int eventId, final int cbId, int width, int height) {
        showInsertAd(eventId, cbId, AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height);
    }
    /**
     * Shows an interstitial. A ready preloaded ad is shown at once and JavaScript gets true
     * immediately; otherwise loadInsertAd fetches one and shows it on arrival. The listener is
     * bound at show time rather than at preload, so its callbacks carry this request's eventId and
     * cbId. onAdShow and onAdClicked then report true again for the same request.
     */
    public static void showInsertAd(final int eventId, final int cbId, final String adCode, int width, int height) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        final InsertAd insertAd = getInsertAd(adCode, width, height);
        // An entry with no ad, or one whose ad was already shown, goes to the on-demand load.
        if (insertAd == null || insertAd.ad == null || !insertAd.isReady) {
            loadInsertAd(eventId, cbId, adCode, width, height);
            return;
        } else {
            TTNativeExpressAd expressAd = insertAd.ad;
            bindInsertCallback(expressAd, adCode, eventId, cbId, width, height);
            // Marked spent before showing, so a second call cannot show the same ad. The entry
            // stays not ready until a preload succeeds; the dismiss handler starts that preload.
            insertAd.isReady = false;
            MainActivity.getInstance().showExpressAd(expressAd);
            MainActivity.getInstance().callJsFunc(eventId, cbId, true , "");
        }
    }
    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void preloadInsertAd(int width, int height) {
        preloadInsertAd(AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height);
    }
    /**
     * Loads one interstitial for adCode in the background and stores it in this size's entry as
     * ready, without binding a listener or showing it. The requested express size is the stage
     * width with height 0, the same as in loadInsertAd.
     */
    public static void preloadInsertAd(final String adCode, final int width, final int height) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量
                .setExpressViewAcceptedSize(MainActivity.getInstance().getStageWidth(), 0) //期望模版广告view的size
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                .build();

        adNativeLoader.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                // A failed preload leaves the entry empty and not ready, so the next show loads on
                // demand.
                InsertAd insertAd = getInsertAd(adCode, width, height);
                insertAd.isReady = false;
                insertAd.ad = null;
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list changes nothing, so an older ready ad, if any, stays in
                // place.
                if (ads == null || ads.size() == 0) return;
                TTNativeExpressAd expressAd = ads.get(0);
                InsertAd insertAd = getInsertAd(adCode, width, height);
                if (insertAd != null) {
                    insertAd.isReady = true;
                    insertAd.ad = expressAd;
                }
            }
        });
    }

    /**
     * Attaches the interstitial listener. The ad is presented only in onRenderSuccess, which calls
     * showInteractionExpressAd on MainActivity; a render failure reports false to JavaScript.
     * Dismissal starts a preload for the same size, with the code looked up again through AdCodes
     * rather than taken from the adCode argument.
     */
    private static void bindInsertCallback(final TTNativeExpressAd ttNativeExpressAd, final String adCode, final int eventId, final int cbId, final int width, final int height) {
        ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                preloadInsertAd(AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height);
            }

            @Override
            public void onAdClicked(View view, int i) {
                MainActivity.getInstance().callJsFunc(eventId, cbId, true , "");
            }

            @Override
            public void onAdShow(View view, int i) {
                MainActivity.getInstance().callJsFunc(eventId, cbId, true , "");
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                MainActivity.getInstance().callJsFunc(eventId, cbId, false , "");
            }

            @Override
            public void onRenderSuccess(View view, float v, float v1) {
                ttNativeExpressAd.showInteractionExpressAd(MainActivity.getInstance());
            }
        });

        // Only ads with interaction type 4 get a download listener, and all of its handlers are
        // empty.
        if (ttNativeExpressAd.getInteractionType() == 4) {
            ttNativeExpressAd.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {

                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                }

                @Override
                public void onInstalled(String fileName, String appName) {

                }
            });
        }
    }

    /**
     * On-demand interstitial load used by showInsertAd when no ready ad exists. The loaded ad is
     * bound and shown directly but not stored in s_mapInsertAd, so the entry stays not ready until
     * a preload succeeds. A successful load sends no result itself; JavaScript hears back from the
     * listener's show, click or render-fail callbacks.
     */
    private static void loadInsertAd(final int eventId, final int cbId, final String adCode, final int width, final int height) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量
                .setExpressViewAcceptedSize(MainActivity.getInstance().getStageWidth(), 0) //期望模版广告view的size
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                .build();

        adNativeLoader.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener(){
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                // A failure answers the request with false and clears this size's entry.
                MainActivity.getInstance().callJsFunc(eventId, cbId, false , "");
                InsertAd insertAd = getInsertAd(adCode, width, height);
                insertAd.isReady = false;
                insertAd.ad = null;
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list returns without any JavaScript callback for this request.
                if ( ads == null || ads.size() == 0 ) return;
                TTNativeExpressAd expressAd = ads.get(0);

                bindInsertCallback(expressAd, adCode, eventId, cbId, width, height);

                MainActivity.getInstance().showExpressAd(expressAd);
            }
        });
    }

    /**
     * Empties only the interstitial map and leaves banner and stream entries in s_mapExpressAd
     * untouched. Later calls recreate entries lazily with whatever ad code they pass.
     */
    public static void clearExpressAd() {
        s_mapInsertAd.clear();
    }

    /**
     * Hides the express ad area, then refreshes every banner or stream entry. Each entry is marked
     * hidden. An entry with no load in flight either hands its loaded but unrendered ad to
     * MainActivity.showExpressAd or starts a new load. Size selects the loader: a 600x500 entry
     * uses loadStreamAd, any other size uses loadBannerAd. isShow is now false, so
     * showExpressAdView is not called for a newly rendered view until a show method sets isShow
     * again.
     */
    public static void closeExpressAd() {
        MainActivity.getInstance().closeExpressView();
        for ( Map.Entry<String, ExpressAd> entry : s_mapExpressAd.entrySet() ) {
            ExpressAd expressAd = entry.getValue();
            if ( null != expressAd ) {
                expressAd.isShow = false;
                if ( !expressAd.isLoading ) {
                    if ( null != expressAd.loadingAd ) {
                        MainActivity.getInstance().showExpressAd(expressAd.loadingAd);
                    } else {
                        if (expressAd.width == 600 && expressAd.height == 500) {
                            loadStreamAd(expressAd.width, expressAd.height);
                        } else {
                            loadBannerAd(expressAd.width, expressAd.height);
                        }
                    }
                }
            }
        }
    }
    /**
     * State for one banner or stream slot. loadingAd holds an ad that has loaded but not yet
     * rendered; on render success it moves to ad and its view to view. isLoading is set when a
     * request starts and cleared on load error, load success or render failure. isShow records
     * that JavaScript wants the slot visible. statId is reported once on the next click, and -1
     * means none.
     */
    static public class ExpressAd {
        public String key = null;
        public String adCode = null;
        public TTNativeExpressAd ad = null;
        public TTNativeExpressAd loadingAd = null;
        public View view = null;
        public int width = 0;
        public int height = 0;
        public int statId = -1;
        public boolean isShow = false;
        public boolean isLoading = false;
    }
    /**
     * Banner and stream entries share this map, keyed by AdCodes.getAdKey(width, height), so each
     * size holds one slot whichever loader filled it.
     */
    public static Map<String, ExpressAd > s_mapExpressAd = new HashMap<>();

    /**
     * Lazy creation as in getInsertAd, also storing the key on the entry. It never returns null,
     * and it keeps the first adCode seen for a size.
     */
    private static ExpressAd getExpressAd(final String adCode, int width, int height) {
        String key = AdCodes.getAdKey(width, height);
        if (!s_mapExpressAd.containsKey(key) || null == s_mapExpressAd.get(key)) {
            ExpressAd expressAd = new ExpressAd();
            expressAd.key = key;
            expressAd.adCode = adCode;
            expressAd.width = width;
            expressAd.height = height;
            s_mapExpressAd.put(key, expressAd);
        }
        return s_mapExpressAd.get(key);
    }

    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void loadBannerAd(int width, int height) {
        loadBannerAd(AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height);
    }
    /**
     * Requests one banner at the given express size. isLoading is set before the request so show
     * and close calls do not start a second load meanwhile. A loaded ad waits in loadingAd until
     * it renders, then replaces the slot's current view.
     */
    public static void loadBannerAd(final String adCode, final int width, final int height) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (null == adNativeLoader ) {
            return;
        }
        getExpressAd(adCode, width, height).isLoading = true;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量
                .setExpressViewAcceptedSize(width, height) //期望模版广告view的size
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                .build();

        adNativeLoader.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                ExpressAd expressAd = getExpressAd(adCode, width, height);
                expressAd.isLoading = false;
                expressAd.loadingAd = null;
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if ( ads == null || ads.size() == 0 ) return;
                TTNativeExpressAd expressAd = ads.get(0);

                ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                // The request is no longer in flight; the ad stays pending in loadingAd until its
                // render succeeds.
                expressAdEx.isLoading = false;
                expressAdEx.loadingAd = expressAd;

                // Each handler looks the entry up again by adCode, width and height instead of
                // holding the object, so it sees the slot's state at the time the event fires.
                expressAdEx.loadingAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        // A click hides all express slots and reports the pending statId once,
                        // then resets it to -1 so later clicks don't repeat it. It then starts a
                        // fresh banner load for this size.
                        closeExpressAd();
                        ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                        if ( expressAdEx.statId != -1 ) {
                            AppExt.fyhdStatEvent(String.valueOf(expressAdEx.statId));
                            expressAdEx.statId = -1;
                        }
                        loadBannerAd(adCode, width, height);
                    }

                    @Override
                    public void onAdShow(View view, int i) {

                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                        // Render failure drops the pending ad, so a later close, or a show with no
                        // rendered view, starts a new load.
                        ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                        expressAdEx.isLoading = false;
                        expressAdEx.loadingAd = null;
                    }

                    @Override
                    public void onRenderSuccess(final View adView, float v, float v1) {
                        // View changes are posted to the UI thread, as Android requires for
                        // changes to the view hierarchy. The old view is removed before the new
                        // one is added. The slot is shown only if isShow is set, and then
                        // loadingAd is promoted to ad.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                                if ( expressAdEx.view != null ) {
                                    MainActivity.getInstance().removeExpressView(expressAdEx.view, height);
                                }
                                expressAdEx.view = adView;
                                MainActivity.getInstance().addExpressView(expressAdEx.view, height);
                                if ( expressAdEx.isShow ) {
                                    MainActivity.getInstance().showExpressAdView(expressAdEx.view);
                                }
                                expressAdEx.ad = expressAdEx.loadingAd;
                                expressAdEx.loadingAd = null;
                            }
                        });

                    }
                });
                MainActivity.getInstance().setDislikeDialog(expressAdEx.loadingAd);
                // As with interstitials, only interaction type 4 gets a download listener, and all
                // of its handlers are empty.
                if (expressAd.getInteractionType() == 4) {
                    expressAd.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }
                    });
                }
            }
        });
    }
    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void showBannerAd(final int eventId, final int cbId, int width, int height, int statId) {
        showBannerAd(eventId, cbId, AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height, statId);
    }
    /**
     * Shows the banner slot for this size. statId and isShow are stored first, so a view that
     * renders later is still shown and a later click reports the stat. If a rendered view exists,
     * it is shown on the UI thread and JavaScript gets true. Example: the first call for an empty
     * size starts a load and reports false; the banner then appears on render success because
     * isShow is already true.
     */
    public static void showBannerAd(final int eventId, final int cbId, final String adCode, final int width, final int height, int statId) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        ExpressAd expressAd = getExpressAd(adCode, width, height);
        if ( expressAd == null ) {
            return;
        }
        expressAd.statId = statId;
        expressAd.isShow = true;
        if ( expressAd.view != null ) {
            MainActivity.getInstance().showExpressAdViewUiThread(expressAd.view);
            MainActivity.getInstance().callJsFunc(eventId, cbId, true , "");
        } else {
            // With a load already in flight, nothing new starts; the view appears when that load
            // renders.
            if ( !expressAd.isLoading ) {
                if ( null != expressAd.loadingAd ) {
                    MainActivity.getInstance().showExpressAd(expressAd.loadingAd);
                } else {
                    loadBannerAd(adCode, width, height);
                }
            }

            // Reports false whether a load was started, a pending ad was passed on, or a load was
            // already in flight.
            MainActivity.getInstance().callJsFunc(eventId, cbId, false , "");
        }
    }

    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void loadStreamAd(int width, int height) {
        loadStreamAd(AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height);
    }
    /**
     * Same flow as loadBannerAd, but the request goes through loadNativeExpressAd. closeExpressAd
     * routes 600x500 entries here, and a click on a stream ad reloads through this method.
     */
    public static void loadStreamAd(final String adCode, final int width, final int height) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (null == adNativeLoader ) {
            return;
        }
        getExpressAd(adCode, width, height).isLoading = true;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode)
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量
                .setExpressViewAcceptedSize(width, height) //期望模版广告view的size
                .setImageAcceptedSize(MainActivity.getInstance().getStageWidth(), MainActivity.getInstance().getStageHeight())
                .build();

        adNativeLoader.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.d("app", "onError: " + s);
                ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                expressAdEx.isLoading = false;
                expressAdEx.loadingAd = null;
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if ( ads == null || ads.size() == 0 ) return;
                TTNativeExpressAd expressAd = ads.get(0);

                ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                expressAdEx.isLoading = false;
                expressAdEx.loadingAd = expressAd;

                expressAdEx.loadingAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        // Click handling matches the banner listener, except that the reload goes
                        // through loadStreamAd.
                        closeExpressAd();
                        ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                        if ( expressAdEx.statId != -1 ) {
                            AppExt.fyhdStatEvent(String.valueOf(expressAdEx.statId));
                            expressAdEx.statId = -1;
                        }
                        loadStreamAd(adCode, width, height);
                    }

                    @Override
                    public void onAdShow(View view, int i) {

                    }

                    @Override
                    public void onRenderFail(View view, String s, int i) {
                        ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                        expressAdEx.isLoading = false;
                        expressAdEx.loadingAd = null;
                    }

                    @Override
                    public void onRenderSuccess(final View adView, float v, float v1) {
                        // Same UI-thread swap as the banner path: remove the old view, add the new
                        // one, show it only when isShow is set, then promote loadingAd to ad.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ExpressAd expressAdEx = getExpressAd(adCode, width, height);
                                if ( expressAdEx.view != null ) {
                                    MainActivity.getInstance().removeExpressView(expressAdEx.view, height);
                                }
                                expressAdEx.view = adView;
                                MainActivity.getInstance().addExpressView(expressAdEx.view, height);
                                if ( expressAdEx.isShow ) {
                                    MainActivity.getInstance().showExpressAdView(expressAdEx.view);
                                }
                                expressAdEx.ad = expressAdEx.loadingAd;
                                expressAdEx.loadingAd = null;
                            }
                        });

                    }
                });
                MainActivity.getInstance().setDislikeDialog(expressAdEx.loadingAd);
                if (expressAd.getInteractionType() == 4) {
                    expressAd.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }
                    });
                }
            }
        });
    }
    /**
     * Looks the ad code up from the size through AdCodes, then delegates.
     */
    public static void showStreamAd(final int eventId, final int cbId, int width, int height, int statId) {
        showStreamAd(eventId, cbId, AdCodes.getAdCode(AdCodes.getAdKey(width, height)), width, height, statId);
    }
    /**
     * Same as showBannerAd, with loadStreamAd as the fallback load. A banner and a stream ad of
     * the same size share one entry, so either show method can display a view the other loaded.
     */
    public static void showStreamAd(final int eventId, final int cbId, final String adCode, final int width, final int height, int statId) {
        TTAdNative adNativeLoader = MainActivity.getInstance().ttAdNative;
        if (adNativeLoader == null) {
            return;
        }

        ExpressAd expressAd = getExpressAd(adCode, width, height);
        if ( expressAd == null ) {
            return;
        }
        expressAd.statId = statId;
        expressAd.isShow = true;
        if ( expressAd.view != null ) {
            MainActivity.getInstance().showExpressAdViewUiThread(expressAd.view);
            MainActivity.getInstance().callJsFunc(eventId, cbId, true , "");
        } else {
            if ( !expressAd.isLoading ) {
                if ( null != expressAd.loadingAd ) {
                    MainActivity.getInstance().showExpressAd(expressAd.loadingAd);
                } else {
                    loadStreamAd(adCode, width, height);
                }
            }
            // Reports false whenever no rendered view exists yet; the view is shown later on
            // render success because isShow is already set.
            MainActivity.getInstance().callJsFunc(eventId, cbId, false , "");
        }
    }


}
