/*
 * Hosts an HTML game in an X5 WebView and bridges it to native login, ads, sound, analytics and
 * storage. Startup asks for permissions with request code 1997, and only a granted result reaches
 * initGame, which starts the browser core, the click sound, WXHelper and AppExt.getConfig. The
 * game page loads only once checkStartGame sees both the browser-ready flag and a non-empty
 * WXHelper.s_openId. startGame then builds the WebView, serves files named in localFilelist.txt
 * straight from assets, exposes AppExt to the page and loads url with login query parameters.
 * Native code answers the page through callJsFunc, which posts to the main-thread Handler and is
 * dropped until isStartGame is set.
 */
package com.evredex.mz;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.azhon.appupdate.utils.PermissionUtil;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.evredex.mz.minigame.sdk.AdCodes;
import com.evredex.mz.minigame.sdk.DislikeDialog;
import com.evredex.mz.minigame.sdk.TTAdHelper;
import com.evredex.mz.minigame.sdk.WXHelper;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the newest activity, so getInstance returns null before the first
     * onCreate; the helper classes and the listeners below reach the live activity through it.
     */
    private static MainActivity s_instance;

    public static MainActivity getInstance() { return s_instance;
    }

    /**
     * Base page address: isGameOrigin compares links against its host and scheme, the error
     * handlers reload when a failing URL contains it, and loadGameURL appends the query string to
     * it.
     */
    public String url = "https://game-update.example/web_release/index.html";

    private WebView webView;
    private Toast m_toast;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long prevTime = 0;
    private AppExt.APPHandler appHandler;
    private FrameLayout m_loadingLayout;
    private FrameLayout m_gameLayout;

    /**
     * The four ad containers are looked up only in initLayout, which runs inside startGame, so
     * they stay null until the game starts and addExpressView skips adding before then.
     */
    private FrameLayout m_expressLayout90;
    private FrameLayout m_expressLayout150;
    private FrameLayout m_expressLayout400;
    private FrameLayout m_expressLayout500;

    /**
     * Built when the activity object is created on the main thread, so every post below runs on
     * the main looper, whatever thread the caller is on.
     */
    private Handler mHandler = new Handler();

    /**
     * Set only inside startGame's UI runnable; until then both callJsFunc overloads discard their
     * events.
     */
    public boolean isStartGame = false;

    /**
     * Set by onViewInitFinished whatever its boolean says, so a failed X5 core still counts as
     * ready.
     */
    public boolean isInitBrowser = false;
    /**
     * Makes initSDK run its body once and gates the UMGameAgent pause and resume calls.
     */
    public boolean isInitSDK = false;

    public TTAdNative ttAdNative;

    public static ProtocolDialog protocolDialog;

    /**
     * Set to 1 by the tipFrame listener and to 2 by the tipFrame1 listener, each time just before
     * a new ProtocolDialog is built.
     */
    public static int protocolType  = 0;

    /**
     * Asset-relative paths read from localFilelist.txt; a request is served from assets only when
     * the part of its path from "res" onward matches an entry exactly.
     */
    private Set<String> localFileList = new HashSet<>(1000);
    /**
     * SharedPreferences file name shared by readLocalData and saveLocalData, so both always touch
     * the same store.
     */
    private String CACHE_HEAD = "cache";
    // 声音播放池
    public SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    /**
     * Stays 0 until initGame loads the click sound; playClickMusic and onDestroy test it before
     * using the pool.
     */
    private int clickSoundId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        // The result arrives later in onRequestPermissionsResult under the same code 1997, which
        // is the only path to initGame.
        PermissionUtil.requestStartGamePermission(this, 1997);

        setContentView(R.layout.activity_main);

        // The loading view stays hidden until startGame or a successful login tap shows it.
        m_loadingLayout = findViewById(R.id.loadingView);
        if (m_loadingLayout != null ){
            m_loadingLayout.setVisibility(View.INVISIBLE);
        }

        FrameLayout l = findViewById(R.id.tipLayoutMain);
        if ( l != null ){
            l.setVisibility(View.INVISIBLE);
        }
        ImageView loadingImg = findViewById(R.id.loadingImg);
        if ( loadingImg != null ){
            // The layout must give loadingImg an AnimationDrawable background, or this cast
            // throws.
            AnimationDrawable drawable = (AnimationDrawable) loadingImg.getBackground();
            drawable.start();
        }

        // getInstance already returns this activity, because s_instance was assigned above.
        CheckBox checkBox = MainActivity.getInstance().findViewById(R.id.checkBox);
        if ( checkBox != null ){
            checkBox.setVisibility(View.VISIBLE);
        }

        ImageView tipImage0 = findViewById(R.id.tipFrame);
        // A listener is attached only when the image starts out INVISIBLE in the layout; a tip
        // image that starts visible gets no click handler.
        if ( tipImage0 != null && tipImage0.getVisibility() == View.INVISIBLE ){
            tipImage0.setVisibility(View.VISIBLE);
            tipImage0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    protocolType = 1;
                    protocolDialog = new ProtocolDialog(MainActivity.getInstance());
                    protocolDialog
                            .show();
                    MainActivity.getInstance().playClickMusic();
                }
            });
        }

        ImageView tipImage1 = findViewById(R.id.tipFrame1);
        if ( tipImage1 != null && tipImage1.getVisibility() == View.INVISIBLE ){
            tipImage1.setVisibility(View.VISIBLE);
            tipImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    protocolType = 2;
                    protocolDialog = new ProtocolDialog(MainActivity.getInstance());
                    protocolDialog
                            .show();
                    MainActivity.getInstance().playClickMusic();
                }
            });
        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[]grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read; an empty array, as when the request is interrupted,
        // returns without starting the game.
        if (requestCode == 1997) {
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initGame();
            }
            else {
                // On API 23 and above, a denial opens the app's settings page and ends the process
                // in either branch; below API 23 a denial does nothing, and the app stays on the
                // start screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean checkPermission = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
                    if (!checkPermission) {
                        goToAppDetailPage(this);
                        System.exit(0);
                    } else {
                        goToAppDetailPage(this);
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Uses FLAG_ACTIVITY_NEW_TASK so the settings page opens in its own task and stays up after
     * this process exits.
     */
    private void goToAppDetailPage(Context c) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", c.getPackageName(), null));
        c.startActivity(intent);
    }

    /**
     * Runs once for each granted request: it starts the stat call, the asynchronous X5 setup, the
     * click sound load, WXHelper.regist and AppExt.getConfig, in that order.
     */
    private void initGame(){
        // 读取IMEI信息
        AppExt.fyhdStatImei();
        // 初始化腾讯x5内核

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is "+b);
                // Browser readiness is the first of the two conditions checkStartGame needs; the
                // openid is the other.
                isInitBrowser = true;
                MainActivity.this.checkStartGame();
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("app", " onCoreInitFinished");
            }
        };
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        // These settings are handed to QbSdk before initX5Environment starts the core below.
        QbSdk.initTbsSettings(map);

        //x5内核初始化接口
        QbSdk.initX5Environment(this.getApplicationContext(),  cb);
        // Priority 1 is passed to load; the returned id is what playClickMusic plays and onDestroy
        // unloads.
        clickSoundId = MainActivity.this.soundPool.load(MainActivity.this,R.raw.click,1);
        // 微信初始化
        WXHelper.regist();
        // 获取游戏配置
        AppExt.getConfig();
    }

    /**
     * Idempotent through isInitSDK. TTAdHelper.init must run before getMgr, and ttAdNative is
     * built from the application context, not the activity.
     */
    public void initSDK(){
        if ( !isInitSDK ){
            isInitSDK = true;
            // 初始化友盟统计SDK
            UMConfigure.init(getApplicationContext(), CConstant.YouMengKey, "APP", UMConfigure.DEVICE_TYPE_PHONE, "");
            TTAdHelper.init(getApplicationContext());
            // 获取TTAdManager对象
            TTAdManager ttAdManager = TTAdHelper.getMgr();
            // 请求权限
            ttAdManager.requestPermissionIfNecessary(MainActivity.getInstance());

            ttAdNative = ttAdManager.createAdNative(getApplicationContext());
        }
    }

    public void playClickMusic(){
        // Plays once (loop 0) at full volume on both channels, at priority 0 and normal rate 1.0.
        if ( clickSoundId != 0 ){
            soundPool.play(MainActivity.this.clickSoundId, 1.0f, 1.0f,
                    0, 0, 1.0f);
        }
    }

    /**
     * Needs both the browser-ready flag and a non-empty openid. onViewInitFinished calls it, so
     * when the openid arrives after the browser, the start depends on another call to this method.
     */
    public void checkStartGame(){
        if ( isInitBrowser && WXHelper.s_openId!=null && !WXHelper.s_openId.equals("") ){
            this.startGame();
        }
    }

    private void startGame(){
        // The WebView and the view changes must be made on the UI thread, while the X5 callback
        // that can lead here need not run on it.
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.isStartGame = true;
                // The file list is reloaded before the WebView exists, so the interception below
                // has its entries ready for the first request.
                MainActivity.this.getlocalFileLists("");
                if ( MainActivity.this.m_loadingLayout != null ){
                    MainActivity.this.m_loadingLayout.setVisibility(View.VISIBLE);
                }
                FrameLayout l = findViewById(R.id.tipLayoutMain);
                if ( l != null ){
                    l.setVisibility(View.INVISIBLE);
                }
                MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                webView = new WebView(MainActivity.getInstance());
                WebSettings cs = webView.getSettings();
                cs.setJavaScriptEnabled(true);
                cs.setDefaultTextEncodingName("utf-8");
                cs.setJavaScriptCanOpenWindowsAutomatically(true);
                cs.setAllowFileAccess(true);

                cs.setSupportZoom(false);
                cs.setBuiltInZoomControls(true);
                cs.setJavaScriptCanOpenWindowsAutomatically(true);
                cs.setCacheMode(WebSettings.LOAD_DEFAULT);
                cs.setDomStorageEnabled(true);
                cs.setDatabaseEnabled(true);
                cs.setUseWideViewPort(true);
                cs.setLoadWithOverviewMode(true);
                cs.setAppCacheEnabled(true);
                // Replaces the whole user-agent string with this literal instead of appending to
                // the default.
                cs.setUserAgentString("User-Agent:Android");
                // The cache is cleared on every start, and loadGameURL adds a fresh v timestamp,
                // so the page is fetched again each time.
                webView.clearCache(true);
                webView.setWebViewClient(new WebViewClient() {
                    // One map is shared by every navigation handled by this client; its Referer
                    // entry is overwritten with the current page before each same-origin load.
                    Map<String, String> extraHeaders = new HashMap<>();

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A link whose host or scheme differs from url's is handed to an external
                        // app through ACTION_VIEW. If no app can take it, the failure is only
                        // logged. Returning true in both cases keeps the WebView from loading it.
                        if (!MainActivity.this.isGameOrigin(url)) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        if (view.getUrl() != null) {
                            extraHeaders.put("Referer", view.getUrl());//Referer
                        }
                        // Same-origin links are loaded here by hand so that the Referer header
                        // goes with them.
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        Uri url = request.getUrl();
                        final WebResourceResponse localRequest = checkLocalWebResourceResponse(url);
                        if (localRequest != null) {
                            return localRequest;
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
                        Uri url = Uri.parse(urlString);
                        final WebResourceResponse localRequest = checkLocalWebResourceResponse(url);
                        if (localRequest != null) {
                            return localRequest;
                        }
                        return super.shouldInterceptRequest(view, urlString);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Only 404 or 500 on a URL containing url triggers a reload. For example,
                        // a failing ".../index.html?v=123&openid=..." contains url, so loadGameURL
                        // retries with a new v value. Every such error causes another load, with
                        // no retry count.
                        if ((404 == errorCode || 500 == errorCode) && failingUrl.contains(MainActivity.getInstance().url)) {
                            MainActivity.getInstance().loadGameURL();
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        int statusCode = errorResponse.getStatusCode();
                        // Same reload rule as onReceivedError, applied to HTTP status errors
                        // reported for individual requests.
                        if ((404 == statusCode || 500 == statusCode) && request.getUrl().toString().contains(MainActivity.getInstance().url)) {
                            MainActivity.getInstance().loadGameURL();
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Every certificate error cancels the request, so a page with an invalid
                        // certificate does not load.
                        handler.cancel();
                    }
                });
                WebView.enablePlatformNotifications();
                CookieSyncManager.createInstance(MainActivity.getInstance());
                // Page scripts reach the native side through the global name AppExt.
                MainActivity.this.webView.addJavascriptInterface(new AppExt(MainActivity.getInstance()), "AppExt");
                MainActivity.this.m_gameLayout = findViewById(R.id.game_container);
                MainActivity.this.m_gameLayout.addView(webView);
                // The container stays hidden behind the loading layout until onGameReady makes it
                // visible.
                MainActivity.this.m_gameLayout.setVisibility(View.INVISIBLE);
                MainActivity.this.initLayout();
                MainActivity.this.loadGameURL();
            }
        });

        //友盟游戏统计
        UMGameAgent.init(this);
        // These two run right after the runnable is queued, on the calling thread, not inside the
        // UI runnable.
        UMGameAgent.setCatchUncaughtExceptions(false);
    }

    private boolean isGameOrigin(String target) {
        if (target == null) {
            return false;
        }
        Uri game = Uri.parse(url);
        Uri dest = Uri.parse(target);
        return game.getHost() != null && game.getHost().equalsIgnoreCase(dest.getHost())
                && game.getScheme() != null && game.getScheme().equalsIgnoreCase(dest.getScheme());
    }

    /**
     * Does nothing before startGame creates the WebView. The v timestamp makes every load a new
     * URL. Only photo and nickName are passed through Uri.encode (a nickname "a b" becomes
     * "a%20b"); openid, watch, appid and channel are appended as they are.
     */
    public void loadGameURL(){
        if ( webView != null ){
            webView.loadUrl(url+"?v="+System.currentTimeMillis() + "&openid="+WXHelper.s_openId + "&photo="+Uri.encode(WXHelper.s_photo) + "&watch=" +WXHelper.s_watch+
                    "&appid="+CConstant.WXAppID+"&channel="+CConstant.ChannelID+"&nickName="+Uri.encode(WXHelper.s_nickName));
        }
    }
    public void onGameReady(){
        // Shows the game container 300 ms after the call and starts ad preloading only when the
        // container exists, that is, only after startGame.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( MainActivity.this.m_gameLayout != null ){
                    MainActivity.this.m_gameLayout.setVisibility(View.VISIBLE);
                    // 广告预加载
                    AdCodes.preload();
                }
            }
        }, 300);
    }

    /**
     * Needs the WebView built by startGame; called earlier, webView is null and this throws.
     */
    public int getStageWidth(){
        return webView.getView().getWidth();
    }

    public int getStageHeight(){
        return webView.getView().getHeight();
    }

    /**
     * The first press, or any press more than 1000 ms after the last toast, shows the toast,
     * records the time and skips super, so the press does not reach the default back handling. A
     * second press within 1000 ms falls through to super. For example, a press at 5000 shows the
     * toast, and a press at 5600 (600 ms later) goes on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                long curTime = System.currentTimeMillis();
                if (curTime - prevTime > 1000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出游戏", Toast.LENGTH_SHORT).show();
                    prevTime = curTime;
                    return false;
                }
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 友盟统计
        UMGameAgent.onProfileSignOff();

        // 清除广告缓存
        TTAdHelper.clearExpressAd();
        // 微信注销
        WXHelper.unregist();

        // The WebView is stopped, emptied and detached from its client before destroy, so no
        // callbacks from it reach this activity afterwards.
        try{
            if (webView != null) {
                webView.stopLoading();
                webView.removeAllViewsInLayout();
                webView.removeAllViews();
                webView.setWebViewClient(null);
                CookieSyncManager.getInstance().stopSync();
                webView.destroy();
                webView = null;
            }
            if(clickSoundId!=0){
                soundPool.unload(clickSoundId);
            }

        }catch(Throwable ex){
            try{
                System.exit(0);
            }catch(Throwable ex1){
                super.onDestroy();
                System.exit(0);
                throw ex1;
            }
        }
        super.onDestroy();

        // The process always ends when this activity is destroyed, so no state survives into a
        // later instance.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics pause and resume are reported only after initSDK has run.
        if ( this.isInitSDK ){
            UMGameAgent.onResume(this);
        }
        // Tells the page about focus changes; callJsFunc drops the event until the game has
        // started.
        this.callJsFunc(EventDefine.FOCUS_CHANGE, -1, true, "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ( this.isInitSDK ){
            UMGameAgent.onPause(this);
        }
        this.callJsFunc(EventDefine.FOCUS_CHANGE, -1, false, "");
    }
    /**
     * Reads the device id only with READ_PHONE_STATE granted, using getImei on API 26 and above
     * and getDeviceId below that. A null or empty result, or a missing permission, falls back to
     * the ANDROID_ID setting.
     */
    public String getIMEINumber() {
        String strImei = "";
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            //区别SDK 26的版本 获取IMEI
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                strImei = tm.getImei();
            }else{
                strImei = tm.getDeviceId();
            }
        }
        // 取不到IMEI时使用ANDROID_ID
        if (strImei == null || "".equals(strImei)) {
            strImei = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return strImei;
    }

    /**
     * Posted to the main-thread Handler, so callers on any thread reach the WebView on the main
     * thread. The JSON from genJsonStr is placed inside single quotes, so it must contain no
     * unescaped single quote for the call to parse.
     */
    public void callJsFunc(final int eventId, final int cbId, final boolean isSuccess, final String ext) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( MainActivity.this.isStartGame && webView != null ){
                    String str = AppExt.genJsonStr(eventId, cbId, isSuccess, ext);
                    webView.loadUrl("javascript:nativeCallJS('" + str+"')");
                }
            }
        });
    }
    /**
     * Same as the String overload; only the genJsonStr overload that builds the payload differs.
     */
    public void callJsFunc(final int eventId, final int cbId, final boolean isSuccess, final Object ext) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( MainActivity.this.isStartGame && webView != null ){
                    String str = AppExt.genJsonStr(eventId, cbId, isSuccess, ext);
                    webView.loadUrl("javascript:nativeCallJS('" + str+"')");
                }
            }
        });
    }


    /**
     * Shown on the main looper, against whichever activity s_instance holds when the runnable
     * runs.
     */
    public void playVideoAD(final TTRewardVideoAd ad ){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ad.showRewardVideoAd(MainActivity.getInstance());
            }
        });
    }

    /**
     * An exact string match against the entries from localFilelist.txt, the same entries the
     * request interception uses.
     */
    public boolean checkLocalResourceExist(String url){
        return this.localFileList.contains(url);
    }

    /**
     * Cuts the URL path at its first "res" and serves that suffix from assets when it is listed.
     * For example, "/game/res/img/a.png" becomes "res/img/a.png". Because indexOf matches
     * anywhere, "/pres/x" becomes "res/x". A null path or a missing asset throws, is caught and
     * returns null, which sends the request to the network.
     */
    private WebResourceResponse checkLocalWebResourceResponse(Uri url) {
        String path = url.getPath();
        WebResourceResponse webResourceResponse = null;
        try {
            int idx = path.indexOf("res");
            if ( idx != -1 ){
                String localPath = path.substring(idx);
                if (localFileList.contains(localPath)) {
                    InputStream localCopy = getAssets().open(localPath);
                    if (localCopy != null) {
                        Map<String, String> responseHeaders = new HashMap<String, String>();
                        // Open CORS headers let page scripts read the asset response as if it came
                        // from the server.
                        responseHeaders.put("Access-Control-Allow-Origin", "*");
                        responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");
                        Log.i("localurl", path);
                        // The response gets MIME type "*" and status 200, and takes over the asset
                        // stream, so the stream is not closed here.
                        webResourceResponse = new WebResourceResponse("*", "", 200, "ok", responseHeaders, localCopy);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }


    /**
     * Clears the set and then adds one entry per line. A missing file leaves the set empty, so
     * every request goes to the network. An IOException partway through keeps the lines read so
     * far.
     */
    private void getlocalFileLists(String path) {
        this.localFileList.clear();
        try {
            InputStream is = this.getAssets().open("localFilelist.txt");
            if ( is != null ){
                InputStreamReader isReader = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isReader);
                String resource;
                while((resource=reader.readLine())!=null) {
                    this.localFileList.add(resource);
                }
                is.close();
            }
        } catch (FileNotFoundException e) {
            Log.d("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
        }
    }

    /**
     * The previous toast is cancelled first, so rapid calls replace the message on screen instead
     * of queueing behind it.
     */
    public void showToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_toast != null) {
                    m_toast.cancel();
                }
                m_toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                m_toast.show();
            }
        });
    }

    /**
     * Created on the first call and reused after that.
     */
    public AppExt.APPHandler getAppHandler() {
        if (appHandler == null) {
            appHandler = new AppExt.APPHandler();
        }
        return appHandler;
    }

    private void initLayout(){
        m_expressLayout90 = this.findViewById(R.id.express_container_90);
        m_expressLayout150 = this.findViewById(R.id.express_container_150);
        m_expressLayout400 = this.findViewById(R.id.express_container_400);
        m_expressLayout500 = this.findViewById(R.id.express_container_500);
    }

    /**
     * Picks a container by height: up to 90 gives the 90 container, 91 to 150 the 150 one, 151 to
     * 400 the 400 one, and anything above 400 the 500 one. For example, 450 misses every test and
     * reaches the final return, while 150 is caught by the second test.
     */
    public FrameLayout getExpressLayout( int height ){
        if ( height <= 90 ){
            return m_expressLayout90;
        }else if (height >90 && height <= 150){
            return m_expressLayout150;
        }else if ( height >= 150 && height <= 400){
            return m_expressLayout400;
        }else if (height >= 500){
            return m_expressLayout500;
        }
        return m_expressLayout500;
    }

    /**
     * Callers pass a float that the int cast truncates, so 90.9 picks the 90 container. The view
     * is added hidden and appears only through showExpressAdView.
     */
    public void addExpressView( View v, float height ){
        FrameLayout l = getExpressLayout((int)height);
        if ( l != null ){
            l.addView(v);
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The height must give the same container as when the view was added, or removeView finds
     * nothing to remove.
     */
    public void removeExpressView( View v, float height ){
        FrameLayout l = getExpressLayout((int)height);
        if ( l != null ) {
            l.removeView(v);
        }
    }

    /**
     * Rendering is started on the UI thread; nothing is made visible here.
     */
    public void showExpressAd( final TTNativeExpressAd ad ){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.render();
            }
        });
    }

    public void showExpressAdView(final View adView){
        if ( adView != null ){
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void showExpressAdViewUiThread(final View adView){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.showExpressAdView(adView);
            }
        });
    }


    public void setDislikeDialog(final TTNativeExpressAd expressAd){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<FilterWord> list = expressAd.getFilterWords();
                // With no filter words, no dislike dialog is attached to the ad.
                if (list == null || list.isEmpty()) {
                    return;
                }
                // Keeps only the first filter word. Removing from the end avoids index shifts:
                // with three words it removes index 2, then index 1, and index 0 is left.
                for (int i = list.size() - 1; i >= 1; --i) {
                    list.remove(i);
                }
                final DislikeDialog dialog = new DislikeDialog(MainActivity.getInstance(), list);
                dialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                    @Override
                    public void onItemClick(FilterWord filterWord) {
                        // 用户选择不喜欢原因后，移除广告展示
                        TTAdHelper.closeExpressAd();
                        dialog.dismiss();
                    }
                });
                expressAd.setDislikeDialog(dialog);
            }
        });
    }

    /**
     * Hides the children of all four containers but leaves them attached. The containers are found
     * again by id, so this also works before initLayout has run.
     */
    public void closeExpressView(){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout l0 = MainActivity.this.findViewById(R.id.express_container_90);
                if ( l0 != null ){
                    MainActivity.this.hideChildView(l0);
                }
                FrameLayout l1 = MainActivity.this.findViewById(R.id.express_container_150);
                if ( l1 != null ){
                    MainActivity.this.hideChildView(l1);
                }
                FrameLayout l2 = MainActivity.this.findViewById(R.id.express_container_400);
                if ( l2 != null ){
                    MainActivity.this.hideChildView(l2);
                }
                FrameLayout l3 = MainActivity.this.findViewById(R.id.express_container_500);
                if ( l3 != null ){
                    MainActivity.this.hideChildView(l3);
                }
            }
        });
    }

    /**
     * Sets each child INVISIBLE; an empty container is left as it is.
     */
    private void hideChildView( FrameLayout l ){
        int count = l.getChildCount();
        if (count > 0) {
            for(int i=0; i<count; i++) {
                View childView = l.getChildAt(i);
                if ( childView != null ){
                    childView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Adds a new button with addContentView on top of the layout, 500 px above the bottom and
     * scaled to 0.7, then hides the loading view and shows tipLayoutMain. Each call adds another
     * button.
     */
    public void showLoginBtn(){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton loginBtn = new ImageButton(MainActivity.getInstance());
                loginBtn.setBackgroundColor(0xFF0000);
                loginBtn.setImageResource(R.drawable.loginbtn);
                loginBtn.setScaleX(0.7f);
                loginBtn.setScaleY(0.7f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                        (
                                ViewGroup.LayoutParams.WRAP_CONTENT ,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layoutParams.bottomMargin = 500;
                if ( MainActivity.this.m_loadingLayout != null ){
                    MainActivity.this.m_loadingLayout.setVisibility(View.INVISIBLE);
                }
                MainActivity.this.addContentView(loginBtn, layoutParams);
                loginBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_DOWN shows the pressed image and ACTION_UP restores it and runs
                        // the login logic; returning false lets the button's own touch handling
                        // still run.
                        if( event.getAction() == MotionEvent.ACTION_DOWN ){
                            ImageButton btn = (ImageButton)v;
                            btn.setImageResource(R.drawable.loginbtn1);
                        }else if( event.getAction() == MotionEvent.ACTION_UP ){
                            ImageButton btn = (ImageButton)v;
                            btn.setImageResource(R.drawable.loginbtn);

                            CheckBox checkBox = MainActivity.this.findViewById(R.id.checkBox);
                            // Login goes ahead only with the agreement checkbox ticked; otherwise
                            // a toast asks the user to agree first.
                            if(checkBox != null && checkBox.isChecked()){
                                boolean isInstalled = WXHelper.requestLoginCode();
                                // requestLoginCode reports whether the login app is present. On
                                // true the button, checkbox and tip images go away and the loading
                                // view shows; on false only a toast appears, and the button stays
                                // so the user can try again.
                                if ( isInstalled ){
                                    Log.d("APP", "requestLoginCode, isInstalled");
                                    ViewGroup parent = (ViewGroup)v.getParent();
                                    parent.removeView(v);
                                    if ( checkBox != null ){
                                        checkBox.setVisibility(View.INVISIBLE);
                                    }

                                    ImageView tipImage0 = MainActivity.getInstance().findViewById(R.id.tipFrame);
                                    if ( tipImage0 != null ){
                                        tipImage0.setVisibility(View.INVISIBLE);
                                    }

                                    ImageView tipImage1 = MainActivity.getInstance().findViewById(R.id.tipFrame1);
                                    if ( tipImage1 != null ){
                                        tipImage1.setVisibility(View.INVISIBLE);
                                    }
                                    if ( MainActivity.this.m_loadingLayout != null ){
                                        MainActivity.this.m_loadingLayout.setVisibility(View.VISIBLE);
                                    }
                                }else {
                                    Log.d("APP", "requestLoginCode, isNotInstalled");
                                    MainActivity.this.showToast("登录失败: 未检测到微信");
                                }

                                // The click sound plays whether or not the login request went out,
                                // as long as the checkbox was ticked.
                                MainActivity.getInstance().playClickMusic();
                            }else{
                                MainActivity.this.showToast("请先同意用户协议！");
                            }
                        }
                        return false;
                    }
                });
                FrameLayout l = findViewById(R.id.tipLayoutMain);
                if ( l != null ){
                    l.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Ticks the agreement checkbox when it exists in the current layout.
     */
    public void setCheckTipFrame(){
        CheckBox checkBox = MainActivity.getInstance().findViewById(R.id.checkBox);
        if ( checkBox != null ){
            checkBox.setChecked(true);
        }
    }

    /**
     * A missing key reads back as an empty string, so callers can't tell an absent key from a
     * stored empty value.
     */
    public String readLocalData(String key) {
        SharedPreferences pref = this.getSharedPreferences(this.CACHE_HEAD, Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }


    public void saveLocalData(String key, String value) {
        SharedPreferences.Editor editor = this.getSharedPreferences(this.CACHE_HEAD, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes to disk synchronously, so this call blocks until the value is stored.
        editor.commit();
    }
}
