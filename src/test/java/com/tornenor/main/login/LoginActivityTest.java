/*
 * Tests WeChat login end to end. Each test clears the session, opens LoginActivity and then gives
 * WeChat's reply by launching WXEntryActivity with the extras that the OpenSDK reads. From there
 * the app trades the code with the Backend, stores the session, logs into IM and opens
 * MainActivity, or it finishes the login screen when a step fails. Each code ends in a seed user's
 * id, so wx-code-1001 is user 1001, and the assertions read that id back from the Backend's tokens
 * and from the IM account.
 */
package com.tornenor.main.login;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.netease.nimlib.local.LocalClient;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.wxapi.WXEntryActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import unnamed.AppContext;
import unnamed.UserSessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Backend backend;
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        backend = TestSupport.startBackend();
        // Clearing the shared session singleton starts each test logged out, whatever an earlier
        // test stored.
        UserSessionManager.INSTANCE.clearSession();
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
    }

    @After
    public void stop() {
        screen.destroy();
        backend.stop();
    }

    /** Plays the WeChat app's part: its answer to the login request, as the SDK checks it. */
    private void weChatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // These fields match the request that WechatHelper.sendAuth builds: state login and a
        // transaction with the wxSendAuthCode prefix, here with 1 in place of the time.
        resp.state = "login";
        resp.transaction = "wxSendAuthCode1";
        Bundle extras = new Bundle();
        // toBundle writes the response fields under the SDK's keys. The _mmessage extras that
        // follow are what the SDK reads before it accepts the message.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", 0x27000D00);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum", a.a(content, 0x27000D00, "com.tencent.mm"));
        // The command type tells the SDK which response class to rebuild from the bundle.
        extras.putInt("_wxapi_command_type", resp.getType());
        // Building the activity through setup delivers the intent the way WeChat's launch of it
        // would.
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)).setup();
    }

    @Test
    public void weChatsAnswerStoresTheSessionLogsIntoImAndOpensMain() {
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1001");
        // Waits on the looper while the code exchange, the session storage and the IM login lead
        // up to the start of MainActivity.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The Backend maps each issued token to a uid, and the stored token must map to 1001, the
        // user behind wx-code-1001.
        assertEquals("1001", backend.tokens.get(UserSessionManager.INSTANCE.getToken()));
        // The IM client's account must be nim plus the uid.
        assertEquals("nim1001", LocalClient.INSTANCE.getAccount());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theImLoginTheLoginSavedIsRestoredWhenTheAppStartsAgain() throws Exception {
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1002");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // A new process: the IM client has no account logged in, and the Application starts again.
        Field account = LocalClient.class.getDeclaredField("account");
        account.setAccessible(true);
        account.set(LocalClient.INSTANCE, null);
        AppContext.setAccount(null);
        // Running Application.onCreate again replays a new process's start in the same JVM, and it
        // must log IM back in from the stored session.
        RuntimeEnvironment.getApplication().onCreate();
        await(() -> "nim1002".equals(AppContext.getAccount()));
        assertEquals("nim1002", LocalClient.INSTANCE.getAccount());
    }

    @Test
    public void aCancelledWeChatClosesTheLoginWithoutASession() {
        // A cancel carries no code.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        await(login::isFinishing);
        assertEquals("", UserSessionManager.INSTANCE.getToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anAccountWithoutAnImIdClosesTheLogin() {
        // Blanking netease_id in the seed makes user 1003's account come back without an IM id.
        backend.users.get("1003").addProperty("netease_id", "");
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1003");
        await(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anImLoginFailureClosesTheLogin() {
        // The only change from the first test is the user, 1004. The expected end is a closed
        // login screen with no next screen.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1004");
        await(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
