/*
 * Wraps one OpenSDK API object and an EventBus subscription that turns each posted AuthResultEvent
 * into a WechatLoginResult for the single callback. register must run before sendAuth, and each
 * register is paired with an unregister.
 */
package unnamed

import android.app.Activity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * WeChat login on the OpenSDK: sendAuth asks the WeChat app for an auth code, and the answer that
 * WXEntryActivity posts comes back to the callback.
 */
class WechatHelper(activity: Activity) {

    /**
     * The third argument asks the SDK to check the WeChat app's signature.
     */
    private val api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true)
    private var callback: WechatLoginCallback? = null

    fun register() {
        api.registerApp("YOUR_WX_APP_ID")
        EventBus.getDefault().register(this)
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
        api.unregisterApp()
    }

    fun setCallback(callback: WechatLoginCallback) {
        this.callback = callback
    }

    fun isWxInstalled() = api.isWXAppInstalled

    fun sendAuth() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "login"
        // WXEntryActivity takes answers whose transaction names wxSendAuthCode for logins.
        req.transaction = "wxSendAuthCode" + System.currentTimeMillis()
        api.sendReq(req)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthResultEvent) {
        // Runs on the main thread. When no callback is set the answer is dropped, and a later
        // setCallback replaces any earlier one.
        callback?.onResult(WechatLoginResult(event.errorCode, event.code))
    }
}
