/*
 * Receives WeChat's replies through the intents that start this activity, hands each to the API
 * kept in WXHelper, and closes at once without showing anything. Only login replies are acted on;
 * requests and other replies are ignored.
 */
package com.evredex.mz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evredex.mz.MainActivity;
import com.evredex.mz.minigame.sdk.WXHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat delivers its answers here: a granted login goes on to WXHelper.onRequestCode, a refused or
 * cancelled one shows the login button again.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest reply when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (WXHelper.s_api != null) {
            WXHelper.s_api.handleIntent(intent, this);
        }
        // Finishes even when no API is registered, in which case the reply is dropped.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            if (auth.errCode == BaseResp.ErrCode.ERR_OK) {
                // The state goes along so WXHelper can match the reply to its request; LoginTest
                // shows that a reply with another state leaves no login code.
                WXHelper.onRequestCode(auth.code, auth.state);
            } else {
                MainActivity.getInstance().showLoginBtn();
            }
        }
    }
}
