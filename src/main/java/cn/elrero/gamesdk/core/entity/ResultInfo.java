/*
 * SdkRequest.request fills this mutable holder; on any failure code is -1 and data stays null.
 */
package cn.elrero.gamesdk.core.entity;

/**
 * 服务器应答：code 为 0 表示成功，data 为应答里 data 对象的 JSON 文本
 */
public class ResultInfo {
    public int code;
    public String msg;
    public String data;
}
