/*
 * Sends music and webpage shares to WeChat through one static IWXAPI. Each public method first
 * checks that WeChat is installed and, if not, shows a toast and returns. Otherwise it registers
 * the API once and builds a WXMediaMessage with a thumbnail compressed toward 32 KB. It then wraps
 * the message in a SendMessageToWX.Req with a scene and a timestamp transaction, and sends it. The
 * two music methods differ only in how they build the title and description, while shareWebpage
 * takes its scene and title from a ShareContent.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.growingio.android.sdk.agent.VdsAgent;
import com.tornenor.main.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Max shared size by Wechat is 32KB
 */

public class WeChatShare {


    /**
     * Shared by all instances and created once with the first caller's context; contexts passed by
     * later calls are ignored.
     */
    private static IWXAPI api;
    /**
     * Holds the last request built by this instance; each share overwrites it.
     */
    private SendMessageToWX.Req request;

    private static void ensureRegistered(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",
                    true);
            // Unregisters and then registers only when the API is first created, so repeat calls
            // do no registration work.
            api.unregisterApp();
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    private static String createTransactionId() {
        // A millisecond timestamp, so two requests sent within the same millisecond share one
        // transaction id.
        return String.valueOf(System.currentTimeMillis());
    }


    public void shareMusicWithTitle(Context context, MusicItem musicItem, Bitmap cover, String title, boolean isSession) {

        if (!CommonUtils.isWeChatInstalled(context)) {
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.str_install_wx), Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }

        ensureRegistered(context);

        WXMusicObject music = new WXMusicObject();
        // WeChat receives a single URL: the share link with the audio URL appended as a fragment,
        // so share link L and music URL M give L#wechat_music_url=M.
        music.musicUrl = musicItem.getShareLink() + "#wechat_music_url=" + musicItem.getMusicUrl();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = title;
        // Unlike shareMusic, this uses the caller's title and joins name and author, so 'Song' and
        // 'Ann' give 'Song/Ann'.
        msg.description = musicItem.getName() + "/" + musicItem.getAuthor();
        final int MAX_SHARE_SIZE = 32 * 1024; // max size shared by wechat is 32KB
        msg.thumbData = ImageUtils.compressToBytes(cover, false, MAX_SHARE_SIZE);

        request = new SendMessageToWX.Req();
        // A thumbnail over the limit is only reported to Crashlytics, and the request is still
        // sent with it; a null result skips the check.
        if (msg.thumbData != null && msg.thumbData.length > MAX_SHARE_SIZE) {
            Crashlytics.logException(new Exception("we_chat_share over size"));
        }
        // true sends to a chat session, false to the timeline.
        request.scene = isSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        request.transaction = createTransactionId();
        request.message = msg;
        api.sendReq(request);
    }

    public void shareMusic(Context context, MusicItem musicItem, Bitmap cover, boolean isSession) {

        if (!CommonUtils.isWeChatInstalled(context)) {
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.str_install_wx), Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }

        ensureRegistered(context);

        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicItem.getShareLink() + "#wechat_music_url=" + musicItem.getMusicUrl();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        // Title and description come straight from the item's name and author.
        msg.title = musicItem.getName();
        msg.description = musicItem.getAuthor();
        final int MAX_SHARE_SIZE = 32 * 1024; // max size shared by wechat is 32KB
        msg.thumbData = ImageUtils.compressToBytes(cover, false, MAX_SHARE_SIZE);

        request = new SendMessageToWX.Req();
        if (msg.thumbData != null && msg.thumbData.length > MAX_SHARE_SIZE) {
            Crashlytics.logException(new Exception("we_chat_share over size"));
        }
        request.scene = isSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        request.transaction = createTransactionId();
        request.message = msg;
        api.sendReq(request);
    }


    public void shareWebpage(Context context, ShareContent shareContent, Bitmap cover) {
        if (!CommonUtils.isWeChatInstalled(context)) {
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.str_install_wx), Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }

        ensureRegistered(context);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.description = shareContent.description;
        // WE_CHAT gets the ShareContent title; any other target, such as WE_CHAT_MOMENT, uses the
        // description as the title too.
        if (shareContent.target == ShareTarget.WE_CHAT) {
            msg.title = shareContent.title;
        } else {
            msg.title = shareContent.description;
        }
        final int MAX_SHARE_SIZE = 32 * 1024; // max size shared by wechat is 32KB
        msg.thumbData = ImageUtils.compressToBytes(cover, false, MAX_SHARE_SIZE);

        request = new SendMessageToWX.Req();
        if (msg.thumbData != null && msg.thumbData.length > MAX_SHARE_SIZE) {
            Crashlytics.logException(new Exception("we_chat_share over size"));
        }
        // Same test as for the title: only WE_CHAT goes to a session, and every other target goes
        // to the timeline.
        request.scene = shareContent.target == ShareTarget.WE_CHAT ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        request.transaction = createTransactionId();
        request.message = msg;
        api.sendReq(request);

    }
}
