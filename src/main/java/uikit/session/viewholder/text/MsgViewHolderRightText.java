/*
 * Binds a text message into the right-side text layout, using the same MoonUtil call as the
 * left-side holder. The two classes differ only in the layout id returned by getContentResId, so a
 * change to the body binding should be made in both.
 */
package uikit.session.viewholder.text;

import android.text.style.ImageSpan;
import android.widget.TextView;

import com.tornenor.main.R;

import uikit.NimUIKit;
import uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import uikit.session.emoji.MoonUtil;

/**
 * 文本消息ViewHolder
 */
public class MsgViewHolderRightText extends MsgViewHolderText {

    public MsgViewHolderRightText(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_right_text;
    }

    /**
     * Left empty because the body view is looked up again in each bind.
     */
    @Override
    protected void inflateContentView() {
    }

    @Override
    protected void bindContentView() {
        TextView bodyTextView = findViewById(R.id.nim_message_item_text_body);
        MoonUtil.identifyFaceExpression(NimUIKit.getContext(), bodyTextView,
                getDisplayText(), ImageSpan.ALIGN_BOTTOM);

    }


}
