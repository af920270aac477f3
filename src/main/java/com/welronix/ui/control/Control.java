package com.welronix.ui.control;

import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.Insets;
import com.welronix.util.Point;

/**
 * Base class for controls. Provides an interface to check for/set enabled state, as well as on-screen
 * {@link #STATE_NORMAL states}.
 */
public abstract class Control extends View {

	/**
	 * The low two bits hold exactly one of normal, focused, clicked or disabled, and the selected
	 * bit is separate, so every valid state lies in 0 to 7.
	 */
	public static final int STATE_NORMAL = 0; // Default
	public static final int STATE_SELECTED = 4;
	public static final int STATE_FOCUSED = 1;
	public static final int STATE_CLICKED = 2;
	public static final int STATE_DISABLED = 3;
	
	public static final int STATE_COUNT = 8;
	
	private static final String []STANDARD_STATE_NAMES = new String[] {
		"normal", "selected", "focused", "focusedSelected", "clicked", "clickedSelected", "disabled", "disabledSelected"
	};
	
	/**
	 * Must stay index-aligned with STANDARD_STATE_NAMES, since setupStateFromLayout pairs names[i]
	 * with states[i].
	 */
	private static final int []STANDARD_STATES = new int[] {
		STATE_NORMAL, STATE_SELECTED, STATE_FOCUSED, STATE_FOCUSED | STATE_SELECTED,
		STATE_CLICKED, STATE_CLICKED | STATE_SELECTED, STATE_DISABLED, STATE_DISABLED | STATE_SELECTED
	};

	private boolean selected = false;
	private boolean alterImageOnDisabled = false;
	private float setOpacity = 1;
	private boolean clicked;

	private static final Point.Int tempPoint = new Point.Int(0, 0);

	private boolean clickInternal() {
		// In click mode the clicked look is shown directly without setting the clicked field, so
		// the next refreshState, from touchUnclick or trackballUnclick, brings back the tracked
		// state.
		if (Director.usingClicks()) {
			// Show the clicked state without changing the tracked clicked flag.
			stateChanged((selected ? STATE_SELECTED : 0) | STATE_CLICKED);
		}
		return click();
	}

	/**
	 * Called when the Control is clicked. Default implementation returns false (no action taken). Override in subclasses to
	 * define behavior when the control is clicked. Return true if the event has been handled.
	 * 
	 * @return false
	 */
	public boolean click() {
		return false;
	}

	@Override
	protected void focusChanged(boolean isFocused) {
		super.focusChanged(isFocused);
		refreshState();
	}

	/**
	 * Returns whether this control has the alterImageOnDisabled flag.
	 * 
	 * @see #setAlterImageOnDisabled(boolean)
	 * @see #getOpacity()
	 */
	public boolean getAlterImageOnDisabled() {
		return alterImageOnDisabled;
	}

	/**
	 * Get the opacity of this control as set by {@link #setOpacity(float)}.
	 */
	@Override
	public float getOpacity() {
		return setOpacity;
	}

	/**
	 * Returns the state as a constant.
	 */
	public int getState() {
		// If control is disabled, set state to disabled.
		int state = isInteractionEnabled() ? (clicked ? STATE_CLICKED : isFocused() ? STATE_FOCUSED : STATE_NORMAL) : STATE_DISABLED;
		// We track selected even if not enabled.
		state |= selected ? STATE_SELECTED : 0;
		// Disabled overrides clicked and focused, and clicked overrides focused. Selected is kept
		// in every case, so a disabled, selected control reports 7.
		return state;
	}

	/**
	 * Normalizes a state to a valid state
	 * 
	 * @param state
	 *            A state representing states to which this Control can belong
	 * @return A valid state representing states to which this Control can belong
	 */
	protected int normalizeState(int state) {
		// Anything outside the eight combinations, including STATE_COUNT itself, falls back to
		// normal.
		if (state < 0 || state > 7) {
			state = STATE_NORMAL;
		}
		return state;
	}

