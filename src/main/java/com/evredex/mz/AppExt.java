/*
 * Carries calls between the game page and the app. The page calls callNative with an event id, a
 * callback id and a JSON string; the string is parsed on the UI thread, and dispatch routes it to
 * ads, sharing, local storage, network requests or app installs. Each call is answered through
 * MainActivity.callJsFunc with its eventId and cbId, either at once or later by a helper that was
 * given both ids. Network replies come back as messages to APPHandler on the main looper, which
 * also takes replies to the app's own server requests built by get and stat.
 */
package com.evredex.mz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evredex.mz.appUpdate.AppUpdateUtils;
import com.evredex.mz.minigame.sdk.AdCodes;
import com.evredex.mz.minigame.sdk.NetworkUtil;
import com.evredex.mz.minigame.sdk.TTAdHelper;
import com.evredex.mz.minigame.sdk.WXHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The bridge added to the game page as "AppExt", and the app's calls to the game server.
 */
public class AppExt {
    private static final String TAG = "AppExt";

    private final MainActivity m_activity;

    public AppExt(MainActivity activity) {
        m_activity = activity;
    }

    /**
     * The page's one entry: params is a JSON object. Runs on the UI thread; every call is answered
     * through MainActivity.callJsFunc with the same eventId and cbId.
     */
    @JavascriptInterface
    public void callNative(final int eventId, final int cbId, final String params) {
        // Bridge methods run on a WebView thread, not the UI thread, so the work is posted here
        // and views, ads and callJsFunc are touched only from the UI thread.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty params string is read as an empty object, so calls without
                    // arguments, such as GAME_READY or CLOSE_EXPRESS_AD, still parse.
                    dispatch(eventId, cbId, new JSONObject(params == null || params.isEmpty() ? "{}" : params));
                } catch (JSONException e) {
                    Log.e(TAG, "callNative " + eventId + ": " + e.getMessage());
                    // Also reached when a required key is missing, because getInt and getString in
                    // dispatch throw JSONException; e.g. SHOW_INSERT_AD with "{}" is answered
                    // false with an empty ext.
                    m_activity.callJsFunc(eventId, cbId, false, "");
                }
            }
        });
    }

    /** Calls that answer the page themselves, now or later, return; the others are answered true. */
    private void dispatch(int eventId, int cbId, JSONObject p) throws JSONException {
        AppUpdateUtils update = AppUpdateUtils.getInstance();
        switch (eventId) {
            case EventDefine.GAME_READY:
                m_activity.onGameReady();
                break;
            case EventDefine.SHOW_VIDEO_AD:
                // The ad helper gets eventId and cbId and answers the page itself, so the ad cases
                // return without the shared true answer.
                TTAdHelper.showRewardVideo(eventId, cbId, AdCodes.getAdCode(AdCodes.KEY_VIDEO), p.getInt("statId"));
                return;
            case EventDefine.SHOW_INSERT_AD:
                TTAdHelper.showInsertAd(eventId, cbId, p.getInt("width"), p.getInt("height"));
                return;
            case EventDefine.SHOW_BANNER_AD:
                TTAdHelper.showBannerAd(eventId, cbId, p.getInt("width"), p.getInt("height"), p.getInt("statId"));
                return;
            case EventDefine.SHOW_STREAM_AD:
                TTAdHelper.showStreamAd(eventId, cbId, p.getInt("width"), p.getInt("height"), p.getInt("statId"));
                return;
            case EventDefine.CLOSE_EXPRESS_AD:
                TTAdHelper.closeExpressAd();
                break;
            case EventDefine.SHARE_WEB_PAGE:
                WXHelper.sendWebPage(p.getString("url"), p.getString("title"), p.getString("desc"));
                break;
            case EventDefine.SHARE_MINI_GAME:
                WXHelper.shareMiniGame(p.getString("gameId"), p.getString("param"), p.getString("title"),
                        p.getString("desc"), p.getString("url"));
                break;
            case EventDefine.READ_LOCAL_DATA:
                m_activity.callJsFunc(eventId, cbId, true, m_activity.readLocalData(p.getString("key")));
                return;
            case EventDefine.SAVE_LOCAL_DATA:
                m_activity.saveLocalData(p.getString("key"), p.getString("value"));
                break;
            case EventDefine.CHECK_LOCAL_RESOURCE:
                // The result rides on the success flag and ext stays empty; IS_APP_INSTALLED
                // answers the same way.
                m_activity.callJsFunc(eventId, cbId, m_activity.checkLocalResourceExist(p.getString("url")), "");
                return;
            case EventDefine.HTTP_GET:
                // A missing tag reads as 0. NetworkUtil carries eventId and cbId with the request,
                // so APPHandler can answer this call when the response arrives.
                NetworkUtil.httpGet(m_activity.getAppHandler(), p.getString("url"), p.optInt("tag"), eventId, cbId);
                return;
            case EventDefine.HTTP_POST:
                NetworkUtil.httpPost(m_activity.getAppHandler(), p.getString("url"), p.optInt("tag"), eventId, cbId);
                return;
            case EventDefine.GET_IMAGE:
                NetworkUtil.getImage(m_activity.getAppHandler(), p.getString("url"), NetworkUtil.GET_IMG, eventId, cbId);
                return;
            case EventDefine.DOWNLOAD_APP:
                // Answered at once with the id that download returns; progress arrives later
                // through onDownloadProgress under DOWNLOAD_PROGRESS, carrying the same id.
                int id = update.download(p.getInt("versionCode"), p.getString("url"), p.getString("packageName"),
                        p.getString("desc"), 0, false, false, p.getString("appName"));
                m_activity.callJsFunc(eventId, cbId, true, id);
                return;
            case EventDefine.IS_APP_INSTALLED:
                m_activity.callJsFunc(eventId, cbId, update.isAppInstalled(p.getString("packageName")), "");
                return;
            case EventDefine.RUN_APP:
                update.runApp(p.getString("packageName"));
                break;
            case EventDefine.STAT_EVENT:
                fyhdStatEvent(p.getString("id"));
                break;
            default:
                // An unknown event id is answered false rather than left waiting.
                m_activity.callJsFunc(eventId, cbId, false, "");
                return;
        }
        // Reached only by the cases that break: their work is done by the time the call returns,
        // so success is reported with no result.
        m_activity.callJsFunc(eventId, cbId, true, "");
    }

    /** Takes NetworkUtil's answers on the main looper. */
    public static class APPHandler extends Handler {
        public APPHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread whatever thread
            // NetworkUtil posts from.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // get passes 0 for both, since no page call waits on the app's own requests.
            int eventId = data.getInt("eventId");
            int cbId = data.getInt("cbId");
            MainActivity activity = MainActivity.getInstance();
            try {
                switch (msg.what) {
                    case NetworkUtil.GET_CONFIG: {
                        // If versionCode, url, size, desc or appName is missing, the JSONException
                        // comes after AdCodes.init and initSDK, so the SDK still starts but no
                        // update check is made.
                        JSONObject ret = new JSONObject(data.getString("result"));
                        AdCodes.init(ret);
                        activity.initSDK();
                        AppUpdateUtils.getInstance().checkUpdate(ret.getInt("versionCode"), ret.getString("url"),
                                ret.getInt("size"), ret.getString("desc"), ret.getString("appName"));
                        break;
                    }
                    case NetworkUtil.GET_USER_INFO: {
                        JSONObject ret = new JSONObject(data.getString("result"));
                        // openid is required and read first: if it is missing, nothing is stored
                        // and checkStartGame is not called. The other fields fall back to "" or 0.
                        WXHelper.s_openId = ret.getString("openid");
                        WXHelper.s_nickName = ret.optString("nickName");
                        WXHelper.s_photo = ret.optString("photo");
                        WXHelper.s_watch = ret.optInt("watch");
                        WXHelper.saveLocalOpenId();
                        activity.checkStartGame();
                        break;
                    }
                    case NetworkUtil.FYHD_STAT:
                        break;
                    case NetworkUtil.GET_IMG: {
                        byte[] img = data.getByteArray("imgdata");
                        // Success is false and ext is empty when no image bytes came back; NO_WRAP
                        // keeps the Base64 on one line.
                        activity.callJsFunc(eventId, cbId, img != null,
                                img == null ? "" : Base64.encodeToString(img, Base64.NO_WRAP));
                        break;
                    }
                    default:
                        // Page HTTP calls whose tag matches none of the cases above, such as tag
                        // 0, get the raw response text as ext.
                        activity.callJsFunc(eventId, cbId, true, data.getString("result"));
                        break;
                }
            } catch (JSONException e) {
                // A malformed reply is only logged; a page call waiting on it gets no answer.
                Log.e(TAG, "answer " + msg.what + ": " + e.getMessage());
            }
        }
    }

    /**
     * Percent-encodes a query value as UTF-8 and sends null as an empty value; e.g. "a b&c"
     * becomes "a+b%26c". Every Java runtime has UTF-8, so the catch is not reached.
     */
    private static String enc(Object value) {
        try {
            return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void get(String path, int tag) {
        // The default ServerURL ends with a slash, so path takes none. eventId and cbId are 0, and
        // the tag alone picks the APPHandler case.
        NetworkUtil.httpGet(MainActivity.getInstance().getAppHandler(), CConstant.ServerURL + path, tag, 0, 0);
    }

    public static void getConfig() {
        get("config?channel=" + enc(CConstant.ChannelID), NetworkUtil.GET_CONFIG);
    }

    /** Sends the login code and the openid that the app has; either may be empty. */
    public static void getUserInfo() {
        get("user?appid=" + enc(CConstant.WXAppID) + "&code=" + enc(WXHelper.s_loginCode)
                + "&openid=" + enc(WXHelper.s_openId), NetworkUtil.GET_USER_INFO);
    }

    /**
     * type goes in unencoded and is only ever one of the fixed words below; e.g. fyhdStatVideo(7)
     * sends "stat?channel=1001&imei=...&type=video&value=7".
     */
    private static void stat(String type, Object value) {
        get("stat?channel=" + enc(CConstant.ChannelID) + "&imei=" + enc(MainActivity.getInstance().getIMEINumber())
                + "&type=" + type + "&value=" + enc(value), NetworkUtil.FYHD_STAT);
    }

    public static void registerReport() {
        stat("register", WXHelper.s_loginCode);
    }

    public static void fyhdStatImei() {
        stat("imei", MainActivity.getInstance().getIMEINumber());
    }

    public static void fyhdStatVideo(int statId) {
        stat("video", statId);
    }

    public static void fyhdStatEvent(String id) {
        stat("event", id);
    }

    public static void onDownloadProgress(int id, boolean ok, int progress) {
        JSONObject ext = new JSONObject();
        try {
            ext.put("id", id);
            ext.put("progress", progress);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // cbId -1 ties the event to no page call; ok becomes isSuccess, and ext is the object
        // holding id and progress.
        MainActivity.getInstance().callJsFunc(EventDefine.DOWNLOAD_PROGRESS, -1, ok, ext);
    }

    /**
     * The answer as JSON, escaped to stand inside the single quotes of nativeCallJS('...').
     */
    public static String genJsonStr(int eventId, int cbId, boolean isSuccess, Object ext) {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", eventId);
            json.put("cbId", cbId);
            json.put("isSuccess", isSuccess);
            // A null ext becomes "", so ext is always present; a JSONObject ext nests as an
            // object.
            json.put("ext", ext == null ? "" : ext);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // just added before each quote would be doubled too. E.g. it's 3 ends as it\'s 3, which
        // the page's quoted string reads back as it's 3.
        return json.toString().replace("\\", "\\\\").replace("'", "\\'");
    }
}
