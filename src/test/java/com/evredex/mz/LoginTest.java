/*
 * Drives the login paths from a fresh start: the agreement check before WeChat, a WeChat reply
 * delivered as the WeChat app would send it, a cancelled or mismatched reply, a returning player
 * with a saved openid, and the update offers that come before login when the server's config names
 * a newer version.
 */
package com.evredex.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.evredex.mz.minigame.sdk.WXHelper;
import com.evredex.mz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LoginTest extends AppTest {

    private void tapLogin() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The newest child of content is taken as the login button, as loginButtonShown also does.
        View button = content.getChildAt(content.getChildCount() - 1);
        // Sends a down touch and then an up touch, as a finger would.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await("the tap", () -> true);
    }

    /** WeChat answers the login request, through its SDK, to the app's WXEntryActivity. */
    private void weChatAnswers(int errCode, String state) {
        Application app = activity.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        // The server turns this code into openid-CODE7, which the game URL and local data are
        // later checked against.
        resp.code = "CODE7";
        resp.state = state;
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + CConstant.WXAppID;
        args.bundle = bundle;
        // Sent through the SDK's own channel, so WXEntryActivity receives an intent shaped like a
        // real reply.
        assertTrue(MMessageActV2.send(app, args));
        // The sent intent is the next started activity; building the activity with it runs
        // onCreate, which hands the intent to WXHelper.s_api.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private void offerUpdate(int versionCode) throws Exception {
        File config = File.createTempFile("config", ".json");
        String json = new String(Files.readAllBytes(server.config.toPath()), "UTF-8");
        // Every 1000 in the stub config, which holds versionCode 1000, becomes the given version;
        // the next config request serves the copy.
        Files.write(config.toPath(), json.replace("1000", String.valueOf(versionCode)).getBytes("UTF-8"));
        server.config = config;
    }

    @Test
    public void loginNeedsTheAgreementThenWeChat() {
        start(true);
        await("the login button", this::loginButtonShown);
        tapLogin();
        // Without the tick, the tap stops at the agreement and shows a toast.
        assertEquals("请先同意用户协议！", ShadowToast.getTextOfLatestToast());

        // tipFrame opens the user agreement and tipFrame1 the privacy policy; only the agree
        // button ticks the box.
        activity.findViewById(R.id.tipFrame).performClick();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.protocol_user_title), shadowOf(agreement).getTitle());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CheckBox tick = activity.findViewById(R.id.checkBox);
        await("the tick", tick::isChecked);
        activity.findViewById(R.id.tipFrame1).performClick();
        assertEquals(activity.getString(R.string.protocol_privacy_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        tapLogin();
        // Once the box is ticked, the tap gets past the agreement, and the toast now comes from
        // the WeChat step, since no WeChat app is installed here.
        assertEquals("登录失败: 未检测到微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatReplyLoadsTheUserAndStartsTheGame() {
        start(true);
        await("the login button", this::loginButtonShown);
        activity.setCheckTipFrame();
        tapLogin();
        // Uses the state the login request stored, so the reply matches it.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, WXHelper.s_loginState);
        await("the game page", () -> gameView() != null && !RecordingWebView.loaded.isEmpty());
        String url = RecordingWebView.loaded.get(0);
        assertTrue(url, url.startsWith(activity.url + "?v="));
        // The photo URL as it appears inside the game URL, with : and / percent-encoded.
        String photo = (server.url() + "photo.png").replace(":", "%3A").replace("/", "%2F");
        assertTrue(url, url.contains("&openid=openid-CODE7&photo=" + photo + "&watch=0&appid="
                + CConstant.WXAppID + "&channel=1001&nickName=Player%20"));
        // The openid is also saved, so the next start skips the button.
        assertEquals("openid-CODE7", activity.readLocalData("LOCAL_UNION_ID"));
        // The register stat carries the login code.
        awaitStat("&type=register&value=CODE7");
    }

    @Test
    public void refusedOrStrangeWeChatRepliesDoNotLogIn() {
        start(true);
        await("the login button", this::loginButtonShown);
        activity.setCheckTipFrame();
        tapLogin();
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "another_state");
        await("the reply", () -> true);
        // A reply whose state differs is dropped before any login code is stored.
        assertNull("a reply to another request is ignored", WXHelper.s_loginCode);

        FrameLayout content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, WXHelper.s_loginState);
        // A cancel adds one more login button view rather than reusing the old one.
        await("the login button again", () -> content.getChildCount() == views + 1 && loginButtonShown());
        assertNull(gameView());
    }

    @Test
    public void returningPlayerSkipsTheButton() {
        startGame();
        assertFalse(loginButtonShown());
        // The user info request sends the saved openid, and the game URL carries it.
        assertTrue(RecordingWebView.loaded.toString(), RecordingWebView.loaded.stream().anyMatch(u -> u.contains("&openid=openid-player&")));
    }

    @Test
    public void cancellingAnOfferedUpdateGoesOnToLogin() throws Exception {
        // 1001 is above the stub's 1000, so an update is offered that the player may cancel.
        offerUpdate(1001);
        start(true);
        await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(loginButtonShown());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("the login button", this::loginButtonShown);
    }

    @Test
    public void forcedUpdateDownloadsAndInstalls() throws Exception {
        offerUpdate(2000);
        start(true);
        await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("forced: no cancel", offer.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // Accepting downloads from the server and then starts the package installer; the one-slot
        // array lets the lambda keep the intent it found.
        await("the installer", () -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Login stays hidden while the forced update runs.
        assertFalse(loginButtonShown());
    }
}
