/*
 * Tells the user the network is down. With no activity it shows a toast through the application;
 * otherwise it shows a dialog whose second button opens the device's network settings.
 */
package com.calvifen.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

public class NetworkUtils {

    public static void OpenSetting(final Application app, Activity act){
        try {
            // A toast needs a looper thread, so it is posted to the application's main looper,
            // which lets this branch run from any thread.
            if (act==null){
                final Handler mHandler;
                mHandler = new Handler(app.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app, "网络尚未连接,请检查网络!",
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            //调用系统设置网络
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle("警告");
            builder.setMessage("网络已断开,是否前往打开网络?");
            // The wait button has no listener, so it only dismisses the dialog.
            builder.setPositiveButton("等待网络", null);
            builder.setNegativeButton("打开网络",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                // API levels above 10 go straight to the Wi-Fi settings page, and
                                // older ones open the general settings page. NEW_TASK is required
                                // because the intent is started from the Application context, not
                                // from an activity.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    app.startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } else {
                                    app.startActivity(new Intent(
                                            Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            }catch (Exception e){
                                Logger.e(e.getMessage());
                                e.printStackTrace();
                            }

                        }
                    });
            builder.show();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }
}