	/**
	 * Returns a "lesser" state. I.e., the state is a set of bits representing the different states to which a Control can be set. A super-state is a
	 * state that has one bit less than the state (a clicked state falls back to the focused state). This method returns the super-state.
	 * If the state is the base state, 0 is returned.
	 * 
	 * 
	 * @param state
	 *            A state
	 * @return The super-state of the normalized state
	 */
	protected int getSuperState(int state) {
		int newState = STATE_NORMAL;

		state = normalizeState(state);

		// Selected is dropped only after the low bits reach normal, e.g. 6 (clicked, selected)
		// becomes 5, then 4, then 0. Disabled goes straight to normal rather than through focused.
		if ((state & 3) == STATE_CLICKED) {
			newState = (state & ~STATE_CLICKED) | STATE_FOCUSED;
		} else if ((state & 3) == STATE_FOCUSED) {
			newState = state & ~STATE_FOCUSED;
		} else if ((state & 3) == STATE_DISABLED) {
			newState = state & ~STATE_DISABLED;
		} else if ((state & STATE_SELECTED) != 0) {
			newState = state & ~STATE_SELECTED;
		}

		return newState;
	}

	/**
	 * Returns the selected state.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Loads the state of this object using the provided Layout dictionary. Default implementation does nothing.
	 * Return true if one or more state initializations were set.
	 * 
	 * @param setupDictionary
	 *            A Layout dictionary to use to set up the state.
	 * @param state
	 *            The state that is being set up.
	 * @return True if one or more state initializations were set.
	 */
	@SuppressWarnings("unused")
	protected boolean loadStateDictionary(LayoutDictionary setupDictionary, int state) {
		return false;
	}

	/**
	 * Initializes a state from a Layout dictionary. This method is called by {@link #setupStateFromLayout(LayoutDictionary, String[], int[])}. Override
	 * it in subclasses, and add any custom initializations. The possible states are defined by {@link #STATE_NORMAL} and are OR'd to form new states.
	 * Returns true if one or more states were set up.
	 * 
	 * @param setupDictionary
	 *            A Layout dictionary to use to set up the state, the super-dictionary
	 * @param thisStateDictionary
	 *            The sub-dictionary for the state being set up
	 * @param state
	 *            The state that is being set up.
	 * @return True if one or more states were set up.
	 * @see #loadStateDictionary(LayoutDictionary, int)
	 */
	protected boolean loadStateDictionary(LayoutDictionary setupDictionary, LayoutDictionary thisStateDictionary, int state) {
		return loadStateDictionary(thisStateDictionary, state);
	}

	/**
	 * Called when the state has changed. Implement in subclasses to update the appearance for the new state.
	 */
	protected abstract void stateChanged(int newState);

	/**
	 * Refreshes the state, should be called when any action occurs that would change the state. Calls
	 * {@link #stateChanged(int)} with {@link #getState() getState()}.
	 */
	protected void refreshState() {
		stateChanged(getState());
	}

	/**
	 * Sets the alterImageOnDisabled flag. If this flag is true, this control will automatically reduce the opacity when it is not enabled. This can be a
	 * space-saver by not needing to provide alternative images. Default is false.
	 * 
	 * @see #getAlterImageOnDisabled()
	 * @see #setOpacity(float)
	 */
	public void setAlterImageOnDisabled(boolean alterImageOnDisabled) {
		this.alterImageOnDisabled = alterImageOnDisabled;
		// Re-applying the stored opacity lets setOpacity recompute the displayed value under the
		// new flag.
		if (!isInteractionEnabled()) {
			if (this.alterImageOnDisabled) {
				setOpacity(setOpacity);
			} else {
				setOpacity(setOpacity);
			}
		}
	}

	/**
	 * Sets the enabled state. If the alterImageOnDisabled flag is set, the displayed opacity is halved while disabled.
	 * Calls {@link #refreshState()}.
	 * 
	 * @see #setOpacity(float)
	 */
	public void setInteractionEnabled(boolean enabled) {
		// The superclass call comes first so that refreshState, through getState, sees the new
		// enabled value.
		super.setInteractionEnabled(enabled);
		if (alterImageOnDisabled) {
			// Goes to the superclass directly so the requested opacity kept by setOpacity is not
			// overwritten, e.g. 0.8 is displayed as 0.4 while disabled.
			super.setOpacity(setOpacity * (enabled ? 1f : 0.5f));
		}
		refreshState();
	}

	@Override
	public void setOpacity(float opacity) {
		// Keeps the requested value so getOpacity returns it, not the halved value shown while
		// disabled.
		setOpacity = opacity;
		super.setOpacity((alterImageOnDisabled && !isInteractionEnabled()) ? opacity / 2f : opacity);
	}

