/*
 * Holds the game's settings as static strings that Init fills from a JSON object, each key spelled
 * like its field. A key that is absent or unreadable gives null, so code that calls equals on a
 * field such as Channel depends on Init having found it.
 */
package com.calvifen.base;

import org.json.JSONException;
import org.json.JSONObject;

// *注意* 请仔细阅读节点文件
public class GameConfig {
    //游戏地址
    public static String URL;

    // ================== 第三方关联 ====================
    //第三方平台的appId
    public static String AppId;
    //发布渠道，如 toutiao、gdt、uc
    public static String Channel;

    //广点通埋点SDK接入
    public static String GdtSetId;
    public static String GdtSecret;
    //UC平台
    public static String UcAppId;
    public static String UcappName;

    // ================== 一键登录SDK ====================
    //应用唯一标识
    public static String OneKeyAppId;
    //业务密钥
    public static String OneKeySecret;
    public static String OneKeySide1;
    public static String OneKeySide2;

    /**
     * Every call overwrites all fields, setting null wherever a key is missing.
     */
    public static void Init(JSONObject obj) {
        URL = GetValue(obj, "URL");
        AppId = GetValue(obj, "AppId");
        Channel = GetValue(obj, "Channel");
        GdtSetId = GetValue(obj, "GdtSetId");
        GdtSecret = GetValue(obj, "GdtSecret");
        UcAppId = GetValue(obj, "UcAppId");
        UcappName = GetValue(obj, "UcappName");
        OneKeyAppId = GetValue(obj, "OneKeyAppId");
        OneKeySecret = GetValue(obj, "OneKeySecret");
        OneKeySide1 = GetValue(obj, "OneKeySide1");
        OneKeySide2 = GetValue(obj, "OneKeySide2");
    }

    /**
     * Returns null both when the key is absent and when getString throws, so the two cases cannot
     * be told apart.
     */
    private static String GetValue(JSONObject obj, String key) {
        try {
            if (obj.has(key)) {
                return obj.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
