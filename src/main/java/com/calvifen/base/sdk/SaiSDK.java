/*
 * Wraps the one-key phone-number login client. init registers the app credentials and a result
 * notifier, then builds and installs the login dialog theme and the auth activity callback. init
 * must run before openGetPermissionWin, because that method reads the theme object that init
 * creates. preGetPermission and openGetPermissionWin send action requests. MyNotifier routes each
 * result it receives either to a Handler given as the request extra or to the EventBus when no
 * extra is set.
 */
package com.calvifen.base.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameConfig;
import com.calvifen.base.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.base.OxLoginThemeConfig;
import org.ox.base.OxNotifier;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;
import org.ox.face.OxClientEntry;

public class SaiSDK {

    /** handler message 标记, 配合异步接口使用 */
    public static final int OX_ACTION_MSG_TAG = 33;

    /**
     * Created by init and shared by dialogStyleConfig and openGetPermissionWin; it stays null
     * until init runs.
     */
    private static OxLoginThemeConfig mLoginThemeConfig;
    public static String token = "";

    public static boolean isInit;
    public static boolean isPre;

    public static boolean initOK;

    public static OxRequestResult initData;
    public static SaiAuthActivityDelegate authDelegate;

    /**
     * Returns the status code of OxClientEntry.init unchanged. extra is stored on the request so
     * that MyNotifier can deliver the init result to it, so it must be a Handler or null, since
     * MyNotifier casts it.
     */
    public static int init(Context context, Object extra) throws JSONException {
        OxClientEntry.setDebugMode(true);//true=更多的打印
        OxClientEntry.setDefaultTimeout(4000);
        //请求参数, 要和平台配置保持一致.
        JSONObject p = new JSONObject();
        // The credentials travel as a JSON string in the request's string data, not as separate
        // fields.
        p.put("app_id", GameConfig.OneKeyAppId);
        p.put("app_secret", GameConfig.OneKeySecret);
        OxRequestParam params = new OxRequestParam();
        params.setActionType("init_sdk");
        params.setStrData(p.toString());
        //设置返回对象extra，用来发送消息
        params.setExtra(extra);

        int ret = OxClientEntry.init(context, params, new MyNotifier());           //初始化sdk

        // The theme is built after the client is initialized and is installed with
        // setLoginThemeConfig; later changes take effect by installing it again, as
        // openGetPermissionWin does.
        mLoginThemeConfig = new OxLoginThemeConfig();
        dialogStyleConfig();
        // Runs after dialogStyleConfig, which also sets this background to a drawable, so the
        // color resource is the last value passed.
        mLoginThemeConfig.setDialogWindowBgResId(R.color.white);  //设置授权登入窗口的背景
        OxClientEntry.setLoginThemeConfig(mLoginThemeConfig);
        // The delegate is built from GameActivity.main, so that activity must already exist when
        // init is called.
        authDelegate = new SaiAuthActivityDelegate(GameActivity.main);
        OxClientEntry.setAuthLoginActivityCallback(authDelegate);

        return ret;
    }


    //预请求调用，只执行一次
    public static void preGetPermission(){
        if(isPre){
            return;
        }
        // The flag is set before the request goes out, so later calls do not retry even if this
        // pre-login request fails.
        isPre = true;

        final OxRequestParam params = new OxRequestParam();
        params.setActionType("pre_login");     //请求获取 授权页面 的 预请求调用
        OxClientEntry.requestAction(params);
    }

