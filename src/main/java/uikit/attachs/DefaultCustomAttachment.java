/*
 * Fallback for unknown type numbers that keeps the received data as JSON text and parses it again
 * when packed.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 对未知消息的默认处理
 */
public class DefaultCustomAttachment extends CustomAttachment {

    private String content;

    public DefaultCustomAttachment() {
        super(0);
    }


    @Override
    protected void parseData(JSONObject data) {
        // For example, received type 7 with data {"a":1} stores {"a":1}, and toJson later writes
        // type 0, not 7, with that data.
        content = data.toJSONString();
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = null;
        try {
            data = JSON.parseObject(content);
        } catch (Exception e) {

        }
        return data;
    }

    public String getContent() {
        return content;
    }
}
