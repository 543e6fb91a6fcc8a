/*
 * Holds one HTTP reply and reads it as text, JSON or an XML DOM. The body bytes are decoded with
 * the given charset, or UTF-8 when none is given. The JSON parse runs at most once and is cached,
 * so getJson, its aliases and getJsonArray share one result. The XML is parsed again on every
 * call. Header lookup walks the whole map, ignoring case.
 */
package com.calvalio.CTPM.data;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

/**
 * One HTTP answer from BaseOnlineSource: the status code, the response headers and the body. The
 * body is read as JSON (object or array) or as an XML document on demand; a body that does not
 * parse gives null.
 */
public class ApiResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final String charset;
    /**
     * The parsed JSON value, or null. jsonParsed tells "not parsed yet" apart from "parsed, and
     * gave null".
     */
    private Object json;
    private boolean jsonParsed;

    public ApiResponse(int statusCode, Map<String, List<String>> headers, byte[] body, String charset) {
        this.statusCode = statusCode;
        this.headers = headers;
        // A null body becomes an empty array, so later methods never see null.
        this.body = body != null ? body : new byte[0];
        // The charset name is only checked when getBody decodes the bytes.
        this.charset = charset != null ? charset : "UTF-8";
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Header names are matched without regard to case, so "Set-Cookie" and "set-cookie" give the
     * same value. Several values of one header are joined with ", ", except Set-Cookie values,
     * which are joined with "; " so the result can be sent back as a Cookie header.
     */
    public String getHeader(String name) {
        if (headers == null || name == null) {
            return null;
        }
        // The first entry whose name matches and which has values is used. Entries with a null
        // name are skipped.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                boolean cookie = "Set-Cookie".equalsIgnoreCase(name);
                StringBuilder value = new StringBuilder();
                for (String part : entry.getValue()) {
                    if (value.length() > 0) {
                        // Example: Set-Cookie ["a=1; Path=/", "b=2"] gives "a=1; b=2", while
                        // Accept ["x", "y"] gives "x, y".
                        value.append(cookie ? "; " : ", ");
                    }
                    // Only the name=value pair of a cookie is kept, without its attributes.
                    value.append(cookie && part.indexOf(';') != -1 ? part.substring(0, part.indexOf(';')) : part);
                }
                return value.toString();
            }
        }
        // Also reached when the only matching entries have null or empty value lists.
        return null;
    }

    public String getBody() {
        // The bytes are decoded again on every call; nothing is kept.
        return new String(body, Charset.forName(charset));
    }

    public JSONObject getJson() {
        Object value = parseJson();
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Same cached object as getJson.
     */
    public JSONObject getJsonObject() {
        return getJson();
    }

    /**
     * Same cached object as getJson.
     */
    public JSONObject toJson() {
        return getJson();
    }

    public JSONArray getJsonArray() {
        // A body that holds an object, not an array, gives null here, and the reverse holds for
        // getJson.
        Object value = parseJson();
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Parses the body as XML. The parser is not namespace aware, so XPath expressions can use the
     * plain element names of a SOAP answer.
     */
    public Document getDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            // Turns off external entities and external DTD loading where the parser supports each
            // feature. Each setting is tried on its own, so one that is not supported does not
            // stop the rest.
            setFeatureIfSupported(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any failure, in setup or in parsing, gives null. The result is not cached, so each
            // call parses again.
            return builder.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return null;
        }
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception e) {
            // This parser does not know the feature; keep its default.
        }
    }

    private Object parseJson() {
        if (!jsonParsed) {
            // The flag is set before parsing, so a body that fails is not parsed again on later
            // calls.
            jsonParsed = true;
            try {
                // trim drops surrounding whitespace, and nextValue reads only the first value, so
                // text after it is ignored. A bare string or number parses, but getJson and
                // getJsonArray both return null for it.
                json = new JSONTokener(getBody().trim()).nextValue();
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }
}
