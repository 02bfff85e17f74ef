/*
 * Wraps the WeChat Open SDK for login and sharing, using static state shared across the app.
 * regist must run first; it creates s_api and re-registers the app whenever WeChat broadcasts a
 * refresh, and unregist removes that receiver. Login works in steps: wxLogin reuses a stored
 * openid, otherwise the login button leads to requestLoginCode. WeChat's answer comes back through
 * onRequestCode, and saveLocalOpenId persists the id once known. Both share methods send to a chat
 * session with a 150x150 PNG thumbnail made from share_logo.
 */
package com.evredex.mz.minigame.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evredex.mz.AppExt;
import com.evredex.mz.CConstant;
import com.evredex.mz.MainActivity;
import com.evredex.mz.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXHelper {
	final private static String LOCAL_UNION_ID = "LOCAL_UNION_ID";
	public static IWXAPI s_api;
	public static String s_openId;  // 用户openid
	public static String s_photo;
	public static String s_nickName;  // 用户昵称
	public static String s_loginCode;  // 登陆code
	public static String s_loginState;  // 登录验证s_loginState
	/**
	 * s_photo, s_nickName and s_watch are set and read outside the code shown here.
	 */
	public static int s_watch = 0;
	private static String TAG = "WXHelper";
	public static final int PERMISSIONS_REQUEST_STORAGE = 1;

	public static void regist()
	{
		// Must run before any send call, since every one of them dereferences s_api.
		s_api = WXAPIFactory.createWXAPI(MainActivity.getInstance(), CConstant.WXAppID, true);
		s_api.registerApp(CConstant.WXAppID);

		wxReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				s_api.registerApp(CConstant.WXAppID);
			}
		};
		MainActivity.getInstance().registerReceiver(wxReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
	}

	public static void unregist(){
		if (wxReceiver != null)
			MainActivity.getInstance().unregisterReceiver(wxReceiver);
	}
	public static void wxLogin() {
		// A cached id is read from local storage once; an empty string means no login yet, so the
		// login button is shown.
		if (s_openId == null) {
			s_openId = MainActivity.getInstance().readLocalData(LOCAL_UNION_ID);
		}
		if (s_openId.equals("")) {
			MainActivity.getInstance().showLoginBtn();
		}
		else {
			AppExt.getUserInfo();
		}
	}

	public static void saveLocalOpenId()
	{
		if (s_openId == null) return;
		MainActivity.getInstance().saveLocalData(LOCAL_UNION_ID, s_openId);
	}
	public static boolean requestLoginCode()
	{
		Log.d(TAG, "requestLoginCode");
		// Clears the cached id so the next login cannot reuse an old user.
		s_openId = null;

		// The state token is unique per request so onRequestCode can ignore replies to earlier or
		// foreign requests.
		s_loginState = "login_state_" + System.currentTimeMillis();
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = s_loginState;
		return s_api.sendReq(req);
	}
	public static void onRequestCode(String code, String state)
	{
		// Replies whose state does not match the last requestLoginCode are dropped.
		if (state.equals(s_loginState)) {
			Log.d(TAG, "onRequestCode");
			s_loginCode = code;

			AppExt.registerReport();
			AppExt.getUserInfo();
		}
	}
	private static BroadcastReceiver wxReceiver;

	//分享网页
	public static void sendWebPage(String url, String title, String desc) {
		if (!url.contains("channel_identify=")) {
			url += ((url.contains("?") ? "&" : "?") + "channel_identify="+CConstant.ChannelID);
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url; // 网页地址
		WXMediaMessage msg = new WXMediaMessage(webpage);

		msg.title = title; // 标题

		msg.description = desc; //描述

		Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.share_logo);

		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		// The full-size bitmap is released once the scaled copy exists; the copy is released
		// inside bmpToByteArray.
		bitmap.recycle();
		msg.thumbData = bmpToByteArray(thumb, true); // 设置缩略图

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		s_api.sendReq(req); // 向微信终端请求执行
	}

	public static void shareMiniGame(final String sGameId, final String sParam, final String sTitle, final String sDesc, final String sUrlPage) {

		Log.d(TAG, "shareMiniGame : gameId " + sGameId + " param " + sParam + " title " + sTitle + " desc " + sDesc + " url " + sUrlPage);
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.webpageUrl = sUrlPage; // 兼容低版本的网页链接
		miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
		miniProgramObj.userName = sGameId;     // 小程序原始id
		// Only a query is passed, e.g. sParam "foo=bar" becomes "?foo=bar".
		miniProgramObj.path = "?" + sParam;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
		miniProgramObj.withShareTicket = true;

		WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
		msg.title = sTitle; // 小程序消息 title
		msg.description = sDesc; // 小程序消息 desc

		Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.share_logo);
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		bitmap.recycle();
		msg.thumbData = bmpToByteArray(thumb, true); // 小程序消息封面图片

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("miniProgram");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		s_api.sendReq(req);
	}

	private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The bitmap is encoded as PNG into memory; with needRecycle it is recycled afterwards and
		// must not be used again.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String buildTransaction(final String type) {
		// The current milliseconds are appended to the type, e.g. "webpage" followed by the
		// timestamp, to tell requests apart.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
