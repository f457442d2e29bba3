/*
 * Receives callbacks from the WeChat open SDK. onCreate registers the app, hands the launching
 * intent to the SDK, which calls back onReq or onResp, and then finishes at once; onNewIntent does
 * the same for intents sent to a live instance. Responses are routed by their transaction tag, and
 * successful auth results are posted on the default EventBus as an AuthEvent.
 */
package com.telbenex.main.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.AuthEvent;
import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        api.registerApp("WECHAT_APP_ID");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // handleIntent runs onReq or onResp with this activity as the handler before finish is
        // called.
        api.handleIntent(getIntent(), this);
        this.finish();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        // The new intent is reported to the GrowingIO agent before normal handling.
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Every request type falls into the default branch, so requests are not acted on.
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // All error codes reach handleResponse, including cancel and denial; success is checked
        // later.
        switch (baseResp.errCode) {
            default:
                handleResponse(baseResp);
                break;
        }

    }

    private void handleResponse(BaseResp resp) {
        // Responses without a transaction tag are dropped.
        if(resp.transaction == null) {
            return;
        }
        String transaction = resp.transaction;
        int errorCode = resp.errCode;
        // Tags containing either marker are treated as auth results, but only when the response is
        // a SendAuth.Resp.
        if(transaction.contains("wxSendAuthCode") || transaction.contains("wxBindResp")) {
            if (resp instanceof SendAuth.Resp) {
                handleAuthResult(errorCode, (SendAuth.Resp) resp);
            }
        } else {
            handleTransaction(transaction, errorCode);
        }
    }

    private void handleAuthResult(int errorCode, SendAuth.Resp resp) {
        // Only ERR_OK posts an event carrying the auth code, state and transaction; any other code
        // posts nothing.
        if (errorCode == BaseResp.ErrCode.ERR_OK) {
            try {
                EventBus.getDefault().post(new AuthEvent(resp.code, resp.state, resp.transaction));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleTransaction(String transaction, int errorCode) {
    }
}
