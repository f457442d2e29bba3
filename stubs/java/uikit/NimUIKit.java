package uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

import uikit.session.activity.P2PMessageActivity;
import uikit.session.viewholder.MsgViewHolderBase;
import uikit.session.viewholder.text.MsgViewHolderText;

/**
 * Stand-in for NIM UIKit's NimUIKit (the UIKit source is not in the project): the account, the push
 * content provider, the message view holders and the P2P session screen. Needs no init: the
 * context is taken when a session is started.
 */
public final class NimUIKit {
    /**
     * Set only by startP2PSession, so getContext() gives null until a session has been opened; NIM
     * UIKit takes it in its init instead.
     */
    private static Context context;
    private static String account;
    private static CustomPushContentProvider pushContentProvider;
    private static final Map<Class<?>, Class<? extends MsgViewHolderBase>> holders = new HashMap<>();
    private static Class<? extends MsgViewHolderBase> receivedText = MsgViewHolderText.class;
    private static Class<? extends MsgViewHolderBase> sentText = MsgViewHolderText.class;

    private NimUIKit() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setAccount(String a) {
        account = a;
    }

    public static CustomPushContentProvider getCustomPushContentProvider() {
        return pushContentProvider;
    }

    public static void setCustomPushContentProvider(CustomPushContentProvider provider) {
        pushContentProvider = provider;
    }

    /** The holder for messages whose attachment is of this class. */
    public static void registerMsgItemViewHolder(Class<? extends MsgAttachment> attachment,
                                                 Class<? extends MsgViewHolderBase> holder) {
        holders.put(attachment, holder);
    }

    /** The holders for other messages (their text), received (left) and sent (right). */
    public static void registerTextViewHolders(Class<? extends MsgViewHolderBase> received,
                                               Class<? extends MsgViewHolderBase> sent) {
        receivedText = received;
        sentText = sent;
    }

    public static Class<? extends MsgViewHolderBase> getViewHolder(IMMessage message) {
        MsgAttachment attachment = message.getAttachment();
        Class<? extends MsgViewHolderBase> holder = attachment == null ? null : holders.get(attachment.getClass());
        if (holder != null) {
            return holder;
        }
        return isReceived(message) ? receivedText : sentText;
    }

    public static boolean isReceived(IMMessage message) {
        return !TextUtils.equals(message.getFromAccount(), account);
    }

    public static void startP2PSession(Context c, String sessionId) {
        context = c.getApplicationContext();
        Intent intent = new Intent(c, P2PMessageActivity.class).putExtra(P2PMessageActivity.EXTRA_ACCOUNT, sessionId);
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(intent);
    }
}
