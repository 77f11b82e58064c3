/*
 * Bridges the H5 game page and native code: a GameWebView registers an instance, and page scripts
 * call its @JavascriptInterface methods. The calls cover device info, login, ad-channel event
 * reporting keyed on GameConfig.Channel, payment launch, screenshots, cookies and closing the app.
 * Payment takes two steps: setOrder fetches the pay URL asynchronously and opens the payment app
 * from the final redirected address, and the page later reports the result through userPay. The
 * constructor's context and web view are the only instance state. Several calls also go through
 * the static GameActivity.main, so that activity must already be set.
 */
package com.calvifen.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bytedance.applog.GameReportHelper;
import com.elsavia.sdk.GismEventBuilder;
import com.elsavia.sdk.GismSDK;
import com.calvifen.base.sdk.RangersAppLog;
import com.calvifen.base.sdk.SaiSDK;
import com.calvifen.tools.Logger;
import com.calvifen.tools.PlatformUtil;
import com.calvifen.tools.WebUtil;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于H5网页与原生的交互
 */
public final class GameJavascript {
    private static final String TAG = "GameJavascript";
    /**
     * Both fields are set once in the constructor. context shows toasts and starts payment
     * intents, and webView is the source of screenshots.
     */
    private GameWebView webView;
    private Context context;

    public GameJavascript(Context context, GameWebView gameWebView) {
        this.context=context;
        this.webView = gameWebView;
    }

