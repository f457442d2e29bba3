/*
 * Base for JSON-backed attachments. Each subclass fixes its type number in the constructor and
 * supplies parseData and packData, which this class wraps for reading and for toJson.
 */
package uikit.attachs;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import com.alibaba.fastjson.JSONObject;

/**
 * 定义一个附件基类，所有附件应继承此类
 * 每一个附件有一个type字段，以及数据段。
 * type是唯一的，对应每一个具体的附件
 */
public abstract class CustomAttachment implements MsgAttachment {

    protected int type;

    protected CustomAttachment(int type) {
        this.type = type;
    }

    public void fromJson(JSONObject data) {
        if (data != null) {
            parseData(data);
        }
    }

    @Override
    public String toJson(boolean send) {
        return CustomAttachParser.packData(type, packData());
    }

    public int getType() {
        return type;
    }

    protected abstract void parseData(JSONObject data);

    protected abstract JSONObject packData();
}
