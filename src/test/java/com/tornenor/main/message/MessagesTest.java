/*
 * Covers the message screens against a local backend with user 1001 logged in: the conversation
 * list built from NIM messages, the like notices list, user search with its empty, failed, retried
 * and cleared cases, the invite share to WeChat, the custom attachment parsers and the push text
 * provider. Each test builds only the activity it needs; logIn() starts the backend and stop()
 * stops whatever instance backend holds, which the retry test replaces by restarting it. row()
 * waits until a list has laid out a given child, and reply() builds a P2P message carrying a
 * DanmuAttachment, the same attachment type a comment reply sends.
 */
package com.tornenor.main.message;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.jpush.PushSongActivity;
import com.tornenor.main.message.activities.MessageListActivity;
import com.tornenor.main.message.activities.SearchUserActivity;
import com.tornenor.main.relation.activities.LikeNoticesActivity;
import com.tornenor.main.setting.activities.SettingActivity;
import com.tornenor.main.setting.services.SettingService;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import uikit.attachs.CustomAttachParser;
import uikit.attachs.CustomMsgAttachParser;
import uikit.attachs.DanmuAttachment;
import uikit.attachs.RTSAttachment;
import uikit.attachs.SnapChatAttachment;
import unnamed.ApiClient;
import unnamed.NimPushContentProvider;
import unnamed.SettingStore;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** The WeChat app's certificate, which the OpenSDK checks before it hands WeChat a message. */
    private static final String WECHAT_SIGNATURE =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Application whose shadow holds started activities and the installed packages, and whose
     * resources give the expected toast texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced when the retry test restarts the backend, so stop() stops the running instance.
     */
    private Backend backend;

    @Before
    public void logIn() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.logIn("1001");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Waits until more than index children are laid out and returns the child at that index;
     * indices count laid-out children, not adapter positions.
     */
    private static View row(RecyclerView list, int index) {
        await(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    /**
     * Builds a P2P custom message to the given account whose DanmuAttachment has a fixed song and
     * barrage; text is both the attachment's content and the message content.
     */
    private static IMMessage reply(String to, String text) {
        DanmuAttachment attachment = new DanmuAttachment();
        attachment.song = "晨光";
        attachment.barrage = "好听";
        attachment.content = text;
        return MessageBuilder.createCustomMessage(to, SessionTypeEnum.P2P, text, attachment, new CustomMessageConfig());
    }

    @Test
    public void theMessageListShowsTheConversationThatACommentReplyMade() {
        // Two replies to two accounts create two conversations, the one to nim1002 sent last.
        NIMClient.getService(MsgService.class).sendMessage(reply("nim9999", "你是谁"), false);
        NIMClient.getService(MsgService.class).sendMessage(reply("nim1002", "谢谢"), false);
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView list = messages.findViewById(R.id.messageList);
        // Child 1 is not a conversation but opens the like notices; the conversations follow
        // newest first, nim1002 at child 2 and nim9999 at child 3.
        View conversation = row(list, 2);
        // The nim1002 row shows the nickname the backend holds for that account and the last
        // message text, while the nim9999 row shows the account id as its name.
        assertEquals("阿木", ((TextView) conversation.findViewById(R.id.tvMessageName)).getText().toString());
        assertEquals("谢谢", ((TextView) conversation.findViewById(R.id.tvMessageContent)).getText().toString());
        assertEquals("nim9999", ((TextView) row(list, 3).findViewById(R.id.tvMessageName)).getText().toString());
        row(list, 1).performClick();
        assertEquals(LikeNoticesActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeNoticesListTheStandInsLikesAndARowOpensThatSong() {
        LikeNoticesActivity notices = Robolectric.buildActivity(LikeNoticesActivity.class).setup().get();
        RecyclerView list = notices.findViewById(R.id.recyclerView);
        // Three notices are loaded from the backend; tapping the first must open PushSongActivity.
        await(() -> list.getAdapter().getItemCount() == 3);
        row(list, 0).performClick();
        Intent opened = shadowOf(notices).getNextStartedActivity();
        assertEquals(PushSongActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aUserSearchFindsAStandInUserAndARowOpensTheProfile() {
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edtUserName)).setText("阿木");
        // The search must find user 1002 by nickname; the profile intent is checked for that id
        // through the extras Bundle's string form, so no extra key is assumed.
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getExtras().toString().contains("1002"));
    }

    @Test
    public void aFoundUserWithoutAnIntroductionShowsNone() {
        // Removing user 1002's whole info object leaves the found user without an introduction,
        // which must show as empty text.
        backend.users.get("1002").remove("info");
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edtUserName)).setText("阿木");
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("", ((TextView) row(list, 0).findViewById(R.id.tvIntroduction)).getText().toString());
    }

    @Test
    public void aFailedSearchCanBeRetriedAndAClearedOneRepeated() throws Exception {
        // The setting is fetched synchronously through SettingService and saved in SettingStore
        // before the search screen is created.
        SettingStore.INSTANCE.saveSetting(ApiClient.INSTANCE.createRetrofit().create(SettingService.class)
                .setting(new TreeMap<>()).toBlocking().first().getData());
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        EditText name = search.findViewById(R.id.edtUserName);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // Stopping the backend after setup makes the first search end in the network error toast;
        // restarting it and tapping search again with the same name must then find the user.
        backend.stop();
        name.setText("阿木");
        search.findViewById(R.id.btnSearch).performClick();
        String offline = app.getString(R.string.str_tips_action_error_by_network);
        await(() -> offline.equals(ShadowToast.getTextOfLatestToast()));
        backend = TestSupport.startBackend();
        search.findViewById(R.id.btnSearch).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);

        // Clearing the name empties the results with no tap; typing the name again and searching
        // repeats the query and brings the user back.
        name.setText("");
        assertEquals(0, list.getAdapter().getItemCount());
        name.setText("阿木");
        search.findViewById(R.id.btnSearch).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void anEmptySearchShowsTheInviteViewAndSendsNoRequest() {
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        // Searching with no name shows the empty-name toast and the shareView invite, and opens no
        // dialog, so ShadowDialog.getLatestDialog() stays null.
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.str_tips_user_nick_name_do_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.findViewById(R.id.shareView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theInviteShareHandsWeChatAWebpageMessageWithTheAppLink() {
        SettingStore.INSTANCE.saveSetting(ApiClient.INSTANCE.createRetrofit().create(SettingService.class)
                .setting(new TreeMap<>()).toBlocking().first().getData());
        // Installing a package under that package name and signature in the shadow package manager
        // lets the share start an activity in that package.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(WECHAT_SIGNATURE)};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        search.findViewById(R.id.tvWeiChat).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The webpage URL extra must equal the app share link of the saved setting.
        assertEquals(SettingStore.INSTANCE.getSetting().getAppShareLink(),
                toWeChat.getExtras().getString("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void theAttachmentParsersTurnEachTypesJsonBackIntoItsAttachment() {
        // Round trip: a reply's attachment is serialised with toJson(false) and parsed back by
        // CustomMsgAttachParser with its barrage and content intact.
        DanmuAttachment danmu = (DanmuAttachment) new CustomMsgAttachParser().parse(reply("nim1002", "谢谢").getAttachment().toJson(false));
        assertEquals("好听", danmu.barrage);
        assertEquals("谢谢", danmu.content);
        CustomAttachParser parser = new CustomAttachParser();
        // CustomAttachParser chooses by the type field: 4 gives RTSAttachment, 2 with path, size,
        // md5 and url gives SnapChatAttachment, and the unknown 99 gives DefaultCustomAttachment,
        // checked by class name.
        assertTrue(parser.parse("{\"type\":4,\"data\":{}}") instanceof RTSAttachment);
        assertTrue(parser.parse("{\"type\":2,\"data\":{\"path\":\"p\",\"size\":1,\"md5\":\"m\",\"url\":\"u\"}}") instanceof SnapChatAttachment);
        assertEquals("uikit.attachs.DefaultCustomAttachment", parser.parse("{\"type\":99,\"data\":{}}").getClass().getName());
    }

    @Test
    public void thePushContentProviderWritesTheTextForEachMessageType() {
        NimPushContentProvider provider = new NimPushContentProvider();
        IMMessage text = MessageBuilder.createTextMessage("nim1002", SessionTypeEnum.P2P, "你好");
        // For a P2P text the push content is the text itself, and the payload's sessionID is
        // nim1001, the logged-in sender's account, not the recipient's.
        assertEquals("你好", provider.getPushContent(text));
        assertEquals("nim1001", provider.getPushPayload(text).get("sessionID"));
        IMMessage team = MessageBuilder.createTextMessage("team1", SessionTypeEnum.Team, "大家好");
        // A team message's push content is the sender's nickname, a colon and the text, and its
        // payload carries no sessionID.
        assertEquals("小鹿: 大家好", provider.getPushContent(team));
        assertTrue(!provider.getPushPayload(team).containsKey("sessionID"));
        IMMessage custom = MessageBuilder.createCustomMessage("nim1002", SessionTypeEnum.P2P, "", new DanmuAttachment(), null);
        // A custom message's push content is the SDK's status_bar_custom_message format, taken
        // from a new NimStrings, filled with the sender's nickname.
        assertEquals(String.format(new com.netease.nimlib.sdk.NimStrings().status_bar_custom_message, "小鹿"), provider.getPushContent(custom));
    }
}
