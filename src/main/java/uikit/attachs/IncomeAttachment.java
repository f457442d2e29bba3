package uikit.attachs;

import unnamed.JsonObject;

public class IncomeAttachment extends CustomAttachment {

    /**
     * Only cid has a setter, and neither field has a getter. Money is filled only by parseData.
     */
    public static final int INCOME_TYPE = 98;
    private Float money;
    private String cid;

    public IncomeAttachment() {
        super(INCOME_TYPE);
    }

    @Override
    protected void parseData(JsonObject data) {
        cid = data.getString("cid");
        money = data.getFloat("money");
    }

    @Override
    protected JsonObject packData() {
        JsonObject data = new JsonObject();
        data.put("money", money);
        data.put("cid", cid);
        return data;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
