package com.calvalio.CTPM.data;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP client over HttpURLConnection for the sharing services and place search. Each
 * instance carries the request settings its caller sets: content type, basic-auth credentials, a
 * fixed Cookie header or a shared cookie session, and whether the HTTP cache may answer.
 * <p>
 * get, post and put return every answer, whatever its status, so callers can read error bodies;
 * fetch only returns successful answers and throws HttpException for an error status.
 */
public class BaseOnlineSource {
    /**
     * Connect limit 15 s. The read limit of 30 s applies to each read, not to the whole answer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * 10 * 1024 * 1024 bytes = 10 MiB on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private boolean cacheEnabled;
    private String contentType = "application/x-www-form-urlencoded";
    private String cookies;
    private CookieManager session;
    private String username;
    private String password;
    private String lastUrl;

    /**
     * @param cacheEnabled whether answers may come from, and go to, the HTTP cache in the app's
     *                     cache directory
     */
    public BaseOnlineSource(Context context, boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        installCache(context);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Content type of the post and put bodies; form encoding unless set.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * A Cookie header value sent as is with every request, e.g. one saved from a login answer's
     * Set-Cookie header.
     */
    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Sends the user name and password as HTTP basic authentication with every request.
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * A cookie session shared between sources: its cookies go with every request, and the cookies
     * of every answer are stored back into it.
     */
    public void setSession(CookieManager session) {
        this.session = session;
    }

    /**
     * The URL of the last request started by this source, or null before the first one.
     */
    public String getLastUrl() {
        return lastUrl;
    }

    /**
     * GET that only accepts a successful answer; an error status (400 and above) throws.
     */
    public ApiResponse fetch(String url) throws HttpException, IOException {
        // fetch follows the source's cache flag and takes no per-call override.
        ApiResponse response = request("GET", url, null, cacheEnabled);
        if (response.getStatusCode() >= 400) {
            throw new HttpException(response.getStatusCode(), url);
        }
        return response;
    }

    public ApiResponse get(String url) throws HttpException, IOException {
        return get(url, cacheEnabled);
    }

    /**
     * @param useCache false makes this request skip the cache even when the source allows it
     */
    public ApiResponse get(String url, boolean useCache) throws HttpException, IOException {
        return request("GET", url, null, useCache && cacheEnabled);
    }

    public ApiResponse post(String url, String body) throws HttpException, IOException {
        // post and put never use the cache, whatever the source allows.
        return request("POST", url, body, false);
    }

    public ApiResponse put(String url, String body) throws HttpException, IOException {
        return request("PUT", url, body, false);
    }

    protected ApiResponse request(String method, String url, String body, boolean useCache) throws HttpException, IOException {
        // Set before connecting, so it names the failing request even when opening, writing or
        // getResponseCode throws.
        lastUrl = url;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(useCache);
            // setUseCaches(false) only bypasses the local cache; the no-cache header also asks
            // caches along the way to check with the server.
            if (!useCache) {
                connection.setRequestProperty("Cache-Control", "no-cache");
            }
            // Both are needed; with either null no Authorization header is sent.
            if (username != null && password != null) {
                // NO_WRAP keeps the token on one line; a line break inside would break the header.
                String token = Base64.encodeToString((username + ":" + password).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + token);
            }
            String cookieHeader = buildCookieHeader(url);
            if (cookieHeader != null) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }

            if (body != null) {
                // The length is counted in encoded bytes, not characters: "é" is 1 char but 2
                // UTF-8 bytes, and a wrong fixed length fails the request.
                byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
                connection.setDoOutput(true);
                // "; charset=utf-8" is always appended, so a content type set with its own charset
                // would carry two.
                connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // getResponseCode gives -1 when the answer has no valid HTTP status line.
            if (status == -1) {
                throw new HttpException(status, url);
            }
            Map<String, List<String>> headers = connection.getHeaderFields();
            // Cookies are stored before the body is read, so error answers and failed reads still
            // update the session.
            storeCookies(url, headers);

            // For 400 and above getInputStream throws, so the error stream is read; it is null
            // when the error has no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = in != null ? readFully(in) : new byte[0];
            return new ApiResponse(status, headers, content, charsetOf(connection.getContentType()));
        } finally {
            // The body is already in memory, so the ApiResponse stays usable after the connection
            // is dropped.
            connection.disconnect();
        }
    }

    /**
     * The fixed cookies come first, then the session's, joined with "; ". Example: "a=1" plus
     * session "b=2" gives "a=1; b=2". Null when there are none, so no empty Cookie header is sent.
     */
    private String buildCookieHeader(String url) throws IOException {
        StringBuilder header = new StringBuilder();
        if (cookies != null && cookies.length() > 0) {
            header.append(cookies);
        }
        if (session != null) {
            // CookieManager.get puts the cookies that match the URI under the "Cookie" key.
            Map<String, List<String>> stored = session.get(toUri(url), Collections.<String, List<String>>emptyMap());
            List<String> values = stored.get("Cookie");
            if (values != null) {
                for (String value : values) {
                    if (header.length() > 0) {
                        header.append("; ");
                    }
                    header.append(value);
                }
            }
        }
        return header.length() > 0 ? header.toString() : null;
    }

    private void storeCookies(String url, Map<String, List<String>> headers) throws IOException {
        if (session != null && headers != null) {
            // CookieManager.put only reads the Set-Cookie and Set-Cookie2 headers of the map.
            session.put(toUri(url), headers);
        }
    }

    private static URI toUri(String url) throws IOException {
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            // A URL that is not a valid URI fails like a network error, so callers need no extra
            // catch.
            throw new IOException(e);
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // Example: "text/html; charset=\"ISO-8859-1\"" gives "ISO-8859-1". The key is
                    // matched without regard to case.
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    /**
     * Installs one HTTP cache for the process, in the app's cache directory, the first time a
     * source is made. Without it the cache flag has nothing to use and requests go to the network.
     */
    private static synchronized void installCache(Context context) {
        // A non-null default means a cache is already installed, so it is installed once per
        // process. A null context leaves the process without a cache.
        if (context != null && ResponseCache.getDefault() == null) {
            try {
                HttpResponseCache.install(new File(context.getCacheDir(), "http"), CACHE_SIZE);
            } catch (Exception e) {
                // No cache: requests still work, they just always reach the server.
            }
        }
    }
}
