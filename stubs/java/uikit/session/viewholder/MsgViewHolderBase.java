package uikit.session.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.msg.model.IMMessage;

import uikit.NimUIKit;
import uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;

/**
 * Stand-in for NIM UIKit's MsgViewHolderBase: one message row; the subclass gives the content
 * layout (0: a plain TextView) and binds it. Received messages sit left, sent ones right.
 */
public abstract class MsgViewHolderBase {
    protected Context context;
    protected View view;
    protected View contentView;
    protected IMMessage message;

    /**
     * The adapter argument is dropped here, while the UIKit base class keeps it for its
     * subclasses.
     */
    public MsgViewHolderBase(BaseMultiItemFetchLoadAdapter adapter) {
    }

    protected abstract int getContentResId();

    protected abstract void inflateContentView();

    protected abstract void bindContentView();

    /** A background resource for received messages' content, 0 for none. */
    protected int leftBackground() {
        // Returns 0, so no bubble background is set, whereas UIKit's default gives a left bubble
        // drawable.
        return 0;
    }

    protected int rightBackground() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return (T) view.findViewById(id);
    }

    public final View create(ViewGroup parent) {
        context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        contentView = getContentResId() == 0 ? new TextView(context)
                : LayoutInflater.from(context).inflate(getContentResId(), row, false);
        row.addView(contentView);
        view = row;
        inflateContentView();
        return row;
    }

    public final void bind(IMMessage m) {
        message = m;
        boolean received = NimUIKit.isReceived(message);
        ((LinearLayout) view).setGravity(received ? Gravity.START : Gravity.END);
        int background = received ? leftBackground() : rightBackground();
        if (background != 0) {
            contentView.setBackgroundResource(background);
        }
        bindContentView();
    }
}
