/*
 * The screen receives only a code and, on success, a user name; IImplCallback carries the full
 * login JSON.
 */
package cn.elrero.gamesdk.login;

/**
 * 登录界面收到的登录结果：code 0 时 msg 为用户名
 */
public interface LoginCallback {
    void onResult(int code, String msg);
}
