/*
 * Hosts the game page in a full-screen X5 WebView behind a splash image and passes native SDK
 * results into the page's JavaScript. onCreate sets the window flags, registers with WeChat,
 * starts the one-key login SDK with its message handler and the OAID helper, then loads
 * GameConfig.URL once. One-key login results arrive either through MyActionHandler or as EventBus
 * events on the main thread, and both paths end in performOxResultEvent, which answers the page
 * through sendOneKey. Permission and WeChat outcomes also go back to the page as javascript: URLs.
 * The static main field is how the static handler reaches the activity, so it must be set before
 * any SDK message arrives.
 */
package com.calvifen.base;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bytedance.applog.AppLog;
import com.elsavia.sdk.GismSDK;
import com.calvifen.base.sdk.OxSdkCode;
import com.calvifen.base.sdk.RangersAppLog;
import com.calvifen.base.sdk.SaiSDK;
import com.calvifen.tools.NotchUtil;
import com.calvifen.tools.PlatformUtil;
import com.calvifen.tools.WebUtil;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.base.OxRequestResult;
import org.ox.face.OxClientEntry;

public class GameActivity extends AppCompatActivity implements IIdentifierListener {

    private static final String TAG = "GameActivity";
    /**
     * Set in onCreate to the newest instance; MyActionHandler reaches the activity only through
     * this field, so it is null until the first onCreate.
     */
    public static GameActivity main;
    public ImageView mSplashImageView;
    public GameWebView mGameWebView;
    /**
     * Creation time in milliseconds, taken at the very start of onCreate; removeSplash measures
     * how long the splash has been visible against it.
     */
    public long mStartTime = 0L;
    private WebViewClient webViewClient  = new GameWebViewClient(this);
    private WebChromeClient webChromeClient = new GameWebChromeClient(this);
    /**
     * removeSplash waits out whatever is left of this. For example, a call 500 ms after start
     * hides the image 1500 ms later.
     */
    public int mMinSplashMillis = 2000;//最少显示splash 2000毫秒
    /**
     * Set once removeSplash has hidden the splash or scheduled its hiding, so later calls do not
     * post a second hide.
     */
    public boolean splashPrepareRemove = false;
    /**
     * Guards loadUrl so that the game page is loaded and the clients are attached only on the
     * first call.
     */
    public boolean loadUrlFlag = false;
    public boolean toutiaoInit = false;
    /**
     * OAID stored by OnSupport; it stays at its initial value until that callback gets a non-null
     * supplier.
     */
    public static String oaid="";
    public GameActivity() {

    }

    /**
     * 使能否返回键双击退出
     */
    private static volatile boolean mBackKeyPressed = false;

    // app_id替换为你的应用从官方网站申请到的合法appId
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // IWXAPI 是第三方app和微信通信的openapi接口
    public IWXAPI api;
    /** 微信登录回调的code授权码 */
    public String code;
    /** 微信授权请求的req */
    public SendAuth.Req req;
    /** 微信启动广播的接收器，onDestroy 时注销 */
    private BroadcastReceiver wxRefreshReceiver;

