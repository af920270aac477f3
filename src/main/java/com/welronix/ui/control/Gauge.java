package com.welronix.ui.control;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * A Gauge is a slider which allows the user to choose a value within a
 * pre-defined range.
 * <p>
 * The following Layout dictionary keys are read by Gauge:
 * <dl>
 * <dt>states = { (string) = {...}, ...};
 * <dd> State dictionary
 * <dt>&nbsp;&nbsp;&nbsp;&nbsp;(state name) = {...};
 * <dd>State name dictionary
 * <dt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;background = anExample;
 * <dd>Background Image of the gauge
 * <dt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;activeBackground = anExample;
 * <dd>Image Representing when the slide is active
 * <dt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;thumb = anExample;
 * <dd>Image Representing the Thumb image
 * <dt>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;thumbInsets = anExample;
 * <dd>Used to concave the thumbs edges into the background images edges
 * </dl>
 */
public class Gauge extends Control {

	/**
	 * Shared by every Gauge, so a touch location read into it stays valid only until the next
	 * touch call on any gauge.
	 */
	private static final Point.Int tmpPoint = new Point.Int(0, 0);
	
	/**
	 * The value field holds a fraction from 0 to 1 of the min..max range, not the user value. For
	 * example, min 10, max 20 and user value 15 give 0.5.
	 */
	private double						min, max, value;
	private boolean						continuous;
	protected Sprite					backgroundImage, activeBackgroundImage, thumbImage;
	protected StateInfo					states[]	= new StateInfo[STATE_COUNT];

	protected Image						currentBackground, currentActiveBackground;
	protected Vector					listeners;

	protected int						sliderWidth;
	protected final String				style;

	private int							thumbInsetBottom;
	private int							thumbInsetLeft;
	private int							thumbInsetRight;
	private int							thumbInsetTop;

	/**
	 * Listener interface for listening for changed events
	 */
	public static interface Listener {

		abstract void gaugeChanged(Gauge source);
	}

	protected class StateInfo {

		public Image			backgroundImage;
		public Image			activeBackgroundImage;
		public Image			thumb;
		public Insets.Int		thumbInsets;
	}

	public Gauge(Point position, double value) {
		this(position, value, null);
	}

	public Gauge(Point position, double value, double min, double max) {
		this(position, value, min, max, null);
	}

	public Gauge(Point position, double value, double min, double max, String style) {
		super();
		this.style = style;
		setFocusable(true);
		// An equal min and max would make the fraction divide by zero, so it is rejected here.
		if (min >= max) {
			throw new IllegalArgumentException("Gauge minimum must be less than maximum");
		}
		this.min = min;
		this.max = max;
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}
		if (position != null) {
			setPosition(position);
		}
		// The value is clamped before normalizing, so the stored fraction starts within 0..1.
		this.value = (value - min) / (max - min);

