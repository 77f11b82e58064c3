/*
 * Static helpers for APK assets and the file system. Init must be called first with an activity,
 * because the asset checks, reads and copies use the stored activity or its AssetManager.
 * GetFilePath ties them together: HasFile confirms the asset exists, then copyAssetsToSDData
 * deletes any old copy, creates the parent folders through createDirs and join, and streams the
 * asset to external storage. The delete helpers remove a single file or a whole directory tree.
 */
package com.calvifen.tools;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtil {
    static String TAG = "FJWL ERROR";
    private static Activity activity;
    /**
     * Set by Init. HasFile reads through it, while ReadFile and copyAssetsToSDData call getAssets
     * on the activity again.
     */
    private static AssetManager am; // asset读取功能

    public static void Init(Activity act) {
        FileUtil.activity = act;
        FileUtil.am = FileUtil.activity.getAssets();
    }

    /**
     * Detects an asset by opening and closing it; a missing asset shows up as an IOException and
     * gives false after logging.
     */
    public static boolean HasFile(String path) {
        try {
            InputStream ims = am.open(path);
            ims.close();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "FileUtil not find file path :" + path + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断文件夹是否存在
     */
    public static boolean IsExistsDir(String path) {

        File dir = new File(path);

        return dir.exists() && dir.isDirectory();
    }

    /**
     * 文件夹不存在时创建文件件
     */
    public static boolean CreateDir(String path) {

        File dir = new File(path);

        // Returns true whenever the folder did not exist, even if mkdirs then fails; false means
        // the folder was already there.
        if (!dir.exists()) {
            dir.mkdirs();
            return true;
        }

        return false;

    }

    /**
     * 用分隔符拼接字符串，每一项后都加分隔符
     */
    public static String join(String[] str, String sp) {
        // Each item gets a trailing separator, so {"a","b"} with "/" gives "a/b/"; an empty array
        // gives an empty string.
        String ret = "";
        for (int i = 0; i < str.length; i++) {
            ret += str[i] + sp;
        }

        return ret;
    }

    /**
     * 创建文件的时候，同时创建所需的文件夹
     */
    public static void createDirs(String filePath) {
        // A dot anywhere in the path is taken to mean the last segment is a file name, so that
        // segment is dropped. "/sdcard/cache/x.png" splits into "", "sdcard", "cache" and "x.png",
        // and becomes "/sdcard/cache/". A path with no dot is created as a folder in full.
        if (filePath.indexOf(".") > -1) {
            String[] tmp = filePath.split(File.separator);
            String[] tmp2 = Arrays.copyOfRange(tmp, 0, tmp.length - 1);
            filePath = FileUtil.join(tmp2, File.separator);
        }

        File dir = new File(filePath);

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static String getFileType(String path) {
        // 文件类型
        int i = path.lastIndexOf(".");
        // Returns null when the path has no dot or when its last dot is the first character, as in
        // ".hidden".
        if (i < 1)
            return null;

        // 截取文件类型
        String fileType = path.substring(i);

        // The result keeps its leading dot and loses any query string: "img/a.png?v=2" first gives
        // ".png?v=2", then ".png".
        int n = fileType.indexOf("?");
        if (n > -1) {
            // 对类型再次进行截取
            fileType = fileType.substring(0, n);
        }

        return fileType;

    }

    /**
     * Any existing file at toPath is deleted, its parent folders are created, and the asset is
     * streamed in 1 KB chunks. Every exception is caught, so failure shows as false rather than a
     * throw.
     */
    private static boolean copyAssetsToSDData(String assetsName, String toPath)
            throws IOException {
        // 检测sd卡文件是否存在,存在删除
        File file = new File(toPath);
        try {
            if (file.exists()) {
                file.delete();
            }
            createDirs(toPath);

            // 出错时也关闭流
            try (FileOutputStream fileOutputStream = new FileOutputStream(toPath);
                 InputStream inputStream = activity.getAssets().open(assetsName)) {// 获得APK应用中assets的输入流
                byte[] buffer = new byte[1024];
                int count = 0;
                count = inputStream.read(buffer);
                // read returns -1 at the end of the stream, which ends the loop.
                while (count > 0) {
                    fileOutputStream.write(buffer, 0, count);
                    count = inputStream.read(buffer);
                }
                fileOutputStream.flush();
            }

            return true;
        } catch (Exception e) {
            Logger.e(TAG, "error " + e.getMessage());
            return false;
        }
    }

    public static String GetFilePath(String assetPath) {
        if (HasFile(assetPath)) {
            // The copy lives under external storage at cache/<package name>/assets/<asset path>,
            // and it is written again on every call.
            String path = "cache/" + PlatformUtil.GetPackageName() + "/assets/" + assetPath;
            String sdpath = Environment.getExternalStorageDirectory().getPath() + "/" + path;
            try {
                Logger.e(TAG, "sdpath:" + sdpath);
                if (!copyAssetsToSDData(assetPath, sdpath)) return null;//复制失败
                Logger.e(TAG, "file copy succ:" + sdpath);
                return sdpath;
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }

            return null;

        } else {
            return null;
        }

    }

    /**
     * The buffer is sized from available() and filled by a single read call; an IOException, such
     * as a missing asset, returns null.
     */
    public static byte[] ReadFile(String assetPath) {
        try (InputStream in = FileUtil.activity.getAssets().open(assetPath)) {
            byte[] buff = new byte[in.available()];
            in.read(buff);
            return buff;
        } catch (IOException e) {
            Logger.e(TAG, "ReadFile error:" + assetPath);
            return null;

        }

    }

    // 公用删除函数
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.e(TAG, "删除文件失败:" + filePath + "不存在！");
            return false;
        } else {
            // Anything that exists but is not a plain file goes to the recursive directory delete.
            if (file.isFile())
                return deleteSingleFile(filePath);
            else
                return deleteDirectory(filePath);
        }
    }

    // 删除单个文件
    public static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Logger.e(TAG,
                        "--Method-- Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                                + "成功！");
                return true;
            } else {
                Logger.e(TAG, "删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            Logger.e(TAG, "删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    // 删除目录及目录下的文件
    public static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);

        // 如果dir文件不存在或者不是一个文件夹
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            Logger.e(TAG, "删除目录失败：" + filePath + "不存在！");
            return false;
        }
        // Children are deleted depth-first, and the loop stops at the first failure, leaving the
        // rest in place; the directory itself is removed only after it has been emptied.
        boolean flag = true;
        // 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag) {
            Logger.e(TAG, "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            Logger.e(TAG,
                    "--Method--Copy_Delete.deleteDirectory: 删除目录" + filePath
                            + "成功！");
            return true;
        } else {
            Logger.e(TAG, "删除目录：" + filePath + "失败！");
            return false;
        }
    }

}
