package com.welronix.net;

/**
 * An <code>HttpRunner</code> object takes a URL and performs blocking I/O
 * to retrieve the data at the URL. The
 * <code>HttpRunnerListener</code> interface is used by clients of
 * <code>HttpRunner</code> objects to be notified of events relating to those
 * objects. Note that any <code>HttpRunner</code> that is initialized using the
 * constructor that does not accept an <code>HttpRunnerListener</code>
 * as a parameter uses itself as the listener, which accepts 2xx status codes
 * and otherwise does nothing.
 * 
 * @see com.welronix.net.HttpRunner
 */
public interface HttpRunnerListener {
    /**
     * Somewhat more advanced clients of <code>HttpRunner</code> objects can
     * use the <code>HttpRunnerListener.ErrorHandler</code> interface to create
     * custom strategies for handling HTTP errors.
     * 
     * @see com.welronix.net.HttpRunnerListener
     */
    public static interface ErrorHandler extends HttpRunnerListener {
        /**
         * Clients should initialize an <code>HttpRunnerListener.ErrorHandler</code>
         * object to provide custom handling for some or all HTTP errors
         * encountered by the client. The methods in this class are the
         * counterpart to <code>HttpRunnerListener.httpFinished</code>
         * and are called whenever the request fails.
         * 
         * @see com.welronix.net.HttpRunnerListener
         * @see com.welronix.net.HttpRunnerListener.ErrorHandler
         */
        public abstract void httpError(HttpRunner webConnection, int mode, int result, Exception e);
    }

    /**
     * This callback is called at regular intervals while the
     * {@link HttpRunner} is downloading information using
     * {@link HttpRunner#getResponseAsText} or
     * {@link HttpRunner#getResponseAsByteArray}.
     * 
     * @param progress
     *            The number of bytes downloaded.
     * @param total
     *            The total number of bytes to download; 0 if the length is
     *            unknown.
     * @see HttpRunner#setProgressStepCount
     */
    public abstract void httpProgress(int progress, int total);

    /**
     * This function gets called when an HTTP connection completes normally. The
     * <code>webConnection</code> parameter is the HttpRunner that has been
     * completed, the <code>mode</code> parameter is the description specified
     * when the connection was created and the <code>returnCode</code> parameter is
     * the HTTP status code. For error callbacks, see
     * <code>HttpRunnerListener.ErrorHandler</code>.
     * Note that certain status codes should normally be considered errors even
     * though they are returned cleanly; for example, generally a 404 result
     * is usually not what you're looking for. This function returns
     * <code>true</code> if the status code is considered OK, and
     * <code>false</code> otherwise; by default any request that resulted in
     * a status code beginning with "2" is considered OK. This default can be
     * overridden by implementing this method; if this method returns
     * <code>false</code>, the connection is closed and the request is
     * reported as unsuccessful.
     * 
     * @see com.welronix.net.HttpRunnerListener
     * @see com.welronix.net.HttpRunnerListener.ErrorHandler
     */
    public abstract boolean httpFinished(HttpRunner webConnection, int mode, int returnCode);

}
