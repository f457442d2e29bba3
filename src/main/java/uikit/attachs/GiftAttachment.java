/*
 * Gift attachment with type 99 holding a count, an amount, a title, a sender and a link, exchanged
 * under keys of the same names inside data.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class GiftAttachment extends CustomAttachment {

    public static final int GIFT_TYPE = 99;
    /**
     * Boxed, so a value can be left unset before packing; only parsing guarantees a value.
     */
    private Integer number;
    private Float money;
    private String title;
    private String from;
    private String url;

    public GiftAttachment() {
        super(GIFT_TYPE);
    }

    @Override
    protected void parseData(JSONObject data) {
        // getIntValue turns an absent number into 0, so after parsing number is never null, while
        // money can be.
        number = data.getIntValue("number");
        money = data.getFloat("money");
        title = data.getString("title");
        from = data.getString("from");
        url=data.getString("url");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("money", money);
        data.put("title", title);
        data.put("from", from);
        data.put("url", url);
        return data;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setMoney(Float money) {
        this.money = money;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Float getMoney() {
        return this.money;
    }

    public Integer getNumber() {
        return this.number;
    }

    public String getTitle() {
        return this.title;
    }

    public String getFrom() {
        return this.from;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
