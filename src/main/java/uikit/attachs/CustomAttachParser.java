/*
 * Turns attachment JSON into typed attachment objects, and builds that JSON for sending. parse
 * reads the numeric type, picks a class for it, and hands the nested data object to that class.
 * packData is the reverse step, called from toJson by every CustomAttachment and by
 * SnapChatAttachment, so both sides must agree on the type and data keys.
 */
package uikit.attachs;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 自定义附件解析器，根据type字段创建对应的附件
 */
public class CustomAttachParser implements MsgAttachmentParser {

    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "data";

    @Override
    public MsgAttachment parse(String json) {
        MsgAttachment attachment = null;
        try {

            JSONObject object = JSON.parseObject(json);
            // A missing type key reads as 0, which falls to the default branch.
            int type = object.getIntValue(KEY_TYPE);
            JSONObject data = object.getJSONObject(KEY_DATA);
            CustomAttachment customAttachment;

            switch (type) {
                case CustomAttachmentType.Guess:
                    customAttachment = new GuessAttachment();
                    break;
                case CustomAttachmentType.SnapChat:
                    // Snap-chat attachments are file attachments rather than CustomAttachment, so
                    // they load from data in their constructor and skip fromJson.
                    return new SnapChatAttachment(data);
                case CustomAttachmentType.Sticker:
                    customAttachment = new StickerAttachment();
                    break;
                case CustomAttachmentType.RTS:
                    customAttachment = new RTSAttachment();
                    break;
                default:
                    customAttachment = new DefaultCustomAttachment();
                    break;
            }

            // This is assigned before fromJson. If reading the fields throws, the caught exception
            // still returns this object, partly filled; a failure earlier returns null.
            attachment = customAttachment;
            if (customAttachment != null) {
                customAttachment.fromJson(data);
            }
        } catch (Exception e) {

        }

        return attachment;
    }

    // 打包
    public static String packData(int type, JSONObject data) {
        JSONObject object = new JSONObject();
        object.put(KEY_TYPE, type);
        // The data object is nested under data and its keys are also copied to the top level after
        // type, so a data key named type replaces it. For example, type 3 with {"a":1} gives type,
        // data and a at the top.
        if (null != data) {
            object.put(KEY_DATA, data);
        }
        if (data != null) {
            for (String key : data.keySet()) {
                object.put(key, data.get(key));
            }
        }
        return object.toJSONString();
    }
}
