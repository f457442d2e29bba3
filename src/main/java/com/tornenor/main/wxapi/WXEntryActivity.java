/*
 * Activity that passes its incoming intent to the WeChat SDK, which reports the result of a login,
 * bind or share request through onResp. Each response with a transaction is routed by that string.
 * Auth transactions become AuthResultEvent posts when they are SendAuth responses, and all others
 * become ShareResultEvent posts for known error codes. The rest of the app sees these results only
 * through the default EventBus.
 */
package com.tornenor.main.wxapi;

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

import unnamed.AuthResultEvent;
import org.greenrobot.eventbus.EventBus;
import unnamed.ShareResultEvent;

/**
 * Receives WeChat callbacks, passes the results on to the EventBus, and closes at once.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app is registered with the SDK before handleIntent parses the launching intent.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        api.handleIntent(this.getIntent(), this);
        finish();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, which is then parsed the same way as
        // in onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Every branch, the default included, forwards the response, so error codes are only told
        // apart further on.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                handleResponse(baseResp);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 授权失败
                handleResponse(baseResp);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 微信登录取消
                handleResponse(baseResp);
                break;
            default:
                handleResponse(baseResp);
        }
    }

    private void handleResponse(BaseResp resp) {
        // A response without a transaction is dropped, because routing depends on that string.
        if (null != resp.transaction) {
            String action = resp.transaction;
            int errorCode = resp.errCode;
            //执行授权登录操作
            if (action.contains("wxSendAuthCode") || action.contains("wxBindResp")) {
                // An auth transaction that is not a SendAuth response posts nothing.
                if (resp instanceof SendAuth.Resp) {
                    sendAuthResult(errorCode, (SendAuth.Resp) resp);
                }
            } else {
                postShareResult(action, errorCode);
            }
        }

    }

    // 发送授权结果
    private void sendAuthResult(int errorCode, SendAuth.Resp resp) {
        // resp里有返回的登录信息 分别是 code state transaction
        AuthResultEvent event = new AuthResultEvent(errorCode, resp.code, resp.state, resp.transaction);
        // The raw error code is passed on unchanged, so subscribers decide what counts as success.
        EventBus.getDefault().post(event);
    }

    // 发送分享结果
    private void postShareResult(String action, int errorCode) {
        // Only ERR_OK counts as success, and the four listed failures post false. Any other code
        // returns before posting, so subscribers get no event for it.
        boolean isSuccess = false;
        switch (errorCode) {
            case BaseResp.ErrCode.ERR_OK:
                isSuccess = true;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                isSuccess = false;
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                isSuccess = false;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                isSuccess = false;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                isSuccess = false;
                break;
            default:
                return;
        }
        ShareResultEvent event = new ShareResultEvent(isSuccess);
        EventBus.getDefault().post(event);

    }

}