    //请求一键登录凭证, 失败时通知游戏
    public static void openGetPermissionWin(boolean checked){
        OxRequestParam params = new OxRequestParam();
        params.setActionType("get_onekey_login_token");//请求获取 登入 凭證
        // A return code of 0 means the request was accepted; any other code makes the game receive
        // sendOneKey(null) below as its failure signal.
        int requestActionCode = OxClientEntry.requestAction(params);

        // The checkbox state is written to the shared theme after the token request is issued, and
        // the theme is installed again so the client sees the change.
        mLoginThemeConfig.setPrivacyState(checked); //复选框是否选中
        OxClientEntry.setLoginThemeConfig(mLoginThemeConfig);


        if (requestActionCode == 0) {
            Log.d("--------","SAI open success");

        } else {
            Log.d("--------","request action code:" + requestActionCode);
            try {
                GameActivity.main.sendOneKey(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //设置 登入窗口的样式
    private static void dialogStyleConfig() {
        //设置授权登入窗口样式
        mLoginThemeConfig.setAuthWindowModel(OxLoginThemeConfig.WINDOW_MODEL_DIALOG);
        //设置登入窗口的布局
        mLoginThemeConfig.setLoginDialogLayoutResId(R.layout.umcsdk_login_auth_dialog);
        //设置返回按钮图片
        mLoginThemeConfig.setNavReturnImgResId(R.drawable.cancel);
        //设置LOGO尺寸
        mLoginThemeConfig.setLogoFrames(dip2px(GameActivity.main,50), dip2px(GameActivity.main,50));
        //设置logo隐藏
        mLoginThemeConfig.setLogoHidden(true);

        //设置本机（手机号码）颜色（字体颜色）
        mLoginThemeConfig.setNumberColor(Color.BLACK);
        //设置本机（手机号码）尺寸（字体尺寸）
        mLoginThemeConfig.setNumberSize(20);

        //设置品牌口号颜色
        mLoginThemeConfig.setSloganTextColor(Color.GRAY);
        //设置品牌口号尺寸
        mLoginThemeConfig.setSloganTextSize(11);

        //设置登录按钮文字
        mLoginThemeConfig.setLoginBtnText("本机号码一键登录");
        //设置登录按钮文字颜色
        mLoginThemeConfig.setLoginBtnTextColor(Color.WHITE);
        //设置登录按钮文字尺寸
        mLoginThemeConfig.setLoginBtnTextSize(15);
        //设置登录按钮背景图片
        mLoginThemeConfig.setLoginBtnBackgroundResId(R.drawable.umcsdk_login_btn_bg);

        //设置隐私条款名称和链接
        OxLoginThemeConfig.Clause c1 = new OxLoginThemeConfig.Clause("用户协议", GameConfig.OneKeySide1);
        OxLoginThemeConfig.Clause c2 = new OxLoginThemeConfig.Clause("隐私政策", GameConfig.OneKeySide2);
        //登录即表明同意%s和%s以及? 格式话赋值
        mLoginThemeConfig.setClauseTextFormat("登录即表明同意%s和%s<br>以及?", c1, c2);
        //设置协议文字颜色和条款颜色
        mLoginThemeConfig.setClauseColor(0xffa3a4a9,0xff2459eb);
        //默认为false, 复选框默认是未选择
        mLoginThemeConfig.setPrivacyState(false);
        //设置文字的尺寸
        mLoginThemeConfig.setPrivacyTextSize(10);
        //设置隐私协议复选框样式
        mLoginThemeConfig.setCheckBoxButtonResId(R.drawable.check_box_button1);
        //设置授权登入窗口的背景样式
        mLoginThemeConfig.setDialogWindowBgResId(R.drawable.umcsdk_shap_layout_bg);

        //协议页面返回按钮靠左
        mLoginThemeConfig.setClausePageBackImgAlignParentLeft(true);
        //设置协议页面的返回按钮图片
        mLoginThemeConfig.setClausePageBackImgResId(R.drawable.back);
        //设置协议页面的导航栏背景颜色
        mLoginThemeConfig.setClausePageNavColor(0xff2459eb);
        //设置协议页面的导航栏文字颜色
        mLoginThemeConfig.setClausePageNavTextColor(Color.WHITE);
        //设置协议页面的返回按钮尺寸
        mLoginThemeConfig.setClausePageBackImgParams(70, 70);

    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * results to the nearest pixel. 50 dp at density 2.0 gives 100.5, stored as 100; at 1.5 it
     * gives 75.5, stored as 75. If reading the density throws, for example with a null context,
     * the dp value is returned truncated, as if the density were 1.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int)dpValue;
        }
        return (int)(dpValue * scale + 0.5F);
    }

    /**
     * Forwards each action result exactly once. With no extra on the request it goes through the
     * EventBus. Otherwise it goes to the Handler stored as the extra, as a message whose what is
     * OX_ACTION_MSG_TAG and whose obj is the result.
     */
    private static class MyNotifier implements OxNotifier {

        @Override
        public void onActionResult(OxRequestResult result) {
            Log.e("onActionResult", result.getStrData());

            try {
                if (result.getParam().getExtra() == null) EventBus.getDefault().post(result); // 带 Handler 的结果只经 Handler 送达一次
                if (result.getParam().getExtra() != null) {
                    // A non-Handler extra fails this cast; the exception is caught below, and the
                    // result is dropped after its stack trace is printed.
                    Handler mHandler = (Handler) result.getParam().getExtra();

                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = SaiSDK.OX_ACTION_MSG_TAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
