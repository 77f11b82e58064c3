/*
 * Reads app, device and storage facts and keeps a small string key-value store on disk. Init must
 * be called first, because most methods use the stored activity. The store is loaded lazily: the
 * first SaveCookieData or GetCookieData call runs InitSavePath, which picks the save folder with
 * the newest timestamp file and loads its JSON into an in-memory map. After that, reads come from
 * the map, and each save writes the whole map and a fresh timestamp to every save folder.
 */
package com.calvifen.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.blankj.utilcode.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

// 平台工具类
public class PlatformUtil {
    static String TAG = "FJWL ERROR";
    static Activity activity;
    static String _appPackageName;
    static String _appName;
    static String _versionName;
    static int _versionCode;

    private static String PLAT_DIR = "funjoy_game";
    private static String COOKIE_TIME_FILE_NAME = "__write";
    private static String COOKIE_FILE_NAME = "__cookie";
    static String _deviceId;

    public static void Init(Activity act) {
        PlatformUtil.activity = act;
    }

    /**
     * Runs on every getter call and reads the package info again. On failure the fields keep
     * whatever earlier calls stored, so a getter can return null or 0.
     */
    private static void InitInfo() {
        try {

            PlatformUtil._appPackageName = PlatformUtil.activity.getPackageName();
            PackageManager pckMan = PlatformUtil.activity.getPackageManager();

            PlatformUtil._versionName = pckMan.getPackageInfo(
                    PlatformUtil._appPackageName, 0).versionName;
            PlatformUtil._versionCode = pckMan.getPackageInfo(
                    PlatformUtil._appPackageName, 0).versionCode;
            PackageInfo info = pckMan.getPackageInfo(
                    PlatformUtil._appPackageName, 0);
            int labelRes = info.applicationInfo.labelRes;
            // The name is looked up by label resource id, so a label given as a literal string has
            // labelRes 0, the lookup throws, and _appName is left unchanged.
            PlatformUtil._appName = PlatformUtil.activity.getResources()
                    .getString(labelRes);

        } catch (Exception e) {
            Log.e(TAG, "PlatformUtil  Init Error" + e.getMessage());
        }
    }

    public static String GetAppName() {
        InitInfo();
        return PlatformUtil._appName;
    }

    public static String GetPackageName() {
        InitInfo();
        return _appPackageName;
    }

    public static String GetAppVersionName() {
        InitInfo();
        return PlatformUtil._versionName;
    }

    public static int GetAppVersionCode() {
        InitInfo();
        return PlatformUtil._versionCode;
    }

    @SuppressLint("MissingPermission")
    public static String GetDeviceId() {
        try {

            TelephonyManager telephonyMgr = (TelephonyManager) PlatformUtil.activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Needs the phone-state permission. If the call throws, the value cached by an earlier
            // successful call is returned, or null if there was none.
            _deviceId = telephonyMgr.getDeviceId();

        } catch (Exception e) {
            Log.e(TAG, "GetDeviceId error:" + e.getMessage());
        }

        return PlatformUtil._deviceId;

    }

    public static String GetMetaData(String name) {
        return GetMetaData(name, null);
    }

    public static String GetMetaData(String name, String defaultValue) {
        String ret = defaultValue;
        try {
            ApplicationInfo ai = PlatformUtil.activity.getPackageManager().getApplicationInfo(
                    PlatformUtil.activity.getPackageName(), PackageManager.GET_META_DATA);
            // Values are converted with toString, so integer or boolean meta-data come back as
            // text. A missing key throws on toString, and the default is returned.
            ret = ai.metaData.get(name).toString();
        } catch (Exception e) {
            Log.e(TAG, "error string:" + e.getMessage());
        }
        return ret;

    }

    public static int GetMetaDataInt(String name) {
        return GetMetaDataInt(name, 0);

    }

    public static int GetMetaDataInt(String name, int defaultValue) {
        int ret = defaultValue;
        try {
            ApplicationInfo ai = PlatformUtil.activity.getPackageManager().getApplicationInfo(
                    PlatformUtil.activity.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0, not defaultValue, when the key is absent or is not an int.
            // defaultValue is used only when an exception is thrown, such as when the app has no
            // meta-data bundle.
            ret = ai.metaData.getInt(name);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }
        return ret;

    }

    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        // Reports storage as present when it is mounted, or when it cannot be removed even if it
        // is not currently mounted.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else if (!Environment.isExternalStorageRemovable()) {
            return true;
        }

