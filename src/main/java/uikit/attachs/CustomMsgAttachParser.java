package uikit.attachs;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import unnamed.JsonObject;
import unnamed.JsonUtils;

/**
 * 自定义消息解析器
 */
public class CustomMsgAttachParser implements MsgAttachmentParser {


    @Override
    public MsgAttachment parse(String json) {
        CustomAttachment attachment = null;

        try {
            JsonObject object = JsonUtils.parse(json);
            int type = object.getInt("type");
            JsonObject data;
            // Without a "data" key, the top-level object is used. That also fits the flattened
            // copy written by CustomAttachParser.packData.
            if (object.containsKey("data")) {
                data = object.getJsonObject("data");
            } else {
                data = object;
            }

            // Only DanmuAttachment is recognised here. Any other type returns null.
            switch (type) {
                case DanmuAttachment.CUSTOM_TYPE:
                    attachment = new DanmuAttachment();
                    break;
            }

            if (attachment != null) {
                attachment.fromJson(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return attachment;
    }
}
