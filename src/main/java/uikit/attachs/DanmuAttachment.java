package uikit.attachs;

import unnamed.JsonObject;

public class DanmuAttachment extends CustomAttachment {

    /**
     * This is the same value as CustomAttachmentType.Guess. In CustomAttachParser, type 1 builds a
     * GuessAttachment instead.
     */
    public static final int CUSTOM_TYPE = 1;

    public String song;

    public String barrage;
    public String content;

    public DanmuAttachment() {
        super(CUSTOM_TYPE);
    }

    @Override
    protected void parseData(JsonObject data) {
        song = data.getString("song");
        barrage = data.getString("barrage");
        content = data.getString("content");
    }

    @Override
    protected JsonObject packData() {
        JsonObject data = new JsonObject();
        data.put("song", song);
        data.put("barrage", barrage);
        data.put("content", content);
        return data;
    }

}
