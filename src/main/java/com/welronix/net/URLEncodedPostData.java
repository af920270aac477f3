package com.welronix.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

/**
 * A simple class that sends <code>key=value&key=value</code> pairs.
 *
 * @see PostData
 * @see HttpRunner#setPostData
 */
public class URLEncodedPostData implements PostData {

    public URLEncodedPostData() {
        this("UTF-8");
    }
    
    public URLEncodedPostData(String encoding) {
        // An unsupported name falls back to the platform default charset. Charset.isSupported
        // throws for null or illegal names instead of falling back.
        if (!Charset.isSupported(encoding)) {
            encoding = Charset.defaultCharset().name();
        }
        this.encoding = encoding;
    }

    /**
     * The names and values of the attached post data.
     * 
     * @see #append
     */
    Hashtable<String, String> values = new Hashtable<String, String>();
    
    private final String encoding;

    /**
     * Builds the URL-encoded <code>key=value&key=value</code> string.
     */
    private String encode() {
        StringBuilder data = new StringBuilder();
        // Hashtable iteration order is unspecified, so pairs are not sent in the order they were
        // appended.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            key = encodeString(key);
            String value = entry.getValue();
            value = encodeString(value);
            
            data.append(key).append('=').append(value).append('&');
        }
        
        // Drops the trailing '&'. With no pairs, the result is an empty string.
        if (data.length() > 0) {
            data.deleteCharAt(data.length() - 1);
        }
        
        return data.toString();
    }

    /**
     * URL-encodes a string using this object's encoding.
     */
    private String encodeString(String str) {
        try {
            str = URLEncoder.encode(str, encoding);
        } catch (UnsupportedEncodingException e) {
            // Fallback that uses the platform default charset.
            str = URLEncoder.encode(str);
        }
        return str;
    }

    /**
     * Append a new key-value pair to this query string. Keys that are
     * <code>null</code> or empty are ignored; a <code>null</code> value is
     * stored as an empty string.
     * 
     * @param key The key for this name/value pair.
     * @param value The value for this name/value pair.
     */
    public void append(String key, String value) {
        if ((key == null) || (key.length() == 0)) {
            return;
        }
        if (value == null) {
            value = "";
        }
        // Appending an existing key replaces its earlier value, so each key is sent at most once.
        values.put(key, value);
    }

    /**
     * @see com.welronix.net.PostData#getBytes()
     */
    public byte[] getBytes() {
        // The URL-encoded text is ASCII, so the platform default charset used here only matters if
        // that charset is not ASCII-compatible.
        return encode().getBytes();
    }

    /**
     * @see com.welronix.net.PostData#getContentType()
     */
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
