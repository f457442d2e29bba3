package uikit.session.viewholder.text;

import android.widget.TextView;

import uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import uikit.session.viewholder.MsgViewHolderBase;

/** Stand-in for NIM UIKit's MsgViewHolderText: shows the message's text in a plain TextView. */
public class MsgViewHolderText extends MsgViewHolderBase {

    public MsgViewHolderText(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return 0;
    }

    @Override
    protected void inflateContentView() {
    }

    /**
     * Sets the raw text, where UIKit's version passes it through MoonUtil so that emoji tags show
     * as images.
     */
    @Override
    protected void bindContentView() {
        ((TextView) contentView).setText(getDisplayText());
    }

    protected String getDisplayText() {
        return message.getContent();
    }
}
