/*
 * Collects an HTTP request's method, URL, text parameters, file parameters and timeout, and
 * renders the text parameters as a URL-encoded query string or a plain debug string. Both
 * parameter maps are TreeMaps, so every rendering and every iteration lists keys in sorted order.
 */
package com.beltanex.sdk.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class RequestParams
{
    public static enum Method
    {
        GET,
        POST
    }

    private final Method method;
    private final String url;
    /**
     * Putting an existing key replaces its value, so each name appears once.
     */
    private TreeMap<String, String> params;
    private TreeMap<String, File> files;
    private int timeout;

    public RequestParams(Method method, String url)
    {
        this.method = method;
        this.url = url;
        this.params = new TreeMap<String, String>();
        this.files = new TreeMap<String, File>();
    }

    public void putString(String key, String value)
    {
        this.params.put(key, value);
    }

    public void putInt(String key, int value)
    {
        // Stored as its decimal string, so putInt("n", 5) and putString("n", "5") are equivalent.
        this.params.put(key, Integer.toString(value));
    }

    public void putAll(Map<String, String> values)
    {
        this.params.putAll(values);
    }

    /**
     * Connect and read timeout in milliseconds; 0 leaves the sender's default.
     */
    public void setTimeout(int millis)
    {
        this.timeout = millis;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void putFile(String key, File value)
    {
        this.files.put(key, value);
    }

    public String getParam(String key)
    {
        return this.params.get(key);
    }

    public boolean hasFiles()
    {
        return this.files.size() > 0;
    }

    public Method getMethod()
    {
        return method;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Returns the map's live entry view, so changes made through it reach the stored parameters.
     */
    public Set<Map.Entry<String, String>> getParams()
    {
        return this.params.entrySet();
    }

    public Set<String> getParamNames()
    {
        return this.params.keySet();
    }

    public Set<Map.Entry<String, File>> getFiles()
    {
        return this.files.entrySet();
    }

    /**
     * Keys and values are UTF-8 URL-encoded and joined with "&": {b="x y", a="1"} gives
     * "a=1&b=x+y"; no parameters give an empty string.
     */
    public String toQueryString()
    {
        try
        {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> e : this.params.entrySet())
            {
                if (sb.length() > 0)
                {
                    sb.append("&");
                }

                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }

            return sb.toString();
        }
        catch (UnsupportedEncodingException ex)
        {
        }

        // Every Java platform supports UTF-8, so this empty fallback is not expected to be
        // reached.
        return "";
    }

    @Override
    public String toString()
    {
        // Values are not encoded and every pair ends with a comma, so {a="1", b="2"} gives
        // "a=1,b=2,"; files are left out.
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> e : this.params.entrySet())
        {
            sb.append(e.getKey());
            sb.append("=");
            sb.append(e.getValue() + ",");
        }

        return sb.toString();

    }
}
