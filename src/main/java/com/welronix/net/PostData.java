package com.welronix.net;

/**
 * An interface for classes that expose data to be sent in the body
 * of an HTTP request.
 * 
 * @see HttpRunner#setPostData
 * @see URLEncodedPostData
 */
public interface PostData {

    /**
     * Append a key-value name pair to the post data.
     * 
     * @param key The key for this name pair (likely a parameter name).
     * @param value The value for this name pair (likely a parameter value).
     */
    public void append(String key, String value);

    /**
     * @return The raw bytes of this post data, ready to be sent in an HTTP message.
     */
    public byte[] getBytes();

    /**
     * @return The MIME content type to send in the HTTP message with this post data.
     */
    public String getContentType();

}
