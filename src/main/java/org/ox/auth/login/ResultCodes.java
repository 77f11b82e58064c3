/*
 * Translates carrier result codes into the SDK's own five-digit result codes. The static block
 * fills one lookup map per carrier by calling put once per SDK code, passing every carrier code
 * that maps to it. fromCmcc and fromCtcc then look a code up and fall back to a per-carrier
 * failure code. Many carrier codes can share one SDK code, and the same SDK code (for example
 * "10110") appears in both tables, so callers handle one code set whichever carrier answered.
 */
package org.ox.auth.login;

import java.util.HashMap;
import java.util.Map;

/**
 * 运营商返回码转换为SDK返回码
 */
public class ResultCodes {
    public static final String SUCCESS = "00000";

    /**
     * Keyed by the carrier's code string, with the SDK code as value; both maps are filled only
     * during class initialization and never modified afterwards, so the lookups do no locking.
     */
    private static final Map<String, String> CMCC = new HashMap<>();
    private static final Map<String, String> CTCC = new HashMap<>();

    static {
        // 中国移动
        put(CMCC, SUCCESS, "103000");
        put(CMCC, "45003", "102101", "200022");                          // 无网络
        put(CMCC, "10110", "102102");                                    // 网络异常
        put(CMCC, "45002", "102103", "200027");                          // 未开启数据网络
        put(CMCC, "00001", "102203", "200026");                          // 参数错误
        put(CMCC, "55013", "102223", "200021");                          // 数据解析异常
        put(CMCC, "55019", "102507", "200023");                          // 请求超时
        put(CMCC, "55002", "103101");                                    // 请求签名错误
        put(CMCC, "55003", "103102");                                    // 包签名错误
        put(CMCC, "55004", "103111");                                    // 网关IP错误
        put(CMCC, "55005", "103119");                                    // appid不存在
        put(CMCC, "65006", "103412", "105313");                          // 请求非法
        put(CMCC, "55012", "103511", "105019", "105302");                // appid不在白名单
        put(CMCC, "55007", "103902", "104201");                          // scrip失效
        put(CMCC, "55008", "103911");                                    // token请求过于频繁
        put(CMCC, "55020", "105001", "105003", "105012", "105013", "200038", "200039"); // 异网取号失败
        put(CMCC, "55011", "105021");                                    // 取号上限
        put(CMCC, "45004", "200002", "200010", "200048");                // 未安装SIM卡
        put(CMCC, "45006", "200005");                                    // 没有 READ_PHONE_STATE 权限
        put(CMCC, "45009", "200020");                                    // 登录取消
        put(CMCC, "45001", "200024");                                    // 数据网络切换异常
        put(CMCC, "55010", "200028", "200050");                          // 网络请求出错
        put(CMCC, "55015", "200040");                                    // 授权页异常
        put(CMCC, "55016", "200072");                                    // CA根证书校验失败
        put(CMCC, "55017", "200080");                                    // 本机号码校验异常
        put(CMCC, "55018", "200082");                                    // 服务器繁忙
        // 中国电信
        put(CTCC, SUCCESS, "0");
        put(CTCC, "10110", "-8001", "80001");                            // 网络请求异常
        put(CTCC, "00001", "-8002");                                     // 参数错误
        put(CTCC, "55019", "-8003", "80000", "80005");                   // 请求超时
        put(CTCC, "45002", "-8004", "80004");                            // 移动网络未开启
        put(CTCC, "45003", "-8010", "80003");                            // 无网络
        put(CTCC, "45001", "-720001", "-720002");                        // 数据网络切换异常
        put(CTCC, "55010", "80002", "80006", "80007", "80008", "80009", "80010"); // 网络请求出错
        put(CTCC, "55013", "80101", "80102", "80103");                   // 数据解析异常
        put(CTCC, "45009", "80200", "-8200");                            // 用户关闭授权页
        put(CTCC, "55011", "-10008");                                    // 取号上限
        put(CTCC, "55002", "-20006", "-20007");                          // 签名错误
        put(CTCC, "00116", "-10009", "-30001");                          // 请求签名超时
    }

    /**
     * Stores sdkCode under each carrier code. If a carrier code is already in the map, the later
     * put replaces its mapping silently instead of adding a second entry, so adding a listed code
     * changes what it translates to.
     */
    private static void put(Map<String, String> map, String sdkCode, String... carrierCodes) {
        for (String c : carrierCodes) {
            map.put(c, sdkCode);
        }
    }

    /**
     * 中国移动返回码，未知的码为移动取号失败 45018
     */
    public static String fromCmcc(String carrierCode) {
        // A null or unlisted code misses the map and takes the default: fromCmcc("103000") returns
        // SUCCESS, while an unknown code returns "45018".
        String code = CMCC.get(carrierCode);
        return code != null ? code : "45018";
    }

    /**
     * 中国电信返回码，未知的码为电信取号失败 45019
     */
    public static String fromCtcc(String carrierCode) {
        // Success is "0" in this table, so fromCtcc("0") gives "00000", whereas fromCmcc("0")
        // would give the CMCC default "45018".
        String code = CTCC.get(carrierCode);
        return code != null ? code : "45019";
    }
}