    /**
     * Creates api and registers APP_ID once now, then again on every broadcast that matches the
     * refresh filter below.
     */
    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);

        // 将应用的appId注册到微信
        api.registerApp(APP_ID);

        //建议动态监听微信启动广播进行注册到微信
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                api.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before the SDK setup below so that performOxResultEvent can receive events
        // posted during it; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Taken before super.onCreate so the splash minimum counts from the earliest point of
        // creation.
        mStartTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Published before initActiveEvent so the static handler can reach this instance once
        // SaiSDK starts sending messages.
        main = this;

        WebUtil.Init(this);
        PlatformUtil.Init(this);

        Log.d(TAG, "this.fullScreen");
        // Runs before setContentView. It only changes the window on API 28 and later with tall
        // screens; see fullScreen.
        fullScreen();

        regToWx();

        // Creates the handler and starts the one-key login SDK; a JSONException is only printed
        // and startup continues.
        try {
            initActiveEvent();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Window window = getWindow();
        // requestWindowFeature has to come before setContentView, which is why these window
        // settings precede the layout. With SYSTEM_UI_FLAG_IMMERSIVE, a swipe from the edge brings
        // the hidden navigation bar back.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the game page.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置LayoutParams(LayoutParams extends ViewGroup.LayoutParams)的flag
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // 最后把LayoutParams设置给window
        window.setAttributes(lp);

        setContentView(R.layout.funjob_activity_main);

        mSplashImageView = findViewById(R.id.imageView);

        mGameWebView = findViewById(R.id.mainX5WebView);

        //OAid获取
        MdidSdkHelper.InitSdk(getApplicationContext(), true, this);

        // In debuggable builds, a toast shows which core is in use: a non-null X5 extension is
        // reported as the X5 core, otherwise as the system core.
        if (GameApplication.isInDebug) {
            if (mGameWebView.getX5WebViewExtension() != null) {
                Toast.makeText(this, "使用X5内核", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "使用系统内核", Toast.LENGTH_SHORT).show();
            }
        }

        // Called last, after mGameWebView is bound, because loadUrl uses it.
        loadUrl();
    }

    /**
     * getPermission checks these in order; only entries that are not granted and have no rationale
     * pending are requested.
     */
    String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,//地理定位
            Manifest.permission.ACCESS_COARSE_LOCATION,//模糊定位
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//储存
            Manifest.permission.READ_EXTERNAL_STORAGE//储存
    };
    /**
     * Collects the permissions that getPermission passes to requestPermissions.
     */
    List<String> unauthorizedPermissions = new ArrayList<>();
    /**
     * onRequestPermissionsResult matches this code to recognise the answer to this request.
     */
    private final int permissionRequestCode = 100;

    /**
     * 获取权限
     */
    public void getPermission() {
        // Any exception during the check falls back to requesting the whole permissions array.
        try {
            for (int i = 0; i < permissions.length; i++) {
                // A permission is queued only when it is not granted and the system offers no
                // rationale for it, which is the case before the first request or after a
                // permanent denial.
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        unauthorizedPermissions.add(permissions[i]);//添加还未授予的权限
                        Log.d(TAG, "添加申请权限" + permissions[i]);
                    }
                }
            }
            //申请权限
            if (unauthorizedPermissions.size() < 1) {
                // With nothing to ask for, the page is told at once; otherwise the notice waits
                // for onRequestPermissionsResult.
                Log.d(TAG, "权限全部有了！" + unauthorizedPermissions.size());
                Log.d(TAG, "加载游戏地址1");
                sendOverPermission();
            } else {
                //有权限没有通过，需要申请
                String[] str = unauthorizedPermissions.toArray(new String[unauthorizedPermissions.size()]);
                Log.d(TAG, "开始授权！" + str.toString());
                ActivityCompat.requestPermissions(this, str, permissionRequestCode);
            }
        } catch (Exception e) {
            //校验出现异常 直接申请权限!
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    /**
     * 通知网页端  权限结束
     */
    private void sendOverPermission() {
        // Calls the page's global getPermissionCallback() through a javascript: URL. It carries no
        // result, only the news that the permission step has ended.
        mGameWebView.loadUrl("javascript:getPermissionCallback()");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "申请权限的回调结果：" + requestCode);
        // The page is notified for this request code whatever grantResults holds; denied
        // permissions are not passed on.
        if (requestCode == permissionRequestCode) {
            Log.d(TAG, "加载游戏地址");
            sendOverPermission();
        }
    }

    /**
     * The channel hook (RangersAppLog for toutiao, the GismSDK launch for uc) runs on every call,
     * while the page load below happens only once because of loadUrlFlag.
     */
    public void loadUrl(){
        if (GameConfig.Channel.equals("toutiao")) {
            RangersAppLog.init(this.getApplicationContext());
        }else if(GameConfig.Channel.equals("uc")){
            GismSDK.onLaunchApp();
        }
        if(loadUrlFlag){
            return;
        }

        loadUrlFlag = true;
        mGameWebView.loadUrl(GameConfig.URL);
        // The view and chrome clients are attached after the load is issued; both were created as
        // fields along with this activity.
        mGameWebView.setWebViewClient(webViewClient);
        mGameWebView.setWebChromeClient(webChromeClient);
    }

    public void sendCode() {
        // A null code calls wechatCallback with no argument; otherwise the code is placed between
        // single quotes in the script.
        if(code == null){
            mGameWebView.loadUrl("javascript:mainMod.wechatCallback()");
        }else{
            mGameWebView.loadUrl("javascript:mainMod.wechatCallback('" + code + "')");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwards the lifecycle to the WebView, then to the channel's analytics: gdt logs
        // START_APP on every resume, and toutiao resumes its AppLog session.
        if(mGameWebView != null){
            mGameWebView.onResume();
        }

        if (GameConfig.Channel.equals("gdt")) {
            GDTAction.logAction("START_APP");
        }else if(GameConfig.Channel.equals("toutiao")){
            AppLog.onResume(this);
        }

        if(this.req != null){
            SendAuth.Req resp = this.req;
            String json = resp.extData;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the EventBus registration and the regToWx receiver from onCreate. Cookies are
        // flushed before the WebView is destroyed so they persist.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(wxRefreshReceiver);
        Log.d(TAG, "onDestroy()。");
        CookieManager.getInstance().flush();
        if(mGameWebView != null){
            mGameWebView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()。");
        // Cookies are flushed on every pause, so a session survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush();
        if(mGameWebView != null){
            mGameWebView.onPause();
        }
        // Pairs with AppLog.onResume in onResume for the toutiao channel.
        if(GameConfig.Channel.equals("toutiao")){
            AppLog.onPause(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press, the method shows a hint, sets the flag and lets a one-shot
        // Timer clear it after 1000 ms; returning false means the press does not exit. A second
        // back press within that second, or any other key, goes to super.onKeyDown, the normal
        // handling.
        if (!mBackKeyPressed && keyCode == KeyEvent.KEYCODE_BACK) {//监听返回键
            Toast.makeText(getApplicationContext(), "再按一次退出游戏", Toast.LENGTH_SHORT).show();
            mBackKeyPressed = true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                    timer.cancel();//结束计时线程
                }
            }, 1000);
            return false;
        } else {//退出
            // The uc exit report is sent only for the back press that leads to exit.
            if(keyCode == KeyEvent.KEYCODE_BACK && GameConfig.Channel.equals("uc")){//其它按键不是退出
                GismSDK.onExitApp();
            }
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * 隐藏底部导航
     * @param ctx Activity GameActivity extend Activity
     */
    public static void hideNavKey(Context ctx) {
        // Between API 11 and 19, both exclusive, only the navigation bar is hidden. From API 19
        // on, IMMERSIVE_STICKY is added, so a swipe shows the bar only briefly. API 11 and below
        // is left unchanged. ctx must be an Activity because of the cast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = ((Activity) ctx).getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = ((Activity) ctx).getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    void removeSplash() {
        // Acts once; the flag and the GONE check stop repeated hides. If fewer than
        // mMinSplashMillis have passed, hiding is posted for the remainder (a delta of 800 gives a
        // 1200 ms delay); otherwise the image is hidden at once.
        if(!splashPrepareRemove && mSplashImageView.getVisibility()!= View.GONE){
            long delta = System.currentTimeMillis() - mStartTime;
            if (delta < mMinSplashMillis) {
                splashPrepareRemove = true;
                Log.d(TAG, "SplashImage延迟关闭");
                // new Handler() binds to the calling thread's looper, so removeSplash must be
                // called on a thread that has one, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mSplashImageView.setVisibility(View.GONE);
                    }
                }, mMinSplashMillis - delta);
            } else {
                splashPrepareRemove = true;
                mSplashImageView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 全屏显示
     */
    private void fullScreen() {
        // Cutout handling needs API 28 (P); earlier versions return without change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            return;
        }

        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int x = metrics.widthPixels;
        int y = metrics.heightPixels;
        // Height divided by width. For example, 2340/1080 ≈ 2.17 continues, while 1920/1080 ≈ 1.78
        // returns, so only screens at least 1.9 times taller than wide get the edge-to-edge
        // layout.
        float mul = (float) y/x;
        Log.e("=====================","手机分辨率比例:"+mul);
        //这里将特殊分辨率设备排除
        if(mul<1.9){
            return;
        }

        //判断是否刘海屏

        if(!NotchUtil.hasNotchScreen(GameActivity.this)){
            Log.e("=====================","不是刘海屏");
        }else{
            Log.e("=====================","是刘海屏");
        }

        // The notch check above only logs; the flags below apply to every screen that reached this
        // point.
        Window window=getWindow();
        View decorView = window.getDecorView();
        int flag= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flag);
        //刘海屏全屏显示FLAG
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets the content extend into the cutout area along the short edges of the
        // screen.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // A null supplier leaves oaid unchanged; isSupport is not consulted.
        if (idSupplier == null) {
            return;
        }
        oaid = idSupplier.getOAID();
        Log.d("idSupplier.getOAID()", oaid);
    }

    /**
     * Static, so it keeps no reference to an activity; it dispatches to whichever instance main
     * holds.
     */
    private static class MyActionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only SaiSDK.OX_ACTION_MSG_TAG is handled, with obj cast to OxRequestResult. A null
            // result is dropped, and a JSONException from parsing is only printed.
            Object object = msg.obj;

            switch (msg.what) {
                // 一键登录SDK的结果消息
                case SaiSDK.OX_ACTION_MSG_TAG: {
                    OxRequestResult requestResult = (OxRequestResult) object;
                    if (requestResult != null) {
                        try {
                            main.performOxResultEvent(requestResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Also an EventBus subscriber delivered on the main thread. strData must be a JSON object with
     * a code field, or JSONException reaches the caller. "00000" means success for each action
     * type, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void performOxResultEvent(OxRequestResult event) throws JSONException {

        String type = event.getActionType();
        String result = event.getStrData();

        JSONObject jsonResult = new JSONObject(result);
        String code = jsonResult.getString("code");

        switch (type) {
            case "init_sdk": {
                // A successful init marks SaiSDK as ready and moves on to SaiSDK.preGetPermission.
                // Failures go to AndroidUtil.reportError with the message that OxSdkCode maps from
                // the code.
                if (code.equals("00000")) {

                    SaiSDK.initOK = true;
                    SaiSDK.preGetPermission();
                } else {
                    AndroidUtil.reportError("一键登录初始化失败 " + OxSdkCode.msgByCode(code, ("失败：" + code)));
                }
                break;
            }
            case "pre_login": {

                if (code.equals("00000")) {
                    Log.e("=====================","预取号成功");

                } else {
                    AndroidUtil.reportError("一键登录预取号失败 " + OxSdkCode.msgByCode(code, ("失败：" + code)));
                    Log.e("=====================",OxSdkCode.msgByCode(code, ("失败：" + code)));
                }
                break;
            }
            case "get_onekey_login_token": {
                // The SDK's auth screen is closed first, whatever the outcome.
                OxClientEntry.finishAuthActivity();
                if (code.equals("00000")) {
                    // A successful code without an access_token field throws JSONException here.
                    // An empty token is treated like a failure code and reaches the page as type
                    // 2.
                    SaiSDK.token = jsonResult.getString("access_token");
                    if(!TextUtils.isEmpty(SaiSDK.token)){
                        sendOneKey(SaiSDK.token);
                    }else{
                        sendOneKey(null);
                        Log.e("=====================","一键登录token获取失败");
                    }
                } else {
                    sendOneKey(null);
                    Log.e("=====================","一键登录token获取错误");
                    AndroidUtil.reportError("一键登录失败 " + OxSdkCode.msgByCode(code, ("失败：" + code)));
                }
                break;
            }
        }
    }

    /**
     * Created in initActiveEvent during onCreate, so it is bound to the main looper.
     */
    public MyActionHandler myActionHandler;
    private void initActiveEvent() throws JSONException {

        Log.e("MainTableActivity", "initActiveEvent...");

        myActionHandler = new MyActionHandler();

        // SaiSDK receives this activity and the handler through which its results come back.
        SaiSDK.init(this, myActionHandler);
    }

    public void sendOneKey(String token)throws JSONException{
        // Builds {"type":1,"access_token":...} or {"type":2} and passes it to
        // mobileQuickLoginCallBack as a single-quoted string; the access_token value is read from
        // SaiSDK.token.
        final JSONObject param = new JSONObject();
        if(token != null){
            param.put("type", 1);
            param.put("access_token", SaiSDK.token);
        } else{
            //走游戏登录流程
            param.put("type", 2);
        }
        // Posted to the UI thread because WebView methods must run there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGameWebView.loadUrl("javascript:mobileQuickLoginCallBack('" + param.toString() + "')");
            }
        });
    }
}
