/*
 * Holds process-wide mutable settings; because the field is static, a change lasts until the
 * process ends.
 */
package cn.elrero.gamesdk.core.impl;

public class SdkBridgeImpl {
    public static InitBean initBean = new InitBean();

    public static class InitBean {
        // 注册入口开关，1 为打开，游戏可以关掉
        public int isRegLoginOn = 1;
    }
}