    /*
     * 获取设备IMEI，失败时返回null
     */
    @SuppressLint("MissingPermission")
    public String GetDeviceId() {
        // This method is not exposed to page scripts; only getMobileInfo calls it. Any exception,
        // such as a denied phone-state permission or a missing telephony service, is logged and
        // leaves null as the result.
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) GameActivity.main.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "GetDeviceId error:" + e.getMessage());
        }
        return deviceId;
    }

    /*
     * 获取设备信息（品牌、型号、网络类型及各类设备标识），以JSON字符串返回
     */
    @JavascriptInterface
    public String getMobileInfo() {
        try {
            String deviceBrand = AndroidUtil.getDeviceBrand();
            String systemModel = AndroidUtil.getSystemModel();
            String networkType = AndroidUtil.getNetworkType(context);
            String imei = GetDeviceId();
            String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String oaid = RangersAppLog.oaid;
            Logger.d(TAG, "RangersAppLog.oaid:" + RangersAppLog.oaid);
            String macAddress = AndroidUtil.getMacAddress();
            // The imei field falls back in order: IMEI, then oaid, then Android ID. For example,
            // with no IMEI and an empty oaid, imei ends up equal to androidId. Both checks treat
            // null and empty the same way.
            if (imei==null||imei.length()==0) imei=oaid;
            if (imei==null||imei.length()==0) imei=androidId;

            Map<String, String> map = new HashMap<>();
            map.put("deviceBrand", deviceBrand);
            map.put("systemModel", systemModel);
            map.put("networkType", networkType);
            map.put("imei", imei);
            map.put("androidId", androidId);
            map.put("oaid", oaid);
            map.put("mac", macAddress);

            // HashMap keeps no order, so the field order in the JSON string is unspecified.
            JSONObject jsonObject = new JSONObject(map);
            Logger.d(TAG, "JS call getMobileInfo:" + jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.d(TAG, "e:" + e.getMessage());
        }
        // Any failure while collecting the fields returns null to the page instead of a JSON
        // string.
        return null;
    }

    /*
     * 接收用户注册上报
     */
    @JavascriptInterface
    public void userRegister(String json) throws JSONException {
        Logger.d(TAG, "JS call userRegister");
        // At most one channel reports, chosen by GameConfig.Channel; any other channel value does
        // nothing. The json argument is not read.
        if (GameConfig.Channel.equals("toutiao")) {
            //头条上报注册信息
            RangersAppLog.onEventRegister("account");
            // This uses the same AndroidUtil.report helper that userPay calls with "pay", here
            // with amount 0 and an empty order id.
            AndroidUtil.report("regist", 0, "");
        } else if (GameConfig.Channel.equals("gdt")) {
            //腾讯广点通
            GameReportHelper.onEventRegister("wechat", true);
        } else if (GameConfig.Channel.equals("uc")) {
            //uc上报注册
            GismSDK.onEvent(GismEventBuilder.onRegisterEvent().
                    registerType("mobile").
                    isRegisterSuccess(true).
                    build());
        }
    }

    /*
     * 接收用户登录上报
     */
    @JavascriptInterface
    public void userLogin(String json) {
        // The method only logs; the argument is ignored.
        Logger.d(TAG, "JS call userLogin");

    }

    /*
     * 微信登录，由游戏H5方调用，调起微信的登录
     */
    @JavascriptInterface
    public void wxLogin() {
        // sendReq goes through the api object held by GameActivity.main, which must already exist.
        // Its return value is not used, and nothing is returned to the page.
        SendAuth.Req req = new SendAuth.Req();
        //授权读取用户信息
        req.scope = "snsapi_userinfo";
        //自定义信息
        req.state = "none";
        GameActivity.main.api.sendReq(req);
    }

    /*
     * 登录一键登录
     */
    @JavascriptInterface
    public void mobileQuickLogin2(String isLogin) {
       // "0" maps to true and any other string to false; a null argument throws. mobileQuickLogin
       // below behaves the same as passing "0".
       SaiSDK.openGetPermissionWin(isLogin.equals("0"));
    }
    @JavascriptInterface
    public void mobileQuickLogin(){
        SaiSDK.openGetPermissionWin(true);
    }

    /*
     * 接收订单信息json（transactionId、currencyType、currencyAmount、payjumpurl），
     * 请求支付地址并根据最终跳转结果调起微信或支付宝
     */
    @JavascriptInterface
    public void setOrder(String json) {
        Logger.d(TAG, "JS call setOrder："+json);
        try {
            // All four keys are required. A missing or mistyped key throws JSONException into the
            // catch below, which shows the incomplete-info toast.
            JSONObject order=new JSONObject(json);

            final String orderId=order.getString("transactionId");
            final String currencyType=order.getString("currencyType");
            final double currencyAmount=order.getDouble("currencyAmount");
            final String payUrl=order.getString("payjumpurl");
            Logger.d(TAG, "支付URL：\n"+payUrl );

            // An empty URL ends the call silently, with no toast.
            if (payUrl.isEmpty())return;//没有支付地址
            //创建Client
            OkHttpClient client=new OkHttpClient().newBuilder().followRedirects(true).followSslRedirects(true).build();
            Request request=new Request.Builder()
                    .url(payUrl)
                    .header("Referer", "https://h5.game.example")//添加referer
                    .method("GET",null)
                    .build();
            // enqueue runs the request off the calling thread, and the callbacks arrive on an
            // OkHttp worker thread. That is why the toasts go through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    //支付业务网址不可达
                    GameActivity.main.runOnUiThread(() -> Toast.makeText(context, "支付请求失败，请稍候再试！", Toast.LENGTH_LONG).show());
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                 String payScheme="";
                 // The whole body is read as a string because the WeChat scheme is extracted from
                 // the page text.
                 String html= response.body().string();
                 String finalUrl=response.request().url().toString();
                 Logger.d("最终URL：",finalUrl);
                 Logger.d("最终body：",html);

                 if (finalUrl.contains("tenpay")){
                     Pattern pattern=Pattern.compile("\"(weixin://.*)\"");
                     Matcher matcher=pattern.matcher(html);
                     if (matcher.find()){
                         payScheme=matcher.group(1);
                     }
                 }
                else if(finalUrl.contains("alipay")){
                    //支付宝的scheme在最终地址的scheme参数中
                    payScheme=response.request().url().queryParameter("scheme");
                }else{
                     //其它网址不处理
                     return;
                 }

                 // A null or empty scheme, meaning no regex match or no parameter, ends the call
                 // without feedback.
                 if (payScheme != null && !payScheme.isEmpty()){
                     Logger.d("支付scheme",payScheme);
                     try{
                         Intent pay=new Intent();
                         pay.setAction(Intent.ACTION_VIEW);
                         pay.setData( Uri.parse(payScheme));
                         context.startActivity(pay);
                     } catch (ActivityNotFoundException e) {
                         Logger.d("异常信息","找不到可用的支付应用");
                         GameActivity.main.runOnUiThread(() -> Toast.makeText(context, "找不到可用的支付应用程序！", Toast.LENGTH_LONG).show());
                     }
                 }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.d(TAG, "解析订单信息失败！原始信息：\n"+json);
            Toast.makeText(context, "支付信息不完整！", Toast.LENGTH_LONG).show();
        }
    }

    /*
     * 接收用户支付上报
     */
    @JavascriptInterface
    public void userPay(String json) {
        Logger.d(TAG, "JS call userPay");
        Logger.d(TAG, "原始信息：\n"+json);
        try {
            JSONObject order = new JSONObject(json);
            String orderId = order.getString("transactionId");
            String paymentType = order.getString("paymentType");
            String currencyType = order.getString("currencyType");
            float amount = (float) order.getDouble("currencyAmount");
            // The amount becomes an int. For example, 0.5 gives 1, 1.005 gives 1 because 0.005 is
            // not above 0.01, 6.8 gives 6, and 30.0 gives 30.
            int currencyAmount;
            //金额不超过1元时按1元上报，否则取整数部分
            if (amount - 1.0 > 0.01) {
                currencyAmount = (int) amount;
            } else {
                currencyAmount = 1;
            }

            if (GameConfig.Channel.equals("toutiao")) {
              //头条上报内购信息
               Logger.d(TAG, "头条上报金额：" + currencyAmount);
               AndroidUtil.report("pay", currencyAmount, orderId);
               // The purchase event gets the rounded amount plus the payment type and currency
               // from the page, with a count of 1 and success set to true.
               RangersAppLog.onEventPurchase(null, null, null, 1, paymentType, currencyType, true, currencyAmount);
            }
            else if (GameConfig.Channel.equals("gdt")) {
                //智能回传金额数-广点通
                JSONObject jsonObject=new JSONObject();
                // value is the rounded amount times 100; for example, 6 becomes 600.
                jsonObject.put("value",currencyAmount*100);
                GDTAction.logAction("PURCHASE", jsonObject);
            }
            else if (GameConfig.Channel.equals("uc")) {
                //uc上报支付
                GismSDK.onEvent(GismEventBuilder.onPayEvent().
                        isPaySuccess(true).
                        payAmount(currencyAmount).
                        build());
            }

        } catch (JSONException e) {
            // Malformed or incomplete JSON is only logged; no channel receives a report.
            e.printStackTrace();
            Logger.d(TAG, "解析支付信息失败！原始信息：\n"+json);
        }
    }

    /*
     * 自定义事件
     */
    @JavascriptInterface
    public void customEvent(String eventName) {
        // The method only logs; eventName is not used.
        Logger.d(TAG, "JS call customEvent");
    }

    /*
     * 保存首页的URL，由网页方调用
     */
    @JavascriptInterface
    public void SetURL(String url) {
        WebUtil.SetURL(url);
    }

    /*
     * 清空缓存
     */
    @JavascriptInterface
    public void CleanCache() {
        WebUtil.CleanCache();
    }

    /*
     * 截取网页画面并保存到相册
     */
    @JavascriptInterface
    public boolean captureScreen() {
        Logger.d(TAG, "captureScreen");
        // The drawing cache is enabled and built before it is read. If getDrawingCache still
        // returns null, the method returns false.
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache(true);
        Bitmap cache = webView.getDrawingCache();
        Bitmap bm = cache == null ? null : Bitmap.createBitmap(cache);
        if (bm == null) {
            return false;
        }
        try {
            Date now = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String ext = ".jpg";
            // The file goes in the external storage root, named appName + "账号_" + a 14-digit
            // yyyyMMddHHmmss time + ".jpg". Two captures in the same second share a name, and the
            // later one overwrites the earlier.
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + GameApplication.appName + "账号_" + formatter.format(now) + ext;
            Logger.d(TAG, "截图文件名：" + path);

            File file = new File(path);
            try (FileOutputStream os = new FileOutputStream(file)) {
                // JPEG quality is 90. try-with-resources closes the stream even if compress
                // throws.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
                os.flush();
            }

            Toast.makeText(context, "游戏账号已生成截图，请在相册中查看！", Toast.LENGTH_LONG).show();
            // The media-scanner broadcast is sent after the stream closes, so the new file appears
            // in the gallery.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            return true;
        } catch (Exception e) {
            // Any I/O or permission failure returns false without a toast.
            Logger.d(TAG, "截图错误：" + e.getMessage());
        }
        return false;
    }

    /*
     * 获取权限
     */
    @JavascriptInterface
    public void getPermission() {
        GameActivity.main.getPermission();
    }

    /*
     * 保存cookie数据
     */
    @JavascriptInterface
    public boolean saveCookieData(String cookieValue, String key) {
        Log.e(TAG, "SaveCookieData token");
        // Mind the argument order: the page passes (value, key), but PlatformUtil takes (key,
        // value).
        return PlatformUtil.SaveCookieData(key, cookieValue);
    }

    /*
     * 获取cookie数据
     */
    @JavascriptInterface
    public String getCookieData(String cookie) {
        Log.e(TAG, "getCookieData token");
        return PlatformUtil.GetCookieData(cookie, "");
    }

    /*
     * 关闭app
     */
    @JavascriptInterface
    public void closeApp() {
        Log.e(TAG, "closeApp");
        // This finishes the main activity, the same GameActivity.main used by the other calls.
        GameActivity.main.finish();
    }


}
