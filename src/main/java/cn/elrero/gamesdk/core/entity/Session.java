/*
 * A plain record; SessionUtils stores each one as a JSON object in its saved list.
 */
package cn.elrero.gamesdk.core.entity;

/**
 * 本地保存的登录会话；loginType：1 账号，2 游客，3 手机号
 */
public class Session {
    public String openId;
    public String userName;
    public String userPwd;
    public String loginToken;
    public int loginType;
}
