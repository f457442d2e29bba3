/*
 * Maps a sticker message's two fields to and from a fastjson object: parseData reads the catalog
 * and chartlet keys, and packData writes the same keys back. A round trip through both therefore
 * keeps both values.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

/**
 * A sticker: its catalog and the chartlet within it.
 */
public class StickerAttachment extends CustomAttachment {

    /**
     * Null until parseData runs or a key is absent, and packData then writes the null as it
     * stands.
     */
    private String catalog;
    private String chartlet;

    public StickerAttachment() {
        super(CustomAttachmentType.Sticker);
    }

    @Override
    protected void parseData(JSONObject data) {
        catalog = data.getString("catalog");
        chartlet = data.getString("chartlet");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("catalog", catalog);
        data.put("chartlet", chartlet);
        return data;
    }
}
