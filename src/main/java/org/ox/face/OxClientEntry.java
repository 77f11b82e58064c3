package org.ox.face;

import android.content.Context;

import org.json.JSONObject;
import org.ox.base.OxAuthLoginActivityCallbacks;
import org.ox.base.OxLoginThemeConfig;
import org.ox.base.OxNotifier;
import org.ox.base.OxRequestParam;
import org.ox.sdk.OxSdk;
import org.ox.auth.login.LoginManager;

/**
 * SDK最外层入口类
 */
public final class OxClientEntry {
	//版本号
	public static final String SDK_VERSION = "2.3.5";
	
	/**
	 * 此类不提供构造方法
	 */
	private OxClientEntry(){
	}
	
	/**
	 * Overview : 调试模式开关。
	 * 
	 * @param isDebug : 设置为true时打开调试模式
	 */
	public static void setDebugMode(boolean isDebug){
		// The debug flag and timeout are set on the object returned by OxSdk.getInstance(), not
		// passed per call.
		OxSdk.getInstance().setDebug(isDebug);
	}
	
	/**
	 * Overview : 设置请求接口默认超时时间。
	 * 
	 * @param milliSec : 超时时间
	 */
	public static void setDefaultTimeout(int milliSec){
		OxSdk.getInstance().setTimeout(milliSec);
	}
	
	/**
	 * Overview : SDK初始化接口。
	 * 
	 * @param context : Context対象
	 * @param initParam : 初始化参数
	 * @param callback : 回调接口
	 * @return 初始化结果
	 */
	public static int init(Context context, OxRequestParam initParam, OxNotifier callback){
		// The int result comes straight from OxSdk.init, so its meaning is defined there;
		// getSdkInitState reads the state afterwards.
		return OxSdk.getInstance().init(context, initParam, callback);
	}
	
	/**
	 * Overview : 调用SDK请求接口。
	 * 
	 * @param param : 请求参数
	 * @return 请求结果
	 */
	public static int requestAction(OxRequestParam param){
		return OxSdk.getInstance().sendRequest(param);
	}
	
	/**
	 * Overview : 设置登录主题样式配置类。
	 * 
	 * @param config : 主题样式配置类。
	 */
	public static void setLoginThemeConfig(OxLoginThemeConfig config){
		LoginManager.getInstance().setThemeConfig(config);
	}
	
	/**
	 * Overview : 获取登录主题样式配置类。
	 * 
	 * @return 登录主题样式配置类
	 */
	public static OxLoginThemeConfig getLoginThemeConfig(){
		return LoginManager.getInstance().getThemeConfig();
	}
	
	/**
	 * Overview : 设置SDK登录界面的回调接口。
	 * 
	 * @param callback : 登录界面回调接口
	 */
	public static void setAuthLoginActivityCallback(OxAuthLoginActivityCallbacks callback){
		LoginManager.getInstance().setLoginCallbacks(callback);
	}
	
	/**
	 * Overview : 关闭SDK登录界面。
	 */
	public static void finishAuthActivity(){
		// Closing the login screen is done by releasing LoginManager, so this is the counterpart
		// of the LoginManager settings above.
		LoginManager.getInstance().release();
	}
	
	/**
	 * Overview : 设置CheckBox默认勾选状态。
	 * 
	 * @param enable : 是否勾选
	 */
	public static void setCheckBoxStatus(boolean enable){
		// The checkbox set here is LoginManager's privacy-checked flag.
		LoginManager.getInstance().setPrivacyChecked(enable);
	}
	
	/**
	 * Overview : 获取设备所处的网络类型
	 * 
	 * @return 网络类型
	 */
	public static String getNetworkType(){
		return OxSdk.getInstance().getNetworkType();
	}
	

	/**
	 * Overview : 获取SDK初始化状态
	 * 
	 * @return 初始化状态
	 */
	public static int getSdkInitState(){
		return OxSdk.getInstance().getInitState();
	}
	
	/**
	 * Overview : 获取本机环境信息。
	 * 
	 * @return 本机环境信息的Json对象。
	 */
	public static JSONObject getLocalDevEnv(){
		return OxSdk.getInstance().getDeviceInfo();
	}
	
	/**
	 * Overview : 释放资源。
	 */
	public static void deinit(){
		// Only OxSdk is released here; LoginManager is released separately through
		// finishAuthActivity.
		OxSdk.getInstance().release();
	}
}
