/*
 * Tracks connectivity changes delivered by broadcast and sorts them into four states. Each
 * broadcast checks the mobile and Wi-Fi connections, updates WebUtil.HasNetwork and the remembered
 * status, and opens the network settings through NetworkUtils when connectivity is newly lost. The
 * shared instance comes from getInstance.
 */
package com.calvifen.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.blankj.utilcode.util.Utils;
import com.calvifen.tools.Logger;
import com.calvifen.tools.NetworkUtils;
import com.calvifen.tools.WebUtil;

public class NetworkStatusReceiver extends BroadcastReceiver {
    //上一次记录的网络状态
    NetWorkStatus status = NetWorkStatus.ALL;
    //单例
    private static NetworkStatusReceiver networkChange;

    /**
     * 获取单例
     */
    public static NetworkStatusReceiver getInstance() {
        // The instance is created lazily on the first call; later calls return the same object.
        if (networkChange == null) {
            networkChange = new NetworkStatusReceiver();
        }
        return networkChange;
    }

    /**
     * 使用枚举类分四种情况
     */
    public enum NetWorkStatus {
        NONE,       //无网络
        WIFI,       //仅可用wifi
        MOBILE,     //仅可以手机
        ALL       //全都可以
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //没有移动网络或wifi模块的设备（如仅wifi的平板）取到的是null
        boolean mobile = mobNetInfo != null && mobNetInfo.isConnected();
        boolean wifi = wifiNetInfo != null && wifiNetInfo.isConnected();

        // The flag is reset to true on every broadcast and cleared only when both links are down.
        WebUtil.HasNetwork=true;
        if (!mobile && !wifi) {//判断网络有没有连接
            NetWorkStatus lastStatus=status; //记录之前的状态
            status = NetWorkStatus.NONE;
            Logger.w("网络不可以用");
            WebUtil.HasNetwork=false;
            // Settings open only on the transition into NONE. A second no-network broadcast while
            // status is still NONE does nothing.
            if(lastStatus!=status){
                NetworkUtils.OpenSetting(Utils.getApp(), GameActivity.main);
            }
        } else if (mobile && wifi) {//两者都是连接的状态
            status = NetWorkStatus.ALL;
        } else if (mobile) {//判断仅移动网络可用
            status = NetWorkStatus.MOBILE;
            Logger.w("仅移动网络可用");
        } else if (wifi) {//判断网络wifi可用
            status = NetWorkStatus.WIFI;
            Logger.w("Wifi网络可用");
        }
    }
    @Override
    public IBinder peekService(Context myContext, Intent service) {
        // This only delegates to the base class.
        return super.peekService(myContext, service);
    }
}
