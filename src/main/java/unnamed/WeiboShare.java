/*
 * Shares a MusicItem to Weibo as one multi-part message holding text, the cover image and a
 * webpage card. shareToWeibo first checks that Weibo is installed, and if not shows a toast and
 * returns. Otherwise it replaces the static WbShareHandler with a freshly registered one for the
 * given Activity. It then builds the three parts with private helpers and passes them to
 * shareMessage.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.tornenor.main.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 分享文字、图片、链接.
 */
public class WeiboShare {

    private static WbShareHandler shareHandler;

    /**
     * Runs on every share, so the handler always belongs to the latest context, which must be an
     * Activity or the cast throws.
     */
    private static void ensureRegistered(Context context) {
        shareHandler = null;
        shareHandler = new WbShareHandler((Activity) context);
        shareHandler.registerApp();
    }

    /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     */
    public static void shareToWeibo(Context context, MusicItem musicItem, Bitmap cover) {

        if (!ThirdPartyAppUtils.INSTANCE.isWeiboInstalled(context)) {
            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.str_install_wb), Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
            return;
        }

        ensureRegistered(context);

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = buildTextObject(musicItem);
        weiboMessage.imageObject = buildImageObject(cover);
        weiboMessage.mediaObject = buildWebpageObject(musicItem, cover);

        shareHandler.shareMessage(weiboMessage, false);
    }

    private static WebpageObject buildWebpageObject(MusicItem musicItem, Bitmap cover) {
        WebpageObject wo = new WebpageObject();
        // A new GUID on each call gives every webpage object its own identifier.
        wo.identify = Utility.generateGUID();
        wo.description = musicItem.getAuthor();
        wo.setThumbImage(cover);
        wo.actionUrl = musicItem.getShareLinkWeibo();
        return wo;
    }

    private static ImageObject buildImageObject(Bitmap cover) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(cover);
        return imageObject;
    }

    private static TextObject buildTextObject(MusicItem musicItem) {
        TextObject textObject = new TextObject();
        // For name Song and author Ann this gives '《Song》 Ann (@示例) ', ending in a space.
        textObject.text = "《" + musicItem.getName() + "》 " + musicItem.getAuthor() + " (@示例) ";
        return textObject;
    }
}
