package com.welronix.ui.event;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Receives the Android events of the GLView. Handlers form a chain, newest first; a handler
 * returns true when it has handled the event, which stops the chain. By default nothing is handled.
 */
public abstract class NativeEventHandler {

	public void init(Context context) {
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}

}
