/*
 * Supplies the notification text and payload map that the UI kit's CustomPushContentProvider hook
 * asks for on each IMMessage. The text depends on the message type and on the display name of the
 * account from AppContext.getAccount(). The payload carries the session details. Both methods
 * return null for a null message.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.HashMap;
import java.util.Map;

import uikit.CustomPushContentProvider;
import uikit.cache.NimUserInfoCache;

public class NimPushContentProvider implements CustomPushContentProvider {

    @Override
    public String getPushContent(IMMessage message) {
        return buildContent(message);
    }

    @Override
    public Map<String, Object> getPushPayload(IMMessage message) {
        return buildPayload(message);
    }

    // 推送消息的文本内容
    private String buildContent(IMMessage message) {
        String content = null;
        if (message != null) {
            // Reads the cached profile of the current account. On a cache miss it starts a remote
            // fetch with no callback, and this push still goes out with an empty nickname.
            NimUserInfo fromUser = NimUserInfoCache.getInstance().getUserInfo(AppContext.getAccount());
            if (fromUser == null) {
                NimUserInfoCache.getInstance().getUserInfoFromRemote(AppContext.getAccount(), null);
            }
            String nickname = (fromUser == null ? "" : fromUser.getName());
            content = formatContent(nickname, message);
        }

        return content;
    }

    // 推送消息内置的数据内容
    private Map<String, Object> buildPayload(IMMessage message) {
        Map<String, Object> payload = null;
        if (message != null) {
            payload = new HashMap<>();
            // Every payload carries the session type from getValue(); only P2P sessions also carry
            // sessionID, set to the message's sending account.
            payload.put("sessionType", message.getSessionType().getValue());
            if (message.getSessionType() == SessionTypeEnum.P2P) {
                // 对方用户帐号
                payload.put("sessionID", message.getFromAccount());
            }
        }

        return payload;
    }

    private String formatContent(String sender, IMMessage msg) {
        // 根据不同类型的消息内容展开具体的推送文本内容
        String content = null;
        if (msg != null) {
            // Any message with non-empty content uses that content directly, even when its type is
            // not text. Only non-text messages with empty content fall through to the per-type
            // templates.
            if (msg.getMsgType() == MsgTypeEnum.text || !TextUtils.isEmpty(msg.getContent())) {
                // Team messages are prefixed with the sender, giving for example "nick: hi"; other
                // sessions send the bare content.
                if (msg.getSessionType() == SessionTypeEnum.Team) {
                    content = sender + ": " + msg.getContent();
                } else {
                    content = msg.getContent();
                }
            } else {
                // Each NimStrings template receives the sender name as its format argument; types
                // not listed use the unsupported-message template.
                NimStrings strings = new NimStrings();
                switch (msg.getMsgType()) {
                    case image:
                        content = String.format(strings.status_bar_image_message, sender);
                        break;
                    case audio:
                        content = String.format(strings.status_bar_audio_message, sender);
                        break;
                    case video:
                        content = String.format(strings.status_bar_video_message, sender);
                        break;
                    case file:
                        content = String.format(strings.status_bar_file_message, sender);
                        break;
                    case location:
                        content = String.format(strings.status_bar_location_message, sender);
                        break;
                    case custom:
                        content = String.format(strings.status_bar_custom_message, sender);
                        break;
                    case avchat:
                        content = String.format(strings.status_bar_avchat_message, sender);
                        break;
                    default:
                        content = String.format(strings.status_bar_unsupported_message, sender);
                        break;
                }
            }
        }

        return content;
    }
}
