/*
 * Sends HTTPS GET and POST requests and returns the response body as bytes, or null on any
 * failure. Both methods share one lazily built SSLSocketFactory whose TLS context uses
 * DelegatingTrustManager, which hands every certificate check to the platform's default X509 trust
 * managers. Each connection also gets a hostname verifier that accepts only names in trustedHosts
 * whose certificate the default verifier also accepts. On success the status and connection are
 * passed to HttpUtils.handleResponse together with the caller's outResponse map.
 */
package org.braretro;

import android.text.TextUtils;

import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ox.sdk.log.Logger2;

public class HttpsClient {

    /**
     * Static and shared by every request. It is filled by the first successful getSocketFactory
     * call and reused after that.
     */
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Hosts are matched by exact, case-sensitive equality through List.contains, so a subdomain of
     * a listed host does not match.
     */
    private static String[] trustedHosts = new String[]{
            "alpha.example", "beta.example", "gamma.example", "delta.example",
            "epsilon.example","zeta.example"
    };

    /**
     * 向指定url发送GET请求,不进行GZIP
     */
    public static byte[] sendGet(String requestUrl, int timeout, Map<String, String> headers, Map<String, String> outResponse) {
        // A null factory means TLS setup failed; nothing is cached in that case, so the next
        // request tries to build it again.
        SSLSocketFactory socketFactory = getSocketFactory();
        if (socketFactory == null) {

            DebugLog.print("Exception on getSSLSocketFactory..., try again...");
            return null;
        }
        HostnameVerifier hostnameVerifier = new WhitelistHostnameVerifier();
        HttpsURLConnection httpsConnection = null;
        try {
            URL url = new URL(requestUrl);
            httpsConnection = (HttpsURLConnection) url.openConnection();
            // For example, a timeout of 3000 gives a 600 ms connect timeout and a 3000 ms read
            // timeout. A timeout below 5 divides to 0, which HttpURLConnection treats as no
            // connect timeout.
            httpsConnection.setConnectTimeout(timeout / 5);
            httpsConnection.setReadTimeout(timeout);
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setSSLSocketFactory(socketFactory);
            httpsConnection.setHostnameVerifier(hostnameVerifier);
            if (headers != null) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    httpsConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            httpsConnection.connect();
            int status = httpsConnection.getResponseCode();
            // HttpURLConnection.getInputStream throws for error statuses such as 404 or 500, so
            // those responses go to the catch block, skip handleResponse and return null.
            byte[] responseBody = HttpUtils.readStream(httpsConnection.getInputStream());
            HttpUtils.handleResponse(httpsConnection, outResponse, status);
            return responseBody;
        } catch (Exception ex) {
            return null;
        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Same flow as sendGet, plus an optional request body written after connect.
     */
    public static byte[] sendPost(String url, byte[] requestData, int timeout, Map<String, String> headers, Map<String, String> outResponse) {
        SSLSocketFactory socketFactory = getSocketFactory();
        if (socketFactory == null) {
            DebugLog.print("Exception on getSSLSocketFactory, try again...");
            return null;
        }
        HostnameVerifier hostnameVerifier = new WhitelistHostnameVerifier();
        HttpsURLConnection conn = null;
        try {
            URL address = new URL(url);
            conn = (HttpsURLConnection) address.openConnection();
            conn.setConnectTimeout(timeout / 5);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(hostnameVerifier);
            if (headers != null) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // setDoOutput must be set before connect and before getOutputStream, otherwise the
            // body cannot be written.
            conn.setDoOutput(true);
            conn.connect();
            //内容放body中post
            if (requestData != null) {
                OutputStream output = conn.getOutputStream();
                output.write(requestData);
                output.flush();
            }
            //服务器响应的状态码
            int responseCode = conn.getResponseCode();
            //response message body
            byte[] responseBody = HttpUtils.readStream(conn.getInputStream());
            HttpUtils.handleResponse(conn, outResponse, responseCode);
            return responseBody;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds a TLS SSLContext with no key managers, the delegating trust manager and a new
     * SecureRandom. If any step throws, it returns null and leaves the cache empty.
     */
    private static SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory != null) {
            return sslSocketFactory;
        }
        TrustManager[] trustManagers = new TrustManager[]{new DelegatingTrustManager()};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
            return sslSocketFactory;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null KeyStore makes the factory load the platform's default trust store. A new factory is
     * built on every call, and any exception returns null after the stack trace is printed.
     */
    private static TrustManager[] getSystemTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each check loads the system trust managers again and requires every one of them to accept
     * the chain; a CertificateException from any of them fails the handshake.
     */
    private static class DelegatingTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            TrustManager[] systemTrustManagers = getSystemTrustManagers();
            if (systemTrustManagers == null || systemTrustManagers.length == 0) {
                return;
            }
            for (TrustManager manager : systemTrustManagers) {
                ((X509TrustManager) manager).checkServerTrusted(chain, authType);
            }

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
            Logger2.debug("MyX509TrustManager", "authType:" + authType);
            if (x509Certificates == null || x509Certificates.length <= 0) {
                throw new IllegalArgumentException("checkServerTrusted:x509Certificate array is null");
            }
            if (TextUtils.isEmpty(authType)) {
                throw new CertificateException("checkServerTrusted: AuthType is mull");
            }
            TrustManager[] systemTrustManagers = getSystemTrustManagers();
            if (systemTrustManagers == null || systemTrustManagers.length == 0) {
                throw new CertificateException("checkServerTrusted: no system trust manager");
            }
            Logger2.debug("MyX509TrustManager", "x509TrustManager.length: " + systemTrustManagers.length);
            // The cast assumes every manager returned by the factory is an X509TrustManager.
            for (TrustManager manager : systemTrustManagers) {
                ((X509TrustManager) manager).checkServerTrusted(x509Certificates, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the issuers of the first system manager only, or an empty array when none
            // could be loaded.
            TrustManager[] systemTrustManagers = getSystemTrustManagers();
            if (systemTrustManagers == null || systemTrustManagers.length == 0) {
                return new X509Certificate[0];
            }
            Logger2.debug("MyX509TrustManager", "x509TrustManager.length: " + systemTrustManagers.length);
            return ((X509TrustManager) systemTrustManagers[0]).getAcceptedIssuers();
        }
    }

    private static class WhitelistHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // TextUtils.isEmpty treats null as empty, so a null hostname is rejected before the
            // list lookup.
            if (TextUtils.isEmpty(hostname)) {
                return false;
            }
            // 名单内的主机, 且证书须签发给该主机名
            return Arrays.asList(trustedHosts).contains(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
