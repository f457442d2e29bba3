/*
 * Danmu attachment with type 1, holding song, barrage and content strings under keys of the same
 * names; CustomMsgAttachParser creates it.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class DanmuAttachment extends CustomAttachment {

    public static final int CUSTOM_TYPE = 1;

    /**
     * Fields are public and are read or written directly. Any of them can be null after parsing,
     * since getString gives null for an absent key.
     */
    public String song;

    public String barrage;
    public String content;

    public DanmuAttachment() {
        super(CUSTOM_TYPE);
    }

    @Override
    protected void parseData(JSONObject data) {
        song = data.getString("song");
        barrage = data.getString("barrage");
        content = data.getString("content");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("song", song);
        data.put("barrage", barrage);
        data.put("content", content);
        return data;
    }

}
