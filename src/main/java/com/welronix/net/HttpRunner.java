package com.welronix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.system.ConcreteApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The <code>HttpRunner</code> object provides an easy method used to
 * perform HTTP I/O.
 */
public class HttpRunner implements HttpRunnerListener.ErrorHandler {
    /**
     * One of the HTTP request methods that can be used with a
     * {@link HttpRunner}.
     * 
     * @see #setRequestMethod
     */
    public static final String GET = "GET"; // The request method used to get data from a source.

    /**
     * One of the HTTP request methods that can be used with a
     * {@link HttpRunner}.
     * 
     * @see #setRequestMethod
     */
    public static final String DELETE = "DELETE"; // The request method used to delete data from a source.

    /**
     * One of the HTTP request methods that can be used with a
     * {@link HttpRunner}.
     * 
     * @see #setRequestMethod
     */
    public static final String POST = "POST"; // The request method used to send data to a source.

    /**
     * A status code indicating that the HTTP request failed because the radio
     * isnt available.
     */
    public static final int STATUS_RADIO_OFF = -1;

    private String url; // The request URL for this connection.
    private int mode; // This parameter is used as a user-defined variable passed to the callback function to identify connections.
    private HttpRunnerListener listener; // The HttpRunnerListener attached to this connection.
    private int response = 0; // This storage for the response code of the connection.
    private HttpURLConnection connection = null; // The connection itself.

    private boolean calledListener = false, asynchronous, canceled;

    private byte postData[]; // The POST string to send after the connection is complete, or null if no data is to be sent
    private String postMode; // The MIME type of the data specified using <code>setPostData()</code>.

    private InputStream dataStream; // The stream of bytes from the server.

    private Hashtable<String, String> customHeaders; // A table containting custom headers provided using <code>setRequestProperty()</code>.

    private String requestMethod = GET; // The request method to use with this connection.

    private int numberOfProgressSteps = 16; // The number of progress steps that should take place each time <code>getResponseAsText()</code> or <code>getResponseAsByteArray()</code> is called.

    /**
     * Initializes an instance of <code>HttpRunner</code>.
     * 
     * @param url
     *            The URL to access.
     * @param mode
     *            A description to be passed to <code>HttpRunnerListener</code>
     *            callbacks, describing which request the callback is servicing.
     */
    public HttpRunner(String url, int mode) {
        // A constructor cannot pass `this` to another constructor, so the runner becomes its own
        // listener here. It then accepts only 2xx statuses and ignores errors and progress.
        this(url, mode, null);
        listener = this;
    }

    /**
     * Initializes an instance of <code>HttpRunner</code>.
     * 
     * @param url
     *            The URL to access.
     * @param mode
     *            A description to be passed to <code>HttpRunnerListener</code>
     *            callbacks, describing which request the callback is servicing.
     * @param listener
     *            The class to be notified of events relating to this
     *            connection.
     */
    public HttpRunner(String url, int mode, HttpRunnerListener listener) {
        this.url = url;
        this.mode = mode;
        postData = null;
        this.listener = listener;
    }

    /**
     * Reports the end of a run once and returns whether it counts as finished. httpFinished is
     * asked only for a completed, uncanceled request.
     */
    private boolean callDone(int status, boolean success, Exception e) {
        System.out.println("Concrete Net: HTTP request finished with status " + status + "; Success: " + success);
        calledListener = true;

        boolean finished = success;
        if (!canceled && success) {
            finished = listener.httpFinished(this, mode, status);
        }
        // The connection is kept only for a synchronous run whose status the listener accepted, so
        // the body can still be read afterwards. In every other case it is released here.
        if (!finished || asynchronous) {
            if (connection != null) {
                connection.disconnect();
            }
            // A canceled run never reaches httpError. A status that httpFinished rejects is
            // released without an httpError call, because success was true.
            if (!canceled && !success && listener instanceof HttpRunnerListener.ErrorHandler) {
                ((HttpRunnerListener.ErrorHandler) listener).httpError(this, mode, status, e);
            }

            connection = null;
        }

        return finished;
    }

    /**
     * Reading before a status code has been received is a programming error, so this throws an
     * unchecked exception.
     */
    private void checkResponded() {
        if (!responded()) {
            System.out.println("Concrete Net: ERROR!  Attempted to access data before response was complete.");
            throw new RuntimeException("HTTP Connection not complete");
        }
    }

    /**
     * Opens the connection and returns immediately. If this is called, you must call
     * <code>close()</code> to clean up all resources associated with this connection.
     * This makes it possible to access the raw data stream used by this connection,
     * via <code>getResponseAsInputStream()</code>.
     * 
     * @see #close
     * @see #getResponseAsInputStream
     */
    public void asyncRun() {
        // Set before the thread starts so that callDone, running on that thread, already sees the
        // asynchronous mode.
        asynchronous = true;
        new Thread() {
            @Override
            public void run() {
                HttpRunner.this.run();
            }
        }.start();
    }

