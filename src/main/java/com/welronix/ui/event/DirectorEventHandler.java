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
		KeyCharacterMap.KeyData keyData = new KeyCharacterMap.KeyData();
		if (event.getKeyData(keyData)) {
			altedChar = keyData.meta[2];
		}

		char keyValue = 0;
		if (keyCode == 59 || keyCode == 60) {
			assumingControl = true;
			leftShiftDown |= (keyCode == 59);
			rightShiftDown |= (keyCode == 60);
			stickyShift = canCancelStickyShift ? false : true;
		} else if (keyCode == 58 || keyCode == 57) {
			assumingControl = true;
			leftAltDown |= (keyCode == 57);
			rightAltDown |= (keyCode == 58);
			stickyAlt = canCancelStickyAlt ? false : true;
		} else if (keyCode == 4) {
			assumingControl = true;
			keyValue = (char)keyCode;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == 66) {
			assumingControl = true;
			keyValue = '\n';
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == 82) {
			assumingControl = true;
			keyValue = (char) 149;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == 67) {
			assumingControl = true;
			keyValue = (char) 127;
			director.queueEvent(new KeyEvent(keyValue, altedChar, event.getEventTime()));
		} else if (keyCode == 23) {
			assumingControl = true;
			director.queueEvent(new TrackballEvent(TrackballEvent.CLICK, event.getEventTime(), 0, 0, 0));
		} else if (keyCode == 20 || keyCode == 19 || keyCode == 21 || keyCode == 22) {
			assumingControl = true;
			float dx = 0;
			float dy = 0;
			if (keyCode == 21) {
				dx = -1;
			} else if (keyCode == 22) {
				dx = 1;
			}
			if (keyCode == 19) {
				dy = -1;
			} else if (keyCode == 20) {
				dy = 1;
			}
			director.queueEvent(new TrackballEvent(TrackballEvent.MOVE, event.getEventTime(), 0, dx, dy));
		} else if (keyCode == KeyEvent.KEY_VOLUME_DOWN || keyCode == KeyEvent.KEY_VOLUME_UP) {
			assumingControl = false;
			ConcreteApplication.getConcreteApplication().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			if (event.getUnicodeChar() == 0) {
				return false;
			}
			assumingControl = true;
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

	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean assumingControl = false;
		if (keyCode == 59 || keyCode == 60) {
			assumingControl = true;
			if (keyCode == 60) {
				rightShiftDown = false;
			}
			if (keyCode == 59) {
				leftShiftDown = false;
			}
			if (stickyShift) {
				canCancelStickyShift = true;
			} else {
				canCancelStickyShift = false;
			}

		} else if (keyCode == 58 || keyCode == 57) {
			assumingControl = true;
			if (keyCode == 58) {
				rightAltDown = false;
			}
			if (keyCode == 57) {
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
			Thread.sleep(Math.min((int)(750.0F / Director.getActualFramerate()), 100));
		} catch (InterruptedException e) {
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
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
