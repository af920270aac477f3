/*
 * A focusable on/off control whose look in each state comes from layout properties: the
 * "ui.Switch" defaults merged with an optional named style, read from their "states" dictionary.
 * Each loaded state stores an image and an offset for one child sprite, and a state change copies
 * that pair onto the sprite. Clicking flips the selection and then tells the listener, while setOn
 * and the constructor change the selection without notifying it.
 */
package com.welronix.ui.control;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class Switch extends Control {
	private Listener listener;
	/**
	 * Indexed by state number; a slot stays null until loadStateDictionary fills it.
	 */
	protected StateInfo[] states = new StateInfo[STATE_COUNT];
	protected Sprite switchImage;
	protected final String style;

	public Switch(boolean on) {
		this(on, null);
	}

	public Switch(boolean on, String style) {
		this.style = style;
		setFocusable(true);
		// stateChanged writes the sprite's image and position, so the sprite must exist before
		// setupNode or setSelected can change state.
		switchImage = new Sprite();
		addChild(switchImage);
		setupNode();
		setSelected(on);
	}

	private void setupNode() {
		LayoutDictionary settingPropertiesForStyle = Layout.getDefaultProperties().getChildDictionary(style, false);
		LayoutDictionary properties = Layout.getDefaultProperties().getChildDictionary("ui.Switch", true);
		properties = properties.getMergedDictionary(settingPropertiesForStyle);

		properties = properties.getDictionary("states");

		setupStateFromLayout(properties);
		refreshState();
		sizeToFit();
	}

	@Override
	public boolean click() {
		setSelected(!isSelected());
		if (listener != null) {
			listener.switchToggled(this);
		}
		return true;
	}

	protected StateInfo createStateInfo() {
		return new StateInfo();
	}

	public boolean isOn() {
		return isSelected();
	}

	@Override
	protected void layout() {
		super.layout();
		// Re-reads the layout properties on every layout pass, so the state images are rebuilt
		// each time.
		setupNode();
	}

	@Override
	protected boolean loadStateDictionary(LayoutDictionary dictionary, LayoutDictionary state, int stateInt) {
		if (states[stateInt] == null) {
			states[stateInt] = createStateInfo();
		}
		states[stateInt].switchImage = state.getImage("switchImage");
		states[stateInt].switchPosition = state.getPoint("switchPosition", Point.POINT_ZERO);
		// True only when the state names an image; a missing position defaults to zero.
		return states[stateInt].switchImage != null;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setOn(boolean pOn) {
		setSelected(pOn);
	}

	@Override
	protected void stateChanged(int state) {
		StateInfo info = states[normalizeState(state)];
		if (info != null) {
			switchImage.setImage(info.switchImage);
			switchImage.setPosition(info.switchPosition);
		} else if (state != STATE_NORMAL) {
			// fall back to the parent state's look
			stateChanged(getSuperState(state));
		}
	}

	public interface Listener {
		public void switchToggled(Switch settingSwitch);
	}

	protected static class StateInfo {
		public Image switchImage;
		public Point switchPosition;
		public StateInfo() {
		}
	}
}
