/*
 * Sets up process-wide state before any activity starts: the debug flag, GameConfig read from the
 * bundled funjob.json asset, the app's display name, the channel's analytics SDK, the X5 web core
 * and a connectivity receiver. The config has to load first because Channel decides which SDK is
 * initialised, and GameActivity later reads the same static fields.
 */
package com.calvifen.base;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.elsavia.sdk.GismConfig;
import com.elsavia.sdk.GismSDK;
import com.calvifen.tools.Logger;
import com.qq.gdt.action.GDTAction;
import com.snail.antifake.jni.EmulatorDetectUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏的application 加载配置文件
 */
public class GameApplication extends Application {

    private final static String TAG = "GameApplication";
    public static boolean isInDebug;
    public static String appName;

    public GameApplication(){
    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onCreate() {
        super.onCreate();
        GismSDK.debug();
        // Comes from the manifest's debuggable flag, so it follows the build type; GameActivity
        // reads it to show the core toast, and Logger uses it too.
        isInDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.IsDebug = isInDebug;
        Logger.e(TAG,"onCreate(), isInDebug = " + isInDebug);
        // Must run before Channel is read below, because the GameConfig fields stay null until
        // Init.
        loadUrlFormAssets();

        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),0);
            // labelRes is the string resource id of the application label; if the package lookup
            // fails, only the stack trace is printed and appName stays null.
            int stringId = packageInfo.applicationInfo.labelRes;
            appName = getResources().getString(stringId);
        } catch (PackageManager.NameNotFoundException noe) {
            noe.printStackTrace();
        }

        Logger.e(TAG,"Channel = " + GameConfig.Channel);
        // Nothing is done here for toutiao; its RangersAppLog is started from
        // GameActivity.loadUrl.
        if (GameConfig.Channel.equals("toutiao")) {

        } else if (GameConfig.Channel.equals("gdt")) {
            GDTAction.init(this, GameConfig.GdtSetId, GameConfig.GdtSecret);
        } else if (GameConfig.Channel.equals("uc")) {
            Log.d(TAG, "uc初始化");
            GismSDK.debug();
            GismSDK.init(GismConfig.newBuilder(this)
                    .appID(GameConfig.UcAppId)
                    .appName(GameConfig.UcappName)
                    .appChannel("channel")
                    .build());
        }

        initX5WebViewCore();

        // The shared NetworkStatusReceiver is registered on the application context for
        // connectivity changes.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NetworkStatusReceiver.getInstance(),filter);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void loadUrlFormAssets() {
        // Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. On an
        // I/O or JSON error, the trace is printed and GameConfig is not initialised.
        try {
            InputStream is = getAssets().open("funjob.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            GameConfig.Init(obj);
            Logger.d(TAG,"游戏地址："  + GameConfig.URL);
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 腾讯X5内核初始化
     */
    private void initX5WebViewCore() {
        Logger.d(TAG,"初始化腾讯TBS");

        // x5内核初始化接口
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Logger.d(TAG," onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
                Logger.d(TAG," onCoreInitFinished");
            }
        };
        // initX5Environment loads the core in the background and reports through the callback;
        // preInit runs only when the core is not yet initialised.
        QbSdk.initX5Environment(this.getApplicationContext(), callback);
        if(!QbSdk.isTbsCoreInited()){
            QbSdk.preInit(this.getApplicationContext(),null);
        }

        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Logger.e("TAG", "X5 onDownloadFinish");
            }

            @Override
            public void onInstallFinish(int i) {
                Logger.e("TAG", "X5 onInstallFinish");
            }

            @Override
            public void onDownloadProgress(int i) {

            }
        });

        // On an emulator the system WebView is forced; otherwise the core choice is left to the
        // SDK.
        if(EmulatorDetectUtil.isEmulator(this)) {//检测模拟器
            Logger.e(TAG, "当前使用的是模拟器强制使用系统内核");
            QbSdk.forceSysWebView();
        }else {
            Logger.e(TAG, "当前使用的是安卓手机,自动识别内核");
        }
        closeAndroidPDialog();
    }

    /**
     * 去掉系统弹窗
     */
    private static void closeAndroidPDialog(){
        // Each reflective step has its own try block, so a failure in the first does not skip the
        // second; errors are only logged.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            // Setting mHiddenApiWarningShown to true on the current ActivityThread makes the
            // platform treat its hidden-API warning dialog as already shown.
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }
}
