/*
 * Attachment with type 4 carrying a game id, an avatar and a name under keys named like the
 * fields, with a getter and setter for each.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class GolongAttachment extends CustomAttachment {

    /**
     * CustomAttachParser maps the number 4 to RTSAttachment, so that parser never produces this
     * class.
     */
    public static final int GOLONG_TYPE = 4;

    private String gameId;
    private String avatar;
    private String name;

    public GolongAttachment() {
        super(GOLONG_TYPE);
    }

    @Override
    protected void parseData(JSONObject data) {
        // The key is camelCase gameId, unlike game_id in GameAttachment, so the two formats do not
        // share keys.
        this.gameId = data.getString("gameId");
        this.avatar = data.getString("avatar");
        this.name = data.getString("name");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("gameId", gameId);
        data.put("avatar", avatar);
        data.put("name", name);

        return data;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
