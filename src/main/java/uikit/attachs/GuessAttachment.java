/*
 * Keeps its value under the JSON key "value": packData writes it and parseData reads it back.
 * fastjson's getIntValue gives 0 when the key is missing.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

/**
 * A rock-paper-scissors throw: its value.
 */
public class GuessAttachment extends CustomAttachment {

    private int value;

    public GuessAttachment() {
        super(CustomAttachmentType.Guess);
    }

    @Override
    protected void parseData(JSONObject data) {
        value = data.getIntValue("value");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("value", value);
        return data;
    }
}
