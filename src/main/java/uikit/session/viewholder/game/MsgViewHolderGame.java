/*
 * Shows a game invitation message: the attachment's invite image is loaded into the background
 * view with Glide and cut to rounded corners. bindContentView reads the message's GameAttachment
 * each time the holder is bound, and looks its views up then too, so nothing is cached between
 * messages. It also works out how many seconds of the invitation remain from the attachment's
 * duration and start time.
 */
package uikit.session.viewholder.game;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenor.main.R;

import uikit.attachs.GameAttachment;
import uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import uikit.session.viewholder.MsgViewHolderBase;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.RoundedCornersTransformation;
import rx.Subscription;

public class MsgViewHolderGame extends MsgViewHolderBase {
    private    static final String TAG     = MsgViewHolderGame.class.getSimpleName();
    private
    Subscription timerSubscription;
    public MsgViewHolderGame(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_game;
    }

    @Override
    protected void inflateContentView() {
    }

    /**
     * Both sides return 0, so incoming and outgoing invitations get the same value here and not a
     * side-specific drawable id.
     */
    @Override
    protected int leftBackground() {
        return 0;
    }

    @Override
    protected int rightBackground() {
        return 0;
    }

    @Override
    protected void bindContentView() {
        // The cast throws ClassCastException if this holder is bound to a message whose attachment
        // is not a GameAttachment.
        GameAttachment attachment = (GameAttachment) message.getAttachment();
        ImageView gameBg = findViewById(R.id.gameBg);

        LinearLayout accepLayout = findViewById(R.id.acceptLayout);
        TextView textview = findViewById(R.id.textview);
        TextView textview2 = findViewById(R.id.textview2);
        TextView state = findViewById(R.id.stopOrExpire);

        // The rounded-corner transformation is built with the holder's context and a radius of 24.
        RequestOptions requestOptions = new RequestOptions().centerCrop().transform(new RoundedCornersTransformation(context, 24));
        Glide.with(context)
                .load(attachment.inviteImage)//要加载的图片资源
                .apply(requestOptions)//设置其他属性依赖的RequestOptions对象
                .into(gameBg);//要显示到的控件对象

        // Seconds left before the invitation expires
        long second = Long.valueOf(attachment.second) - (System.currentTimeMillis() / 1000 - Long.valueOf(attachment.time));
    }


}