	/**
	 * Sets the selected state. Calls {@link #refreshState()}. Default selected state is false.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		refreshState();
	}

	/**
	 * Sets this Control up based on the layout dictionary. Subclasses can override to do further customization. Default implementation calls
	 * {@link #setupStateFromLayout(LayoutDictionary, String[], int[])} with the standard state names.
	 * 
	 * <p>
	 * Looks for dictionary keys of the pattern:
	 * 
	 * <pre>
			normal : [
				// Key/value pairs
			],
			
			selected : [
				// Key/value pairs
			],
			
			focused : [
				// Key/value pairs
			],
			
			clicked : [
				// Key/value pairs
			],
			
			disabled : [
				// Key/value pairs
			]
	  </pre>
	 * 
	 */
	protected void setupStateFromLayout(LayoutDictionary dictionary) {
		setupStateFromLayout(dictionary, STANDARD_STATE_NAMES, STANDARD_STATES);
	}

	/**
	 * Sets this Control up based on the layout dictionary. Subclasses can override to do further customization. This method looks for up to
	 * STATE_{NORMAL, ..., DISABLED} sub-dictionaries named in the array.
	 */
	protected void setupStateFromLayout(LayoutDictionary dictionary, String[] names, int[] states) {
		// On a length mismatch nothing is loaded and alterImageOnDisabled is left unchanged.
		if (names.length != states.length) {
			System.out.println("State names and states must be the same length");
		} else {
			boolean disabledStateFound = false;
			if (dictionary != null) {
				for (int i = 0; i < states.length; i++) {
					LayoutDictionary subDict = dictionary.getDictionary(names[i]);
					boolean loaded = subDict != null && loadStateDictionary(dictionary, subDict, normalizeState(states[i]));
					// Only the exact disabled entry counts, so a "disabledSelected" dictionary
					// alone does not turn off automatic dimming.
					if (states[i] == STATE_DISABLED) {
						disabledStateFound = loaded;
					}
				}
			}
			// Also becomes true when dictionary is null. The field is set directly, so the
			// displayed opacity is not recalculated here.
			alterImageOnDisabled = !disabledStateFound;
		}

	}

	@Override
	public boolean touchCancel(TouchEvent.Touch[] touches, TouchEvent event) {
		clicked = false;
		refreshState();
		return true;
	}

	@Override
	public boolean touchClick(TouchEvent event) {
		if (Director.usingClicks()) {
			return clickInternal();
		}
		return false;
	}

	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		// Without clicks the clicked field follows the press and is cleared again by touchUp or
		// touchCancel.
		if (!Director.usingClicks()) {
			clicked = true;
			refreshState();
		}
		return true;
	}

	@Override
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		Point point = touch.getLocationInView(this, tempPoint);
		boolean newClicked;
		Insets.Int boost = getClickAreaPadding();
		// The padded area is checked first, with the plain bounds as fallback. Edges are
		// inclusive, so a point with x equal to the width still counts.
		if (boost != null && point.getX() >= -boost.left && point.getY() >= -boost.top && point.getX() <= getWidth() + boost.right && point.getY() <= getHeight() + boost.bottom) {
			newClicked = true;
		} else {
			newClicked = point.getX() >= 0 && point.getY() >= 0 && point.getX() <= getWidth() && point.getY() <= getHeight();
		}

		// Refreshes only when the touch crosses the boundary, not on every move.
		if (clicked != newClicked) {
			clicked = newClicked;
			refreshState();
		}
		return true;
	}

	@Override
	public boolean touchUnclick(TouchEvent event) {
		if (Director.usingClicks()) {
			refreshState();
		}
		return true;
	}

	@Override
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		if (!Director.usingClicks()) {
			clicked = false;
			// The state is refreshed to unclicked before click() runs, so a click handler sees the
			// released state.
			refreshState();
			Point point = touch.getLocationInView(this, tempPoint);

			Insets.Int boost = getClickAreaPadding();
			if (boost != null && point.getX() >= -boost.left && point.getY() >= -boost.top && point.getX() <= getWidth() + boost.right
					&& point.getY() <= getHeight() + boost.bottom) {
				return clickInternal();
			}
			if (point.getX() >= 0 && point.getY() >= 0 && point.getX() <= getWidth() && point.getY() <= getHeight()) {
				return clickInternal();
			}

		}

		// Reached in click mode, or when the release lies outside both hit areas.
		return super.touchUp(touch, event);
	}

	@Override
	public boolean trackballClick(TrackballEvent event) {
		return clickInternal();
	}

	@Override
	public boolean trackballUnclick(TrackballEvent event) {
		refreshState();
		return true;
	}

}
