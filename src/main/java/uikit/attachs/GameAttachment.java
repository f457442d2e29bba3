/*
 * Game invitation attachment with type 10 whose fields are all strings, copied one to one between
 * the object and its data JSON.
 */
package uikit.attachs;

import com.alibaba.fastjson.JSONObject;

public class GameAttachment extends CustomAttachment {

    public static final int CUSTOM_TYPE = 10;
    public static final String DEFAULT_SECOND = "30";

    public String inviteImage;

    public String gameName;

    /**
     * second and time are kept as strings, so they round-trip exactly as received.
     */
    public String second;

    public String time;

    public String ws;

    public String fd;

    public String gameId;

    public GameAttachment() {
        super(CUSTOM_TYPE);
    }

    @Override
    protected void parseData(JSONObject data) {
        inviteImage = data.getString("inviteImage");
        gameName = data.getString("gameName");
        second = data.getString("second");
        time = data.getString("time");
        ws = data.getString("ws");
        fd = data.getString("fd");
        // Only the game id uses a snake_case key; the other keys match the field names, and
        // packData must keep the same spelling.
        gameId = data.getString("game_id");


    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();

        data.put("inviteImage", inviteImage);
        data.put("gameName", gameName);
        data.put("second", second);
        data.put("time", time);
        data.put("ws", ws);
        data.put("fd", fd);
        data.put("game_id", gameId);
        return data;
    }

}
