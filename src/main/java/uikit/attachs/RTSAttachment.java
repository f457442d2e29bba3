/*
 * Attachment of the RTS type holding one byte flag under the flag key; getContent gives an empty
 * string.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class RTSAttachment extends CustomAttachment {

    private byte flag;

    public RTSAttachment() {
        super(CustomAttachmentType.RTS);
    }

    public RTSAttachment(byte flag) {
        this();
        this.flag = flag;
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("flag", flag);
        return data;
    }

    @Override
    protected void parseData(JSONObject data) {
        // The flag key must be present, because getByte yields a boxed Byte that is unboxed into
        // the field.
        this.flag = data.getByte("flag");
    }

    public byte getFlag() {
        return flag;
    }

    public String getContent() {
        return "";
    }
}
