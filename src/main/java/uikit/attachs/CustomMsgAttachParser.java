/*
 * Parser that recognises only the Danmu type number. It returns null for every other type and on
 * any parse failure, and matches its numbers independently of CustomAttachmentType.
 */
package uikit.attachs;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 自定义消息解析器
 */
public class CustomMsgAttachParser implements MsgAttachmentParser {


    @Override
    public MsgAttachment parse(String json) {
        CustomAttachment attachment = null;

        try {
            JSONObject object = JSON.parseObject(json);
            int type = object.getIntValue("type");
            JSONObject data;
            // Accepts both the nested form written by packData and a flat object whose fields sit
            // beside type.
            if (object.containsKey("data")) {
                data = object.getJSONObject("data");
            } else {
                data = object;
            }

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