    /**
     * Cancels an outstanding connection.
     * 
     * @see #close
     */
    public void cancel() {
        // Set before closing so that the read loop and callDone see the cancel and stop reporting
        // to the listener.
        canceled = true;
        close();
    }

    /**
     * Closes any open connections; this MUST be called whether you read the
     * response or not.
     */
    public void close() {
        // Close errors are ignored, so this may follow a cancel or a finished read.
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the HTTP request that is going to be used.
     * 
     * @return The HTTP request.
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Returns the custom header for the specified key, or null if it is not
     * set.
     * 
     * @param key
     *            The key of the custom header to return.
     * 
     * @return The custom header for the specified key, or null if it is not
     *         set.
     */
    public String getRequestProperty(String key) {
        return customHeaders == null ? null : !customHeaders.containsKey(key) ? null : customHeaders.get(key);
    }

    /**
     * Returns the data that was returned by the server as a
     * <code>byte[]</code>.
     * 
     * @return The data as a <code>byte[]</code>.
     * @throws IOException
     *             If an error occurs while reading the response.
     */
    public byte[] getResponseAsByteArray() throws IOException {
        checkResponded();
        // getContentLength returns -1 when the length is unknown. It is clamped to 0, which the
        // listener sees as "total unknown".
        long iLength = connection.getContentLength();
        System.out.println("Concrete Net: Getting HTTP Response as byte array. Length: " + iLength);
        iLength = Math.max(0, iLength);
        int iBufferSize = 256;
        // The buffer doubles from 256 bytes until about numberOfProgressSteps reads cover the
        // body, capped at 64 KiB. For 100000 bytes and 16 steps it stops at 8192, giving 13 reads.
        // An unknown length keeps 256 bytes, and a step count of 0 or less grows the buffer to the
        // 64 KiB cap.
        while ((iBufferSize < 65536) && (iLength / iBufferSize > numberOfProgressSteps)) {
            iBufferSize <<= 1;
        }
        byte buffer[] = new byte[iBufferSize];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            getResponseAsInputStream();
            while (true) {
                int len = dataStream.read(buffer);
                // read returns -1 at end of stream, and never 0 here because the buffer is never
                // empty.
                if (len <= 0) {
                    break;
                }
                // A cancel is noticed between reads. The partial body is dropped and null is
                // returned.
                if (canceled) {
                    return null;
                }
                // Progress is reported before the chunk is added, so the done count trails by one
                // chunk until the final call after the loop.
                listener.httpProgress(baos.size(), (int) iLength);
                baos.write(buffer, 0, len);
            }
            listener.httpProgress(baos.size(), (int) iLength);
        } catch (IOException e) {
            // A failure after some bytes arrived means the stream broke mid-body. Without any
            // data, the response could not be read at all.
            if (canceled) {
                return null;
            } else if (baos.size() > 0) {
                System.out.println("Concrete Net: ERROR!  HTTP Connection closed during read");
                throw new IOException("HTTP Connection closed during read");
            } else {
                System.out.println("Concrete Net: ERROR!  Could not read data");
                throw new IOException("Could not read data");
            }
        } finally {
            // The stream is always closed here, so the body can be read this way only once.
            close();
        }
        return baos.toByteArray();
    }

    /**
     * Returns the data that was returned by the server as an
     * <code>InputStream</code>.
     * 
     * @return The data as an <code>InputStream</code>.
     * @throws IOException
     *             If an error occurs while reading the response.
     */
    public InputStream getResponseAsInputStream() throws IOException {
        // The stream is opened once and cached. Later calls return the same stream without
        // checking the response again.
        if (dataStream == null) {
            System.out.println("Concrete Net: Getting HTTP Response as input stream.");
            checkResponded();
            dataStream = connection.getInputStream();
        }
        return dataStream;
    }

    /**
     * Returns the data that was returned by the server as a
     * <code>String</code>.
     * 
     * @return The data as a <code>String</code>.
     * @throws IOException
     *             If an error occurs while reading the response.
     */
    public String getResponseAsText() throws IOException {
        byte[] data = getResponseAsByteArray();
        // The bytes are decoded with the platform default charset. null means the read was
        // canceled.
        return data == null ? null : new String(data);
    }

    /**
     * Returns the length of the HTTP response, or -1 if the length is unknown.
     * 
     * @return The content length of the response.
     */
    public long getResponseLength() {
        checkResponded();
        return connection.getContentLength();
    }

    /**
     * Returns the status code for this connection.
     * 
     * @return The status code for this connection, or 0 if it is not yet
     *         complete.
     */
    public int getStatusCode() {
        return response;
    }

    @Override
    public void httpError(HttpRunner runner, int mode, int errorCode, Exception e) {
    }

    @Override
    public boolean httpFinished(HttpRunner runner, int mode, int httpResult) {
        // Integer division keeps the hundreds digit. 204/100 is 2 and is accepted, while 199/100
        // is 1 and 304/100 is 3, so both are rejected.
        return (httpResult / 100 == 2);
    }