        return false;
    }

    public static long readSDCard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            Log.e(TAG, "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize * blockCount / 1024 + "KB");
            Log.e(TAG, "可用的block数目：:" + availCount + ",剩余空间:" + availCount * blockSize / 1024 + "KB");
            // Free bytes are available blocks times block size: 1000 blocks of 4096 bytes give
            // 4096000 bytes, logged as 4000 KB. Storage that is not mounted returns 0.
            return (availCount * blockSize);
        }
        return 0;
    }

    public static boolean isFull() {
        // 1024*1024*1024 is 1 GiB and still fits in an int; storage that is not mounted reads as 0
        // and so counts as full.
        return readSDCard() < (1024 * 1024 * 1024);
    }

    public static void readSystem() {
        // Only logs the size and free space of the system partition; it returns nothing.
        File sdcardDir = Environment.getRootDirectory();                            //得到system目录
        StatFs sf = new StatFs(sdcardDir.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();
        Log.e(TAG, "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:" + blockSize * blockCount / 1024 + "KB");
        Log.e(TAG, "可用的block数目：:" + availCount + ",可用大小:" + availCount * blockSize / 1024 + "KB");

    }

    // 创建文件夹
    private static void CreateDir(String dir) {
        File fdir = new File(dir);
        fdir.mkdirs();
    }

    // ============= 数据存储 =========================

    private static ArrayList<String> _savePath = new ArrayList<String>();
    /**
     * Holds the keys and values loaded from the newest cookie file, updated by SaveCookieData;
     * GetCookieData reads only from here.
     */
    private static HashMap<String, String> _saveData = new HashMap<String, String>();
    /**
     * Set at the end of InitSavePath even when loading failed, so loading is attempted once per
     * process.
     */
    private static boolean _initPath = false;

    /**
     * Returns an empty string on any error, which InitSavePath treats the same as an empty file.
     */
    private static String ReadFile(File file) {

        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    private static void SaveFile(String path, String data) throws Exception {
        File file = new File(path);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data.getBytes("UTF-8"));
            outputStream.flush();
        }
    }

    // 初始化存储文件
    private static void InitSavePath() {

        if (_initPath)
            return;

        String ar = File.separator + PLAT_DIR + File.separator
                + activity.getPackageName() + File.separator + "cookie_data" + File.separator;
        String path = activity.getFilesDir().getAbsolutePath() + ar;

        Logger.e("init save data");
        Logger.e(path);

        if (!FileUtil.IsExistsDir(path)) {
            CreateDir(path);
        }

        // _savePath is private and filled only here, so it holds this one folder, and the search
        // below either picks it or finds no usable timestamp.
        _savePath.add(path);

        // 查看sd卡是否存在
        hasSDCard();


        // 获取最新的存储路径
        Long lastSaveTime = Long.valueOf(-1);
        String lastSavePath = null;

        try {
            for (int i = 0; i < _savePath.size(); i++) {
                path = _savePath.get(i);
                File file = new File(path + PlatformUtil.COOKIE_TIME_FILE_NAME);

                if (file.exists() && file.isFile()) {
                    String data = ReadFile(file);
                    if (StringUtils.isEmpty(data)) {
                        Logger.e(data);
                        continue;
                    }

                    // A timestamp that is not a number throws, which jumps to the catch and leaves
                    // the map empty.
                    Long time = Long.parseLong(data);
                    if (time > lastSaveTime) {
                        lastSavePath = path;
                        lastSaveTime = time;
                    }

                }

            }

            Logger.e(lastSaveTime, lastSavePath);

            // 读取最新的存储数据用于显示使用
            if (lastSavePath != null) {
                Logger.e("read path => " + lastSavePath);
                File file = new File(lastSavePath + PlatformUtil.COOKIE_FILE_NAME);
                if (file.exists() && file.isFile()) {
                    String data = ReadFile(file);
                    if (!StringUtils.isEmpty(data)) {
                        // Every JSON value is read with getString, so the map holds only strings.
                        JSONObject j = new JSONObject(data);
                        Iterator<String> keys = j.keys();
                        String key = null;
                        String val = null;
                        while (keys.hasNext()) {
                            key = keys.next();
                            val = j.getString(key);
                            _saveData.put(key, val);
                        }
                    }
                }

            }


        } catch (Exception ex) {
            Logger.e(ex.getMessage());
        }

        Logger.e("read save data \n" + new JSONObject(_saveData).toString());

        _initPath = true;

    }

    // save cookie data，全部存储路径都写入成功时返回 true
    private static boolean SaveData() {

        // The timestamp is taken once, so every save folder gets the same value.
        boolean saved = true;
        String write = System.currentTimeMillis() + "";
        String data = new JSONObject(_saveData).toString();

        for (int i = 0; i < _savePath.size(); i++) {
            String path = _savePath.get(i);
            try {
                // The data file is written before the timestamp file, so if the data write throws,
                // that folder keeps its old timestamp.
                SaveFile(path + PlatformUtil.COOKIE_FILE_NAME, data);
                SaveFile(path + PlatformUtil.COOKIE_TIME_FILE_NAME, write);
                Logger.e("save suc => " + path + "; datas" + data + "; time "
                        + write);

            } catch (Exception ex) {
                saved = false;
                Logger.e(ex.getMessage());
            }
        }
        return saved;

    }

    // 保存cookie数据到硬盘
    public static boolean SaveCookieData(String key, String value) {

        InitSavePath();

        // The map is updated before writing, so GetCookieData returns the new value even when
        // SaveData reports false.
        _saveData.put(key, value);
        return SaveData();

    }

    // 获取cookie上的缓存数据
    public static String GetCookieData(String key, String defaultValue) {

        InitSavePath();

        if (_saveData.containsKey(key)) {
            return _saveData.get(key);
        }

        return defaultValue;

    }

}
