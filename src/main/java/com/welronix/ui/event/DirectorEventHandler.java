/*
 * Translates Android key, touch and trackball input into the framework's own events and queues
 * them on the director. Shift and alt are tracked per side plus a sticky flag, and the next
 * character key reads those flags to pick one of the key's four meta characters, then clears the
 * sticky ones. Returning true marks input as handled; volume keys and keys with no character
 * return false so the platform still handles them.
 */
package com.welronix.ui.event;

import android.media.AudioManager;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

public class DirectorEventHandler extends NativeEventHandler {
	private Director director;
	private boolean leftAltDown;
	private boolean rightAltDown;
	private boolean leftShiftDown;
	private boolean rightShiftDown;
	/**
	 * Sticky modifiers toggle: the first press and release of shift or alt turns sticky on and
	 * arms the can-cancel flag on release, and the next press of the same key clears it; any
	 * character key also clears both.
	 */
	private boolean stickyAlt;
	private boolean stickyShift;
	private boolean canCancelStickyAlt;
	private boolean canCancelStickyShift;

	public DirectorEventHandler(Director director) {
		this.director = director;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean assumingControl = false;
		char altedChar = 0;
		// KeyData.meta holds the key's plain, shift, alt and shift-alt characters at indices 0 to
		// 3; altedChar is the alt one and stays 0 when no key data is available.
		KeyCharacterMap.KeyData keyData = new KeyCharacterMap.KeyData();
		if (event.getKeyData(keyData)) {
			altedChar = keyData.meta[2];
		}

		char keyValue = 0;
		if (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT) {
			assumingControl = true;
			leftShiftDown |= (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT);
			rightShiftDown |= (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT);
			stickyShift = canCancelStickyShift ? false : true;
		} else if (keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT || keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT) {
			assumingControl = true;
			leftAltDown |= (keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT);
			rightAltDown |= (keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT);
			stickyAlt = canCancelStickyAlt ? false : true;
		} else if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			assumingControl = true;
			// The raw Android key code is passed as the character for back.
			keyValue = (char)keyCode;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
			assumingControl = true;
			keyValue = '\n';
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			assumingControl = true;
			keyValue = (char) KeyEvent.KEY_MENU;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == android.view.KeyEvent.KEYCODE_DEL) {
			assumingControl = true;
			keyValue = (char) KeyEvent.KEY_BACKSPACE;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
			assumingControl = true;
			director.queueEvent(new TrackballEvent(TrackballEvent.CLICK, event.getEventTime(), 0, 0, 0));
		} else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP || keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
			assumingControl = true;
			float dx = 0;
			float dy = 0;
			if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
				dx = -1;
			} else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
				dx = 1;
			}
			if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
				dy = -1;
			} else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
				dy = 1;
			}
			director.queueEvent(new TrackballEvent(TrackballEvent.MOVE, event.getEventTime(), 0, dx, dy));
		} else if (keyCode == KeyEvent.KEY_VOLUME_DOWN || keyCode == KeyEvent.KEY_VOLUME_UP) {
			// Returning false leaves the volume change to the platform; the stream setting makes
			// these keys adjust music volume.
			assumingControl = false;
			ConcreteApplication.getConcreteApplication().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			if (event.getUnicodeChar() == 0) {
				return false;
			}
			assumingControl = true;
			// The selector is the meta index: shift adds 1 and alt adds 2, so shift and alt
			// together give 3, the shift-alt character.
			int keySelector = 0;
			if (stickyShift || leftShiftDown || rightShiftDown) {
				keySelector++;
			}
			if (stickyAlt || leftAltDown || rightAltDown) {
				keySelector += 2;
			}
			keyValue = keyData.meta[keySelector];
			canCancelStickyAlt = false;
			canCancelStickyShift = false;
			stickyAlt = false;
			stickyShift = false;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		}
		return assumingControl;
	}

	/**
	 * Consumes only shift and alt releases; every other key up returns false.
	 */
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean assumingControl = false;
		if (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT) {
			assumingControl = true;
			if (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_RIGHT) {
				rightShiftDown = false;
			}
			if (keyCode == android.view.KeyEvent.KEYCODE_SHIFT_LEFT) {
				leftShiftDown = false;
			}
			// Releasing shift while sticky is on arms the next shift press to cancel it; otherwise
			// the next press turns sticky on again.
			if (stickyShift) {
				canCancelStickyShift = true;
			} else {
				canCancelStickyShift = false;
			}

		} else if (keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT || keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT) {
			assumingControl = true;
			if (keyCode == android.view.KeyEvent.KEYCODE_ALT_RIGHT) {
				rightAltDown = false;
			}
			if (keyCode == android.view.KeyEvent.KEYCODE_ALT_LEFT) {
				leftAltDown = false;
			}
			if (stickyAlt) {
				canCancelStickyAlt = true;
			} else {
				canCancelStickyAlt = false;
			}
		}
		return assumingControl;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		director.queueEvent(new TouchEvent(event));
		try {
			// Pauses the calling thread after each touch for 750 ms divided by the frame rate,
			// capped at 100 ms; at 30 fps that is 25 ms.
			Thread.sleep(Math.min((int)(750.0F / Director.getActualFramerate()), 100));
		} catch (InterruptedException e) {
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Only the sign of each axis is kept, so any motion becomes a step of -1, 0 or 1.
		int dx = 0;
		int dy = 0;
		if (event.getX() < 0) {
			dx = -1;
		} else if (event.getX() > 0) {
			dx = 1;
		}
		if (event.getY() < 0) {
			dy = -1;
		} else if (event.getY() > 0) {
			dy = 1;
		}
		// A press without motion queues a click at once; moves are summed by appendTrackballEvent
		// and sent later by TrackballEvent.dispatchAppendedMove, at most one per 100 ms and scaled
		// by a fifth.
		if (dx == 0 && dy == 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				director.queueEvent(new TrackballEvent(TrackballEvent.CLICK, event.getEventTime(), 0, 0, 0));
			}
		} else {
			TrackballEvent.appendTrackballEvent(dx, dy);
		}
		return true;
	}

}
