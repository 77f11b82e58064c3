/*
 * Resolves web resource requests in three tiers: bundled assets through WebResponseUtil, then
 * files in a private cache directory, then a download from RES_URL that is saved into that cache
 * and served from it. Init must run first; it indexes the assets, reads the storage-full flag,
 * fixes CachePath and restores RES_URL from url_cache.ini. SetURL changes and persists the remote
 * base, and is the only place here that also passes it to WebResponseUtil.Init. Static state
 * shared by all calls (notFound, IS_FULL, HasNetwork) decides whether a download is attempted.
 */
package com.calvifen.tools;

import android.app.Activity;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载资源类:
 * 1：加载资源前。先从项目的assets里面加载。如果没有。再去从网络里加载。
 * 2：网络加载到后。存本地缓存。下次就从本地缓存里加载
 */
public class WebUtil {

    static Activity activity;
    /**
     * When false, Create still serves files already cached but attempts no download.
     */
    public static boolean HasNetwork = true;
    /**
     * When true, no download is attempted; it is read in Init and re-read after an IOException
     * during a download.
     */
    static boolean IS_FULL = false;
    /**
     * Keyed by the full request URL; nothing here removes entries, so a URL that returned 404 is
     * not fetched again while the process lives.
     */
    static HashMap<String, Boolean> notFound = new HashMap<>();
    /**
     * Set through SetURL, it always ends with '/', and so does the copy that SetURL writes to
     * url_cache.ini.
     */
    static String RES_URL;
    static String CachePath;

    public static void Init(final Activity act) {
        WebResponseUtil.InitContent(act);
        activity = act;
        IS_FULL = PlatformUtil.isFull();
        // Only the first Init sets the path; later calls keep it.
        if (CachePath == null) {
            CachePath = activity.getFilesDir().getAbsolutePath() + File.separator + "fj_game_cache";
        }
        Logger.e(">>>>>>>>>>>>本地缓存目录:" + CachePath);
        try {
            File file = new File(CachePath + File.separator + "url_cache.ini");
            // Without a saved file, RES_URL keeps its current value, which is null on a first
            // start.
            if (!file.exists()) return;
            FileInputStream in = new FileInputStream(file);
            // The file holds only the bare URL string and is read in a single read sized by
            // available().
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            String url = new String(buffer, "UTF-8");
            Logger.e("记录的URL域名地址:" + url);
            RES_URL = url;
            in.close();
        }
        catch (Exception ex) {
            Logger.e(ex.getMessage());
        }
    }


    /**
     * 更换资源加载地址
     */
    public static void SetURL(String url) {
        // The saved value is deleted first, so an empty url leaves RES_URL null and nothing
        // persisted, while WebResponseUtil keeps whatever prefix it had.
        final String keyPath = CachePath + File.separator + "url_cache.ini";
        FileUtil.delete(keyPath);
        if (url.equals("")) {
            RES_URL = null;
            return;
        }
        // A trailing slash makes GetPath return a path without a leading slash, for example "base"
        // becomes "base/".
        if (url.charAt(url.length() - 1) != '/') url += "/";
        RES_URL = url;
        WebResponseUtil.Init(url);
        FileUtil.createDirs(keyPath);
        File file = new File(keyPath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(url.getBytes());
            fos.flush();
            fos.close();
            Logger.e("SetURL " + url + " 写入成功!");
        }
        catch (Exception e) {
            Logger.e("SetURL " + url + " 写入失败!");
        }
    }

    /**
     * Does nothing before Init; url_cache.ini sits inside CachePath, so it is deleted too and the
     * next Init restores no RES_URL, while the in-memory RES_URL and notFound stay as they are.
     */
    public static void CleanCache() {
        if (CachePath == null) return;
        FileUtil.deleteDirectory(CachePath);
        Logger.e("==============清理目录" + CachePath + "成功!");
    }

    private static String GetPath(String url) {
        int i = url.indexOf(RES_URL);
        if (i > -1) url = url.substring(i + RES_URL.length());
        return url;
    }

    /**
     * Assets take precedence; the cache and the network are tried only when no asset matches.
     */
    public static WebResourceResponse CreateResponse(String url) {
        WebResourceResponse wrr = WebResponseUtil.Create(url);
        if (wrr == null) wrr = Create(url);
        return wrr;
    }

    /**
     * Each gate returns null; a cached file is served before the storage and network checks, so it
     * stays available offline or when storage is full.
     */
    private static WebResourceResponse Create(final String url) {
        if (activity == null || RES_URL == null) return null;
        String p = GetPath(url);
        final String fullPath = CachePath + File.separator + p;
        // A URL outside RES_URL keeps its scheme in p and is rejected here, as is any URL with a
        // query: "base/img/a.png?v=2" gives "img/a.png?v=2", which contains "?".
        if (fullPath.indexOf("http") > -1 || fullPath.indexOf("?") > -1) return null;
        // Rejects paths that escape the cache directory through "..", such as
        // "../shared_prefs/x.json".
        if (!isInCacheDir(new File(fullPath))) return null;
        final String extension = FileUtil.getFileType(fullPath);
        Logger.d("本地路径:" + fullPath, " 文件类型:", extension);
        // Only extensions present in WebResponseUtil's type table, whose keys carry the leading
        // dot, are cached or downloaded.
        if (!WebResponseUtil.CheckFile(extension)) return null;
        File f = null;
        try {
            f = new File(fullPath);
            if (f.exists()) {
                Logger.d("本地存在文件:", fullPath);
                return GetFile(extension, f);
            }
        }
        catch (Exception ex) {
            Logger.e(ex.getMessage());
            ex.printStackTrace();
        }
        if (IS_FULL) return null;//空间已满就不再处理
        if (!HasNetwork) return null; //不存在网络 不去加载再加载资源
        if (notFound.containsKey(url)) return null;
        try {
            // LoadRes writes into f, and the file is then opened again as a fresh stream for the
            // response.
            if (LoadRes(url, fullPath, p, f)) return GetFile(extension, f);
            else return null;
        }
        catch (Exception ex) {
            Logger.e(ex.getMessage());
            ex.printStackTrace();
            return null;
        }


    }

