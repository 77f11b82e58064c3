/*
 * Serves web resource requests from the app's bundled assets. InitContent walks the whole asset
 * tree into fileCache and builds the extension-to-MIME table, and Init stores the URL prefix to
 * strip. Create(String) turns a request URL into an asset path, checks it against fileCache, opens
 * it, and wraps the stream through Create(InputStream, String). InitContent must run before
 * CheckFile or either Create, and Create(String) returns null until Init has been called.
 */
package com.calvifen.tools;

import android.app.Activity;
import android.content.res.AssetManager;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class WebResponseUtil {

    static String TAG = "WebResponseUtil";

    private static Activity activity;
    /**
     * Prefix cut from request URLs by GetPath; while it is null, Create(String) returns null.
     */
    private static String URL = null;
    /**
     * Keys are extensions with their leading dot; aliases such as ".png" and ".pnge" share one
     * FileTypeInfo object, so changing one entry changes its aliases too.
     */
    private static HashMap<String, FileTypeInfo> fileTypes;
    /**
     * Used as a set of asset paths relative to the assets root, for example "img/a.png"; values
     * are always true.
     */
    private static HashMap<String, Boolean> fileCache;
    private static AssetManager am;

    public static void Init(String url) {
        URL = url;
    }

    /**
     * Recursive walk: a name containing a dot is recorded as a file, any other name is listed as a
     * directory, and a listing failure silently skips that subtree.
     */
    private static void ListAssets(String path) {
        String[] fileNames = null;
        try {
            fileNames = am.list(path);
        } catch (IOException e) {
            return;
        }
        String ePath = path;
        // The root is "", so no separator is added there and keys never start with one.
        if (ePath.length() > 0) ePath += File.separator;
        for (String fileName : fileNames){
            if (fileName.contains(".")) {
                fileCache.put(ePath + fileName,true);
            }
            else ListAssets(ePath + fileName);
        }
    }

    /**
     * Rebuilds fileCache and fileTypes from scratch, so calling it again drops earlier entries.
     */
    public static void InitContent(Activity activity) {
        WebResponseUtil.activity = activity;
        am = WebResponseUtil.activity.getAssets();
        fileCache = new HashMap<>();
        String p = "";
        ListAssets(p);
        Iterator<String> iterator = fileCache.keySet().iterator();
        while(iterator.hasNext()) {
            String s = iterator.next();
            p += "\n"+s;
        }
        Logger.e(TAG,"========================!!"+p);
        fileTypes = new HashMap<String, FileTypeInfo>();
        FileTypeInfo fti = new FileTypeInfo();
        fti.setMimeType("image/png");
        fileTypes.put(".png",fti);
        fileTypes.put(".pnge",fti);
        fti = new FileTypeInfo();
        fti.setMimeType("image/jpeg");
        fileTypes.put(".jpg",fti);
        fileTypes.put(".jpge",fti);
        fti = new FileTypeInfo();
        fti.setMimeType("application/json",false);
        fti.Encoding = "UTF-8";
        fileTypes.put(".json",fti);
        fileTypes.put(".fnt",fti);
        fti = new FileTypeInfo();
        fti.setMimeType("text/html",false);
        fti.Encoding = "UTF-8";
        fileTypes.put(".txt",fti);

        fti = new FileTypeInfo();
        // These types get a gzip encoding on the response, unlike the other binary types.
        fti.setMimeType("application/octet-stream");
        fti.Encoding = "gzip";
        fileTypes.put(".zz",fti);
        fileTypes.put(".pack",fti);
        fileTypes.put(".dzf",fti);
        fileTypes.put(".jpgk",fti);
        fileTypes.put(".pngk",fti);

        fti = new FileTypeInfo();
        fti.setMimeType("audio/mpeg");
        fileTypes.put(".mp3",fti);

        fti = new FileTypeInfo();
        fti.setMimeType("audio/wav");
        fileTypes.put(".wav",fti);
    }

    /**
     * Expects a dotted extension, not a URL: ".png" gives true, "png" gives false.
     */
    public static boolean CheckFile(String url) {
        return fileTypes.containsKey(url);
    }

    /**
     * Drops everything up to and including the first occurrence of URL; with URL "base/",
     * "base/img/a.png?v=1" becomes "img/a.png?v=1", and a URL without the prefix is returned
     * unchanged.
     */
    private static String GetPath(String url) {
        int i = url.indexOf(URL);
        if (i > -1) url = url.substring(i + URL.length());
        return url;
    }

    /**
     * Returns null for an unknown extension without closing data, so the caller keeps ownership of
     * the stream in that case.
     */
    public static WebResourceResponse Create(InputStream data,String extension) {
        if (!fileTypes.containsKey(extension)) return null;
        FileTypeInfo cti = fileTypes.get(extension);

            WebResourceResponse wr = new WebResourceResponse();
            wr.setMimeType(cti.getMimeType());
            //有特殊编码时设置编码
            if (cti.Encoding != null) wr.setEncoding(cti.Encoding);
            wr.setData(data);
            wr.setStatusCodeAndReasonPhrase(200, "ok");
            wr.setResponseHeaders(cti.Headers);//设置响应头信息
            return wr;

    }

    /*
        从项目assets中查找对应的资源
     */
    public static WebResourceResponse Create(String url) {
        if (URL == null) return null;
        String p = GetPath(url);
        if (p.indexOf("?") > -1) p = p.substring(0, p.indexOf("?"));//查询参数里可能带"."，先移除
        int ti = p.lastIndexOf(".");
        // A value below 1 means there is no dot, or the only dot is at the start, as in ".png".
        if (ti < 1) return null;
        String extension = p.substring(ti);
        int ai = extension.indexOf("?");
        if (ai > -1) {
            //移除URL中的查询参数
            extension = extension.substring(0, ai);
            p = p.substring(0,p.lastIndexOf("?"));
        }
        Logger.e(TAG,"Find Assets file :" +p);
        // Only paths indexed by ListAssets are opened, so misses never reach am.open.
        if (!fileCache.containsKey(p)) return null;
        Logger.e(TAG,"Find Assets file : True");
        try {
            InputStream in = am.open(p);
            WebResourceResponse wr = Create(in,extension);
            if (wr == null) in.close();//类型表里没有的扩展名不返回，关闭已打开的流
            return wr;
        }
        catch (IOException e) {
            Logger.e(TAG, "WebResponseUtil IOException not find file path :" + p+"  "+e.getMessage());
            return null;
        }
        catch (Exception e) {
            Logger.e(TAG, "WebResponseUtil Exception not find file path :" + p+"  "+e.getMessage());
            return null;
        }
    }
}