		backgroundImage = new Sprite();
		activeBackgroundImage = new Sprite();
		thumbImage = new Sprite();
		addChild(backgroundImage);
		addChild(activeBackgroundImage);
		addChild(thumbImage);
		setupNode();
	}

	public Gauge(Point position, double value, String style) {
		this(position, value, 0, 1, style);
	}

	private void setupNode() {
		// The style's own dictionary is merged over the "ui.Gauge" base, so a style only needs to
		// list the keys it changes.
		LayoutDictionary defaultDictionary = Layout.getDefaultProperties().getChildDictionary(style, false);
		LayoutDictionary baseDictionary = Layout.getDefaultProperties().getChildDictionary("ui.Gauge", true);
		LayoutDictionary mergedDictionary = baseDictionary.getMergedDictionary(defaultDictionary);
		LayoutDictionary states = mergedDictionary.getDictionary("states");

		setupStateFromLayout(states);
		currentBackground = getBackgroundForState(STATE_NORMAL);
		// The normal state is the last fallback for every state, so it must supply a background.
		if (currentBackground == null) {
			throw new RuntimeException("Invalid Guage layout: you MUST define a background for the normal state. Layout dictionary dump: "
					+ states);
		} else {
			backgroundImage.setImage(currentBackground);
			// The thumb travels across the normal background's width. stateChanged recomputes this
			// width from the new state's image.
			sliderWidth = backgroundImage.getWidth();
		}
		currentActiveBackground = getActiveBackgroundForState(STATE_NORMAL);
		activeBackgroundImage.setImage(currentActiveBackground);
		Image curThumb = getThumbForState(STATE_NORMAL);
		if (curThumb == null) {
			throw new RuntimeException("Invalid Guage layout: you MUST define a background for the thumb. Layout dictionary dump: " + states);
		} else {
			thumbImage.setImage(curThumb);
		}
		Insets.Int curThumbInsets = getThumbInsetForState(STATE_NORMAL);
		if (curThumbInsets == null) {
			thumbInsetRight = thumbInsetLeft = thumbInsetBottom = thumbInsetTop = 0;
		} else {
			thumbInsetTop = curThumbInsets.top;
			thumbInsetLeft = curThumbInsets.left;
			thumbInsetBottom = curThumbInsets.bottom;
			thumbInsetRight = curThumbInsets.right;
		}
		// This is how far half the thumb overhangs past the background edge once the inset is
		// subtracted, floored at 0 below. For example, a 30 px thumb with a right inset of 5 adds
		// 10 px on the right.
		int deltaWidthRight = thumbImage.getWidth() / 2 - thumbInsetRight;
		int deltaWidthLeft = thumbImage.getWidth() / 2 - thumbInsetLeft;
		int deltaHeightBottom = ((thumbImage.getHeight() - backgroundImage.getHeight()) / 2) + thumbInsetBottom;
		int deltaHeightTop = ((thumbImage.getHeight() - backgroundImage.getHeight()) / 2) + thumbInsetTop;

		if (deltaWidthRight < 0)
			deltaWidthRight = 0;
		if (deltaWidthLeft < 0)
			deltaWidthLeft = 0;
		if (deltaHeightBottom < 0)
			deltaHeightBottom = 0;
		if (deltaHeightTop < 0)
			deltaHeightTop = 0;
		int totalWidth = backgroundImage.getWidth() + deltaWidthRight + deltaWidthLeft;
		int totalHeight = backgroundImage.getHeight() + deltaHeightBottom + deltaHeightTop;
		Rect.Float rect = new Rect.Float(getX(), getY(), totalWidth, totalHeight);
		// Both backgrounds are shifted by the left overhang so that a thumb at value 0 still lies
		// inside the gauge's rect.
		backgroundImage.setPosition(deltaWidthLeft, deltaHeightBottom);
		activeBackgroundImage.setPosition(deltaWidthLeft, deltaHeightBottom);
		thumbImage.setY(thumbInsetTop);
		setRect(rect);
		setThumb();
	}

	/**
	 * Add a change listener to this gauge.
	 * 
	 * @param listener
	 *            a Gauge.Listener interface that will be notified when the
	 *            gauge value is changed.
	 */
	public void addListener(Listener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
	}

	/**
	 * Receive the click event for the gauge. Toggles the selection.
	 */
	public boolean click() {
		// While selected, the trackball drives the value and the thumb is drawn at half opacity.
		// Listeners hear of the change only when the selection is toggled off.
		setSelected(!isSelected());
		thumbImage.setOpacity(isSelected() ? .5f : 1.0f);
		if (!isSelected()) {
			notifyChanged();
		}
		return true;
	}

	protected StateInfo createStateInfo() {
		return new StateInfo();
	}

	protected Image getActiveBackgroundForState(int state) {
		Image activeBackgroundForState = getActiveBackgroundForStateOrNull(state);
        // A state with no active background falls back to its plain background.
        return activeBackgroundForState == null ? getBackgroundForState(state) : activeBackgroundForState;
	}

	protected Image getActiveBackgroundForStateOrNull(int state) {
		StateInfo stateInfo = states[normalizeState(state)];
        // A missing entry falls back to the super state, recursing until STATE_NORMAL, where null
        // is returned.
        return stateInfo == null || stateInfo.activeBackgroundImage == null ? state == STATE_NORMAL ? null : getActiveBackgroundForStateOrNull(getSuperState(state)) : stateInfo.activeBackgroundImage;
	}

	protected Image getBackgroundForState(int state) {
		StateInfo stateInfo = states[normalizeState(state)];
        return stateInfo == null || stateInfo.backgroundImage == null ? state == STATE_NORMAL ? null : getBackgroundForState(getSuperState(state)) : stateInfo.backgroundImage;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	protected Image getThumbForState(int state) {
		StateInfo stateInfo = states[normalizeState(state)];
        return stateInfo == null || stateInfo.thumb == null ? state == STATE_NORMAL ? null : getThumbForState(getSuperState(state)) : stateInfo.thumb;
	}

	protected Insets.Int getThumbInsetForState(int state) {
		StateInfo stateInfo = states[normalizeState(state)];
        return stateInfo == null || stateInfo.thumbInsets == null ? state == STATE_NORMAL ? null : getThumbInsetForState(getSuperState(state)) : stateInfo.thumbInsets;
	}

	/**
	 * Get the selected value of the gauge.
	 */
	public double getValue() {
		return this.value * (this.max - this.min) + this.min;
	}

	/**
	 * 
	 * @return if the gauge knobs are being pulled it could notify continuously.
	 */
	public boolean isContinuous() {
		return continuous;
	}

	/**
	 * Call this when the layout of the node has changed.
	 */
	protected void layout() {
		super.layout();
		setupNode();
	}

	protected boolean loadStateDictionary(LayoutDictionary defaults, LayoutDictionary states, int state) {
        // Every key is reassigned on each load, so a key absent from the dictionary clears any
        // earlier value to null.
        if (this.states[state] == null) {
            this.states[state] = createStateInfo();
        }
		this.states[state].backgroundImage = states.getImage("background");
		this.states[state].activeBackgroundImage = states.getImage("activeBackground");
		this.states[state].thumb = states.getImage("thumb");
		this.states[state].thumbInsets = Insets.toInt(states.getInsets("thumbInsets"));
		return true;
	}

	protected void notifyChanged() {
		if (listeners != null) {
			int len = listeners.size();
			for (int i = 0; i < len; i++) {
				((Listener)listeners.elementAt(i)).gaugeChanged(this);
			}
		}
	}

	/**
	 * 
	 * @param continuous
	 *            The gauge can be set to notify continously to listeners
	 */
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	/**
	 * 
	 * @param max
	 *        Maximum value the gauge can be set to.
	 */
	public void setMax(double max) {
		// The current user value is kept in absolute units across the range change, clamped, and
		// then re-expressed as a fraction of the new range.
		double current = getValue();
		this.max = max;
		if (min > max) {
			min = max;
		}
		if (current > max) {
			current = max;
		}
		// When min equals max, the fraction is forced to 0 instead of dividing by zero.
		value = max > min ? (current - min) / (max - min) : 0;
		setThumb();
	}

	/**
	 * 
	 * @param min
	 *        Minimum value the gauge can be set to.
	 */
	public void setMin(double min) {
		double current = getValue();
		this.min = min;
		if (max < min) {
			max = min;
		}
		if (current < min) {
			current = min;
		}
		value = max > min ? (current - min) / (max - min) : 0;
		setThumb();
	}

	/**
	 * Moves the thumb to represent the current value.
	 */
	protected void setThumb() {
		int activeX = activeBackgroundImage.getX();
		// The thumb centre maps the fraction onto the background width minus both insets. For
		// example, width 200, insets 10 and 10, and value 0.5 give activeX + 10 + 90 = activeX +
		// 100.
		int x = (int)(activeX + thumbInsetLeft + (float)(sliderWidth - thumbInsetLeft - thumbInsetRight) * (float)(this.value));
		thumbImage.setPosition(x - thumbImage.getWidth() / 2, thumbInsetTop);
		// The active image is cropped from the right so it shows only up to the thumb centre.
		activeBackgroundImage.setCrop(0, Math.max(currentActiveBackground.getWidth() - x + activeX, 0), 0, 0);
		// The plain background is cropped on the left and moved to the thumb, so it covers the
		// part after the thumb.
		backgroundImage.setCrop(Math.max(x - activeX, 0), 0, 0, 0);
		backgroundImage.setX(x);
	}

	/**
	 * Sets the value of the gauge.
	 * 
	 * @param value
	 *        Between min/max double sets the value and updates the gauges
	 *            visual
	 */
	public void setValue(double value) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		this.value = (value - min) / (max - min);
		setThumb();
	}

	protected void setValue(Point location) {
		double oldValue = value;
		// The inverse of the mapping in setThumb, from a touch x back to a fraction, clamped to
		// 0..1 below.
		value = (location.getXf() - activeBackgroundImage.getX() - thumbInsetLeft) / (float)(sliderWidth - thumbInsetLeft - thumbInsetRight);
		if (value < 0) {
			value = 0;
		}
		if (value > 1) {
			value = 1;
		}
		// Listeners are notified during a drag only in continuous mode, and only when the fraction
		// actually moved. touchUp always notifies.
		if (oldValue != value) {
			setThumb();
			if (continuous) {
				notifyChanged();
			}
		}
	}

	protected void stateChanged(int state) {
		backgroundImage.setImage(getBackgroundForState(state));
		activeBackgroundImage.setImage(getActiveBackgroundForState(state));
		thumbImage.setImage(getThumbForState(state));
		Insets.Int curThumbInsets = getThumbInsetForState(state);
		if (curThumbInsets == null) {
			thumbInsetRight = thumbInsetLeft = thumbInsetBottom = thumbInsetTop = 0;
		} else {
			thumbInsetTop = curThumbInsets.top;
			thumbInsetLeft = curThumbInsets.left;
			thumbInsetBottom = curThumbInsets.bottom;
			thumbInsetRight = curThumbInsets.right;
		}
		sliderWidth = backgroundImage.getWidth();
		setThumb();
	}

	/**
	 * Sets the value from the touch location.
	 */
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		setValue(touch.getLocationInView(this, tmpPoint));
		return true;
	}

	/**
	 * Sets the value from the touch location while dragging.
	 */
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		setValue(touch.getLocationInView(this, tmpPoint));
		return true;
	}

	/**
	 * Notifies the listeners when the touch ends.
	 */
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		notifyChanged();
		return true;
	}

	/**
	 * The number of segments in a Gauge that you need to travel across to
	 * traverse the whole thing when controlled by a trackball.
	 */
	public static final double	SEGMENTS_FOR_TRACKBALL	= 20;

	/**
	 * Allow the trackball to increment or decrement the value in the gauge.
	 */
	public boolean trackballMove(TrackballEvent event) {
		boolean ret;
		if (isSelected()) {
			float dx = event.getDX();
			float dy = event.getDY();
			// Mostly vertical motion ends trackball editing and returns false instead of moving
			// the value.
			if (Math.abs(dy) > Math.abs(dx)) {
				click();
				ret = false;
			} else {
				// Each unit of horizontal motion moves 1/20 of the range. For example, dx 2 adds
				// 0.1 to the fraction.
				value += (dx / SEGMENTS_FOR_TRACKBALL);
				if (value < 0)
					value = 0;
				else if (value > 1)
					value = 1;
				setThumb();
				if (continuous) {
					notifyChanged();
				}
				ret = true;
			}
		} else {
			ret = super.trackballMove(event);
		}
		return ret;
	}
}
