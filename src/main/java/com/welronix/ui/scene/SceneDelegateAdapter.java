package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * This class implements all the methods of the Scene delegate and allows
 * subclasses to easily override the desired events they wish to be notified on
 * without pulling in the other methods.
 */
public class SceneDelegateAdapter implements SceneDelegate {
	public boolean enterPressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean escapePressed(Scene scene, KeyEvent event) {
		return false;
	}

	@Override
	public boolean keyEvent(Scene scene, KeyEvent event) {
		boolean retValue = false;

		// escape, return and menu keys
		switch (event.getCharacter()) {
			case '\u0004':
				retValue = escapePressed(scene, event);
				break;
			case '\n':
				retValue = enterPressed(scene, event);
				break;
			case '\u0095':
				retValue = menuPressed(scene, event);
				break;
		}

		return retValue;
	}

	public boolean menuPressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean touchClick(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	@Override
	public boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		boolean retValue = false;

		// 0 = down, 1 = up, 2 = move
		switch (event.getType()) {
			case 0:
				retValue = touchDown(scene, touches, event);
				break;
			case 1:
				retValue = touchUp(scene, touches, event);
				break;
			case 2:
				retValue = touchMove(scene, touches, event);
				break;
		}

		return retValue;
	}

	public boolean touchMove(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchUnclick(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchUp(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean trackballClick(Scene scene, TrackballEvent event) {
		return false;
	}

	@Override
	public boolean trackballEvent(Scene scene, TrackballEvent event) {
		boolean retValue = false;

		// 1 = click, 2 = unclick, 3 = move
		switch (event.getType()) {
			case 1:
				retValue = trackballClick(scene, event);
				break;
			case 2:
				retValue = trackballUnclick(scene, event);
				break;
			case 3:
				retValue = trackballMove(scene, event);
				break;
		}

		return retValue;
	}

	public boolean trackballMove(Scene scene, TrackballEvent event) {
		return false;
	}

	public boolean trackballUnclick(Scene scene, TrackballEvent event) {
		return false;
	}

	public boolean unhandledEnterPressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean unhandledEscapePressed(Scene scene, KeyEvent event) {
		return false;
	}

	@Override
	public boolean unhandledKeyEvent(Scene scene, KeyEvent event) {
		boolean retValue = false;

		// escape, return and menu keys
		switch (event.getCharacter()) {
			case '\u0004':
				retValue = unhandledEscapePressed(scene, event);
				break;
			case '\n':
				retValue = unhandledEnterPressed(scene, event);
				break;
			case '\u0095':
				retValue = unhandledMenuPressed(scene, event);
				break;
		}

		return retValue;
	}

	public boolean unhandledMenuPressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean unhandledTouchClick(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	@Override
	public boolean unhandledTouchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		boolean retValue = false;

		// 0 = down, 1 = up, 2 = move
		switch (event.getType()) {
			case 0:
				retValue = unhandledTouchDown(scene, touches, event);
				break;
			case 1:
				retValue = unhandledTouchUp(scene, touches, event);
				break;
			case 2:
				retValue = unhandledTouchMove(scene, touches, event);
				break;
		}

		return retValue;
	}

	public boolean unhandledTouchMove(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchUnclick(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTouchUp(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean unhandledTrackballClick(Scene scene, TrackballEvent event) {
		return false;
	}

	@Override
	public boolean unhandledTrackballEvent(Scene scene, TrackballEvent event) {
		boolean retValue = false;

		// 1 = click, 2 = unclick, 3 = move
		switch (event.getType()) {
			case 1:
				retValue = unhandledTrackballClick(scene, event);
				break;
			case 2:
				retValue = unhandledTrackballUnclick(scene, event);
				break;
			case 3:
				retValue = unhandledTrackballMove(scene, event);
				break;
		}

		return retValue;
	}

	public boolean unhandledTrackballMove(Scene scene, TrackballEvent event) {
		return false;
	}

	public boolean unhandledTrackballUnclick(Scene scene, TrackballEvent event) {
		return false;
	}

	@Override
	public void update(Scene scene, float dt) {
	}
}
