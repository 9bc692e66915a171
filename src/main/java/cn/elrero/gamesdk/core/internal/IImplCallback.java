/*
 * A single-method callback; the value of code decides how msg should be read.
 */
package cn.elrero.gamesdk.core.internal;

/**
 * 游戏的回调：code 0 带 SdkBackLoginInfo 的 JSON，-1 带服务器的提示
 */
public interface IImplCallback {
    void onResult(int code, String msg);
}
