/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.http;

import com.fenrelia.framework.common.base.AppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Sends a request as an HTTP GET of getUrl() + getGetRequestParams() over the JVM's own HTTP
 * stack, so the standard http.proxyHost / http.proxyPort settings apply, and hands the body to
 * the response package.
 */
public class KGHttpClient {

    private static final int TIMEOUT_MILLIS = 15000;

    public static void request(RequestPackage request, ResponsePackage<?> response) throws AppException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl() + request.getGetRequestParams()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            Hashtable<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new AppException(status, null);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            response.setContext(body.toByteArray());
        } catch (IOException e) {
            throw new AppException(-1, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
