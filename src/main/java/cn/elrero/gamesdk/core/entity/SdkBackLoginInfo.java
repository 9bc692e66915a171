/*
 * Keeps the latest login result for the whole process. initLoginInfo copies three fields from the
 * server's data JSON into the shared instance. toJsonString writes those fields plus isReg as the
 * text the game receives.
 */
package cn.elrero.gamesdk.core.entity;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elrero.gamesdk.base.utils.Logger;

/**
 * 最近一次登录的结果，交给游戏的回调
 */
public class SdkBackLoginInfo {
    private static final SdkBackLoginInfo INSTANCE = new SdkBackLoginInfo();

    public String openId = "";
    public String userName = "";
    public String loginToken = "";
    public boolean firstLogin = true;
    /**
     * initLoginInfo never sets this, so it keeps whatever value was last assigned; toJsonString
     * sends it as a number.
     */
    public int isReg = 0;

    public static SdkBackLoginInfo getInstance() {
        return INSTANCE;
    }

    /**
     * If the JSON is malformed, the earlier values stay as they were. Keys that are missing become
     * empty strings through optString.
     */
    public void initLoginInfo(String data) {
        try {
            JSONObject json = new JSONObject(data);
            openId = json.optString("openId");
            userName = json.optString("userName");
            loginToken = json.optString("loginToken");
        } catch (JSONException e) {
            Logger.d("登录数据解析失败: " + data);
        }
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("openId", openId);
            json.put("userName", userName);
            json.put("loginToken", loginToken);
            // firstLogin is never written here, so the game does not see it.
            json.put("isReg", isReg);
        } catch (JSONException e) {
            Logger.d("登录数据生成失败");
        }
        return json.toString();
    }
}
