/*
 * Static text helpers: one drains an InputStream into a String line by line, the other joins a
 * parameter map into a query string with URL-encoded values.
 */
package com.calvalio.CTPM.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class IoUtils {

    /**
     * Uses the platform default charset and appends "\n" after every line, so non-empty output
     * always ends with a newline and an empty stream gives "". On IOException the text read so far
     * is returned.
     */
    public static String readStream(InputStream stream) {
        String line = "";
        StringBuilder jsonBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        try {
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line).append("\n");
            }

            stream.close();
        } catch (IOException e) {
        }

        return jsonBuilder.toString();
    }

    /**
     * Only values are encoded; keys go in as they are, in the map's iteration order, e.g. {q: "a
     * b"} gives "q=a+b". A null map gives "".
     */
    public static String buildQueryString(Map<String, String> params)
    {
        StringBuilder queryBuilder = new StringBuilder();

        if (params != null) {
            boolean isFirst = true;
            for (String key : params.keySet()) {
                if (!isFirst) {
                    queryBuilder.append("&");
                }

                try {
                    queryBuilder.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // Shouldn't happen since we must support UTF-8.
                }

                isFirst = false;
            }
        }

        return queryBuilder.toString();
    }

}