    /**
     * Canonical paths resolve ".." and symbolic links; the appended separator keeps a sibling such
     * as "fj_game_cache2" from matching, and an IOException counts as outside.
     */
    private static boolean isInCacheDir(File f) {
        try {
            String base = new File(CachePath).getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads synchronously on the calling thread with 15-second connect and read timeouts. A
     * 412 is only logged, a 404 is remembered in notFound, and only a 200 is written to file; any
     * other code leaves no file and returns false. On failure the partial file is deleted so a
     * truncated copy is never served later.
     */
    private static Boolean LoadRes(final String webURL, final String localPath, String path, final File file) {
        Boolean loaded = false;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(webURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection == null) return false;
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            int code = urlConnection.getResponseCode();
            if (code == 412) Logger.e("网络异常:" + webURL);
            else if (code == 404) {
                notFound.put(webURL, true);
                Logger.e("资源404:" + webURL);
            }
            else {
                if (code == 200) {
                    in = urlConnection.getInputStream();
                }
                if (in != null) {
                    FileUtil.createDirs(localPath);
                    WriteFile(in, file);
                    loaded = true;
                    Logger.d(">>>>写入成功:" + path);

                }
            }
        }
        catch (IOException e) {
            IS_FULL = PlatformUtil.isFull();//网络中断也会到这里，按实际剩余空间判断
            FileUtil.delete(localPath);
            Logger.e(e.getMessage());
            e.printStackTrace();
        }
        catch (Exception ex) {
            FileUtil.delete(localPath);
            Logger.e(ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        return loaded;
    }

    /** 把下载流写入缓存文件 */
    private static void WriteFile(InputStream in, File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.flush();
        }
    }

    /**
     * Runs the same download as LoadRes on a pool thread, then copies the finished cache file into
     * out. out is closed in the finally block on every path, so a reader on the connected pipe
     * reaches end of stream even when the download fails.
     */
    private static void SetPipedInputStream(final String webURL, final String localPath, final String path, final File file, final PipedOutputStream out) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger.d("shouldInterceptRequest url=" + webURL + ";threadInfo" + Thread.currentThread());
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                try {
                    URL url = new URL(webURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection == null) return;
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setReadTimeout(15000);
                    int code = urlConnection.getResponseCode();
                    if (code == 412) Logger.e("网络异常:" + webURL);
                    else if (code == 404) {
                        notFound.put(webURL, true);
                        Logger.e("资源404:" + webURL);
                    }
                    else {
                        if (code == 200) {
                            in = urlConnection.getInputStream();
                        }
                        if (in != null) {
                            FileUtil.createDirs(localPath);
                            WriteFile(in, file);
                            Logger.d(">>>>写入成功:" + path);
                            FileInputStream fis = new FileInputStream(file);
                            byte[] bArray = new byte[fis.available()];
                            fis.read(bArray);
                            out.write(bArray);
                            fis.close();
                        }
                    }
                }
                catch (IOException e) {
                    IS_FULL = PlatformUtil.isFull();//网络中断也会到这里，按实际剩余空间判断
                    FileUtil.delete(localPath);
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                }
                catch (Exception ex) {
                    FileUtil.delete(localPath);
                    Logger.e(ex.getMessage());
                    ex.printStackTrace();
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) urlConnection.disconnect();
                    try {
                        out.close();
                    }
                    catch (Exception ex) {
                        Logger.e(ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A missing file gives null instead of an exception.
     */
    private static WebResourceResponse GetFile(String extension, File file) {
        WebResourceResponse wr;
        try {
            wr = WebResponseUtil.Create(new FileInputStream(file), extension);
        }
        catch (FileNotFoundException e) {
            wr = null;
            Logger.e(e.getMessage());
        }
        return wr;
    }

    /**
     * Any exception thrown while building the response gives null.
     */
    private static WebResourceResponse GetFile(String extension, InputStream filepath) {
        WebResourceResponse wr;
        try {
            wr = WebResponseUtil.Create(filepath, extension);
        }
        catch (Exception e) {
            wr = null;
            Logger.e(e.getMessage());
        }
        return wr;
    }

    /**
     * Walks header indexes from 0 up to the number of header fields, skips entries whose key is
     * null, such as the status line, and lowercases both keys and values, so a later duplicate key
     * overwrites an earlier one.
     */
    private static Map<String, String> getResponseHeader(HttpURLConnection httpConn) {
        // 取出所有的响应头字段
        int responseHeaderCount = httpConn.getHeaderFields().size();
        /**取出响应头字段和字段值，封装成Map*/
        Map<String, String> httpResponseHeader = new HashMap<>();
        for (int i = 0; i < responseHeaderCount; i++) {
            String headerFieldKey = httpConn.getHeaderFieldKey(i);
            String headerField = httpConn.getHeaderField(i);
            if (headerFieldKey == null || headerFieldKey == "" || headerFieldKey.equals(null)) {
                continue;
            }
            httpResponseHeader.put(headerFieldKey.toLowerCase(), headerField.toLowerCase());
        }
        return httpResponseHeader;
    }

}
