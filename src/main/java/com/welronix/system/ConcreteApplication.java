package com.welronix.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Vector;

/**
 * <code>ConcreteApplication</code> extends Android's <code>Activity</code>
 * class and provides application-wide lifecycle listeners.
 */
public class ConcreteApplication extends Activity {
    /**
     * Holds the most recently constructed instance. A later construction replaces it.
     */
    private static ConcreteApplication instance = null;

    private boolean exception;

    private Vector<Runnable> normalShutdownListeners = new Vector<Runnable>();

    private Vector<Runnable> errorShutdownListeners = new Vector<Runnable>();

    private Vector<Runnable> resumeListeners = new Vector<Runnable>();

    private Vector<Runnable> pauseListeners = new Vector<Runnable>();

    private Vector<Runnable> stopListeners = new Vector<Runnable>();

    private Vector<Runnable> startListeners = new Vector<Runnable>();

    protected ConcreteApplication() {
        super();
        // initStatics runs before instance is assigned, so getConcreteApplication does not yet
        // return this object inside an override.
        initStatics();
        instance = this;
    }

    /**
     * Get the singleton instance of <code>ConcreteApplication</code>.
     * 
     * @return The instance of <code>ConcreteApplication</code> that was
     *         initialized as the root application for this process, or
     *         <code>null</code> if it has not yet or never will be.
     */
    public static ConcreteApplication getConcreteApplication() {
        return instance;
    }

    /**
     * Listeners registered with onError are in both lists, so they run in either mode. Error mode
     * runs only those.
     */
    private void onShutdown() {
        int i, l;

        if (exception) {
            // The size is read once, so listeners added while the loop runs are not called in this
            // pass.
            for (i = 0, l = errorShutdownListeners.size(); i < l; i++) {
                errorShutdownListeners.elementAt(i).run();
            }
        } else {
            for (i = 0, l = normalShutdownListeners.size(); i < l; i++) {
                normalShutdownListeners.elementAt(i).run();
            }
        }
    }

    /**
     * Finishes the application in error mode. On shutdown only the listeners
     * registered to run on error are called, and pause listeners are skipped.
     * 
     * @see #runBeforeShutdown
     */
    public void exitNoCleanup() {
        // Set before finish so that onPause skips pause listeners and onShutdown picks the error
        // list.
        exception = true;
        finish();
    }

    public String getPackage() {
        return getClass().getPackage().getName();
    }

    /**
     * Opens a URL. On Android, this requests a VIEW action with the given URL
     * as data.
     * 
     * @param url
     *            The URL to open.
     */
    public void gotoURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void initAllStatics() {
        ImageManager.initStatics();
        ConcreteFont.initStatics();
        Sound.initStatics();
        StringFetcher.initStatics();
    }

    protected void initStatics() {
    }

    @Override
    protected final void onDestroy() {
        // Shutdown listeners run before the platform teardown. System.exit then ends the process,
        // so no static state survives into a later launch.
        onShutdown();
        super.onDestroy();
        System.exit(0);
    }

    @Override
    protected void onPause() {
        // After exitNoCleanup, pause listeners are skipped.
        if (!exception) {
            // Iterating a Vector with for-each throws ConcurrentModificationException if a
            // listener registers another listener during the loop.
            for (Runnable r : pauseListeners) {
                r.run();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        for (Runnable r : resumeListeners) {
            r.run();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Does not call the superclass, so no instance state is saved.
    }

    @Override
    protected void onStart() {
        for (Runnable r : startListeners) {
            r.run();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        for (Runnable r : stopListeners) {
            r.run();
        }
        super.onStop();
    }

    /**
     * Adds a listener to be run whenever the application is paused
     */
    public void runBeforePause(Runnable listener) {
        pauseListeners.addElement(listener);
    }

    /**
     * Adds a listener to be run whenever the application resumes running
     */
    public void runBeforeResume(Runnable listener) {
        resumeListeners.addElement(listener);
    }

    /**
     * Sets a function that will be called during shutdown.
     * 
     * @param onError
     *            If <code>true</code> this listener will also be run in the
     *            case the application was exited through
     *            <code>exitNoCleanup()</code>. If this is false, then the
     *            listener will only be run for normal exiting of the system.
     */
    public void runBeforeShutdown(Runnable listener, boolean onError) {
        // Every shutdown listener runs on a normal exit. onError only adds it to the error list as
        // well.
        normalShutdownListeners.addElement(listener);
        if (onError) {
            errorShutdownListeners.addElement(listener);
        }
    }

    /**
     * Adds a listener to be run whenever the application is started
     */
    public void runBeforeStart(Runnable listener) {
        startListeners.addElement(listener);
    }

    /**
     * Adds a listener to be run whenever the application is stopped
     */
    public void runBeforeStop(Runnable listener) {
        stopListeners.addElement(listener);
    }

    /**
     * Override to handle unforeseen errors in the application.
     * 
     * @param t
     *            The uncaught throwable this application came into contact
     *            with.
     * @return <code>true</code> if this was a minor error and application
     *         execution should continue; this must only be used in cases where
     *         the throwable can be ignored, and shouldn't be used when the
     *         throwable is due to some programmer error. Returning
     *         <code>false</code> will finish the execution of the
     *         application.
     */
    public boolean shouldContinueAfterUnhandledException(Throwable t) {
        System.err.println("Application terminating due to unhandled throwable: " + t);
        t.printStackTrace();
        return false;
    }

    /**
     * Cleanly close the application. This calls any specified shutdown listener
     * before closing down.
     */
    public void terminate() {
        // The error flag stays false, so onDestroy runs the normal shutdown listeners.
        finish();
    }
}
