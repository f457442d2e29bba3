/*
 * Gift attachment with type 6 carrying an id, an amount, text, a link, a transaction id and an
 * expiry time, read from and written to the same snake_case keys.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class CustomizeGiftAttachment extends CustomAttachment {

    public static final int CUSTOMIZE_GIFT_TYPE = 6;
    /**
     * Boxed, so a missing money key leaves this null rather than 0.
     */
    private Float money;
    private String content;
    private String giftId;
    private long tranId;
    private long expireTime;
    private String url;

    public CustomizeGiftAttachment() {
        super(CUSTOMIZE_GIFT_TYPE);
    }

    @Override
    protected void parseData(JSONObject data) {
        this.giftId = data.getString("gift_id");
        this.money = data.getFloat("money");
        this.content = data.getString("content");
        this.url=data.getString("url");
        // tran_id and expire_time must be present, because getLong yields a boxed Long that is
        // unboxed into these primitive fields.
        this.tranId= data.getLong("tran_id");
        this.expireTime= data.getLong("expire_time");
    }

    @Override
    protected JSONObject packData() {
        // Keys mirror parseData, so a packed gift parses back to the same values.
        JSONObject data = new JSONObject();
        data.put("gift_id", giftId);
        data.put("money", money);
        data.put("content", content);
        data.put("url", url);
        data.put("tran_id", tranId);
        data.put("expire_time", expireTime);
        return data;
    }



    public Float getMoney() {
        return money;
    }

    public void setMoney(Float money) {
        this.money = money;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGiftId() {
        return giftId;
    }

    public void setGiftId(String giftId) {
        this.giftId = giftId;
    }

    public void setTranId(long tranId){
        this.tranId=tranId;
    }

    public long getTranId(){
        return tranId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getExpireTime() {
        return expireTime;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
