package com.welronix.ui.event;

import com.welronix.ui.View;

public class KeyEvent extends Event {
	/**
	 * This equals '\n', which DirectorEventHandler sends for Enter.
	 */
	public static final int KEY_ENTER = 0x0A;
	public static final int KEY_ESCAPE = 0x04;
	/**
	 * Backspace and delete share 0x7F, so a listener cannot tell them apart.
	 */
	public static final int KEY_BACKSPACE = 0x7F;
	public static final int KEY_DELETE = 0x7F;
	/**
	 * This is not Android's KEYCODE_MENU. DirectorEventHandler maps the menu key to this value.
	 */
	public static final int KEY_MENU = 149;
	/**
	 * The constants from here down are Android key codes, a separate number space from the
	 * character values above. DirectorEventHandler compares the volume codes against the raw
	 * keyCode.
	 */
	public static final int KEY_UP = android.view.KeyEvent.KEYCODE_DPAD_UP;
	public static final int KEY_DOWN = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int KEY_LEFT = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int KEY_RIGHT = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int KEY_FIRE = android.view.KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int KEY_VOLUME_UP = android.view.KeyEvent.KEYCODE_VOLUME_UP;
	public static final int KEY_VOLUME_DOWN = android.view.KeyEvent.KEYCODE_VOLUME_DOWN;

	private char character;
	private char altedChar;

	/**
	 * Represents a key event.
	 * 
	 * @param character
	 *            The character received for the event, or a special character
	 *            (like KeyEvent.KEY_ENTER), depending on the key pressed
	 * @param altedChar
	 *            The alternate character of the pressed key
	 * @param timestampMillis
	 *            Time of occurrence in milliseconds
	 */
	public KeyEvent(char character, char altedChar, long timestampMillis) {
		super(timestampMillis);
		this.character = character;
		this.altedChar = altedChar;
	}

	@Override
	public boolean dispatch(View scene) {
		return scene.keyEvent(this);
	}

	public char getAltedChar() {
		return altedChar;
	}

	/**
	 * Returns the associated character for the key press.
	 * 
	 * @return The character received for the event, or a special character
	 *         (like KeyEvent.KEY_ENTER), depending on the key pressed.
	 */
	public char getCharacter() {
		return character;
	}
}