    @Override
    public void httpProgress(int done, int total) {
    }

    /**
     * Returns <code>true</code> if the connection has completed all
     * communication with the server. This is called internally by
     * <code>getResponseAsInputStream()</code>,
     * <code>getResponseAsByteArray()</code> and
     * <code>getResponseLength()</code>.
     * 
     * @return <code>true</code> if and only if the connection has completed
     *         all communication with the server.
     */
    public boolean responded() {
        // response stays 0 until getResponseCode returns, so a run that failed earlier never
        // counts as responded.
        return response != 0;
    }

    /**
     * Runs the connection.
     * 
     * @return <code>true</code> if the request completed and its status code
     *         was accepted by the listener.
     */
    public boolean run() {
        boolean result = false;
        calledListener = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ConcreteApplication.getConcreteApplication().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            System.out.println("Concrete Net: Checking Radio Signal");
            NetworkInfo inf = cm.getActiveNetworkInfo();
            // With no active network at all, inf is null and the request is still attempted. Only
            // a network that is present but unavailable stops it here.
            if (inf != null && !inf.isAvailable()) {
                result = callDone(STATUS_RADIO_OFF, false, new Exception("No network service"));
            } else {
                System.out.println("Concrete Net: Opening HTTP Connection");
                boolean postdata = postData != null;
                try {
                    connection = (HttpURLConnection) (new URL(url)).openConnection();
                } catch (MalformedURLException e) {
                    // The success flag is the cancel state. An uncanceled bad URL is reported as a
                    // failure with status 400, while a canceled one returns true without reaching
                    // any listener.
                    return callDone(400, canceled, e);
                }

                // The method must be set before connect. An unknown method throws a
                // ProtocolException, which the IOException branch reports as 500.
                connection.setRequestMethod(requestMethod);

                if (postdata) {
                    // These are set before the custom headers, so a custom header with the same
                    // name replaces them.
                    connection.setRequestProperty("Content-Type", postMode);
                    connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                }

                if (customHeaders != null) {
                    Enumeration<String> keys = customHeaders.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        connection.setRequestProperty(key, customHeaders.get(key));
                    }
                }
                connection.setDoInput(true);
                if (postdata) {
                    // Output must be enabled before connect, or getOutputStream fails.
                    connection.setDoOutput(true);
                }
                connection.connect();
                // The body is written and closed before getResponseCode, which waits for the
                // server's reply.
                if (postdata) {
                    OutputStream os = connection.getOutputStream();
                    os.write(postData);
                    os.close();
                }
                response = connection.getResponseCode();
                System.out.println("Concrete Net: HTTP Response: " + response);
                result = callDone(response, true, null);
            }
        } catch (InterruptedIOException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(504, canceled, e);
        } catch (IllegalArgumentException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(400, canceled, e);
        } catch (IOException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(500, canceled, e);
        } catch (Exception e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            if (connection != null && asynchronous) {
                connection.disconnect();
            }
            if (!canceled && !calledListener) {
                result = callDone(500, canceled, e);
            }
        }
        return result;
    }

    /**
     * Designates a set of data to be transmitted to the server when the request
     * is made.
     * 
     * @param data
     *            The data to send, in the desired encoding.
     */
    public void setPostData(PostData data) {
        // Unlike the byte[] overload, this leaves the request method unchanged. The body and type
        // are captured at this call.
        this.postData = data.getBytes();
        this.postMode = data.getContentType();
    }

    public void setPostData(byte[] postData, String postMode) {
        this.postData = postData;
        this.postMode = postMode;
        // Setting a body this way also switches the request to POST.
        this.requestMethod = POST;
    }

    /**
     * Sets the total number of callbacks to send to
     * <code>httpProgress()</code>. By default this is 16.
     * 
     * @param count
     *            The desired number of progress callbacks.
     */
    public void setProgressStepCount(int count) {
        // Values of 0 or less make each read use the largest 64 KiB buffer.
        numberOfProgressSteps = count;
    }

    /**
     * Sets the HTTP request method to use. Available values include but are not
     * limited to GET, POST, and DELETE.
     * 
     * @param requestMethod
     *            The HTTP request method to use.
     * 
     * @see #GET
     * @see #POST
     * @see #DELETE
     */
    public void setRequestMethod(String requestMethod) {
        // Not validated here. An unsupported method only fails when run() sends the request.
        this.requestMethod = requestMethod;
    }

    /**
     * Adds a key-value header pair to the HTTP request.
     * 
     * @param key
     *            The HTTP header name to add.
     * @param value
     *            The HTTP header value to add.
     */
    public void setRequestProperty(String key, String value) {
        if (customHeaders == null) {
            customHeaders = new Hashtable<String, String>();
        }
        // Hashtable rejects a null key or value with a NullPointerException. Setting an existing
        // key replaces its value.
        customHeaders.put(key, value);
    }

}
