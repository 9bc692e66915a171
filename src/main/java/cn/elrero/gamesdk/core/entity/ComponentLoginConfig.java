/*
 * A plain field holder; nothing here checks the addresses or gives them defaults.
 */
package cn.elrero.gamesdk.core.entity;

/**
 * 游戏打开登录界面时传入的配置
 */
public class ComponentLoginConfig {
    public boolean isLand;
    public String agreementUrl;
    public String forgetPwdUrl;
    public String serviceUrl;
}
