package uikit.attachs;

import unnamed.JsonObject;

/**
 * 对未知消息的默认处理
 */
public class DefaultCustomAttachment extends CustomAttachment {

    private String content;

    public DefaultCustomAttachment() {
        // The type is 0, so re-sending writes type 0 rather than the type that was received.
        super(0);
    }


    @Override
    protected void parseData(JsonObject data) {
        content = data.toJsonString();
    }

    @Override
    protected JsonObject packData() {
        // If content does not parse, null is returned and only the type gets packed.
        JsonObject data = null;
        try {
            data = JsonObject.parse(content);
        } catch (Exception e) {

        }
        return data;
    }

    public String getContent() {
        return content;
    }
}
