package com.welronix.bubblepopper_mcg.game.tutorial;

import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * PopupMessage implements a pop-up text box, with a fancy little arrow
 * pointing towards an interesting thing.
 * Can optionally be set to be dismissed when tapped.
 */
public class PopupMessage extends View {

	public static final int NO_ANIMATION = 0x0;
	public static final int ANIMATE_FADE_IN = 0x1;
	public static final int ANIMATE_SLIDE_IN = 0x2;
	public static final int ANIMATE_FULL_SLIDE_IN = 0x4 | ANIMATE_SLIDE_IN;
	public static final int ANIMATE_SLIDE_IN_TOO_FAR = 0x8 | ANIMATE_SLIDE_IN;

	public static final int ARROW_ANY = 0xf;
	public static final int ARROW_VERTICAL = 0xc;	// up | down
	public static final int ARROW_HORIZONTAL = 0x3;	// left | right
	public static final int ARROW_LEFT = 0x1;
	public static final int ARROW_RIGHT = 0x2;
	public static final int ARROW_UP = 0x4;
	public static final int ARROW_DOWN = 0x8;

	private boolean dismissOnTap;
	private boolean dismissOnTrackballClick;
	private Point center;
	private ExpandingImageView background;
	private Label label;
	private Sprite arrow;
	private View parent;
	private int arrowDir;
	private Runnable postCall;
	private Rect pointingAt;
	private String style;

	/**
	 * Convenience contructor, without a style string
	 */
	public PopupMessage(String text, View parent, Rect pointingAt, Runnable postCall) {
		this(text, parent, pointingAt, null, postCall);
	}
	
	public PopupMessage(String text, View parent, Rect pointingAt, String style, Runnable postCall) {
		// 15 equals ARROW_ANY, so any direction is allowed.
		this(text, parent, pointingAt, style, 15, postCall);
	}

	/**
	 * Extra constructor: specify a preferred arrow direction - one or more simple direction flags, or'd together
	 */
	public PopupMessage(String text, View parent, Rect pointingAt, String style, int preferredArrowDirection,
			Runnable postCall)
	{
		this.style = style;
		this.pointingAt = pointingAt;
		this.parent = parent;
		this.arrowDir = preferredArrowDirection;
		background = new ExpandingImageView();
		label = new Label(text);
		label.setAlignment(AnchorAlignment.CENTER);
		label.setWraps(true);
		arrow = new Sprite();
		// Touches reach the popup only after setAutoDismissOnTap or
		// setAutoDismissOnTrackballClick.
		setInteractionEnabled(false);
		addChild(background);
		addChild(arrow);
		addChild(label);
		// Layout reads parent, pointingAt, style and arrowDir, so these are assigned first.
		setupPointingNode();
		this.postCall = postCall;
	}

	/**
	 * Convenience contructor, without a style string
	 */
	public PopupMessage(String text, View parent, Point popupPosition, Runnable postCall) {
		this(text, parent, popupPosition, null, postCall);
	}

	/**
	 * Generic popup without an arrow; pass null to display it in the center of the parent view.
	 */
	public PopupMessage(String text, View parent, Point popupPosition, String style, Runnable postCall) {
		Point apparentPosition = popupPosition;
		if (apparentPosition == null) {
			// A null position centers the popup in the parent.
			apparentPosition = new Point.Float(parent.getWidthf() / 2, parent.getHeightf() / 2);
		}
		this.style = style;
		this.center = apparentPosition;
		this.parent = parent;
		this.background = new ExpandingImageView();
		label = new Label(text);
		label.setAlignment(AnchorAlignment.CENTER);
		label.setWraps(true);
		setInteractionEnabled(false);
		addChild(background);
		addChild(label);
		setupGenericNode();
		this.postCall = postCall;
	}

	private void setupPointingNode() {
		int vShadowOffset, hShadowOffset;

		LayoutDictionary defaultProperties = Layout.getDefaultProperties().getChildDictionary("ui.PopupMessage", true);
		// Allow a style parameter to alter layout properties
		if (style != null) {
			LayoutDictionary additionalProperties = Layout.getDefaultProperties().getChildDictionary(style, false);
			if (additionalProperties != null) {
				defaultProperties = defaultProperties.getMergedDictionary(additionalProperties);
			}
		}
		LayoutDictionary dict = defaultProperties.getDictionary("background");
		background.setImage(Image.getImage(dict.getString("imageRect")));
		Insets insets = dict.getInsets("insets");
		background.setStaticEdgeInsets(insets);
		boolean tile = dict.getBoolean("tile", false);
		// Fill mode 1 tiles the image, 0 does not.
		background.setFillMode(tile? 1: 0);
		
		dict = defaultProperties.getDictionary("label");
		label.setFont(dict.getFont("font"));
		Insets textInsets = dict.getInsets("insets", insets);
		// can't modify 'insets' instance, must use a copy
		if (textInsets == insets) {
			textInsets = Insets.clone(textInsets);
		}
		// negate all insets, gah
		textInsets.setLeft(-textInsets.getLeftf());
		textInsets.setRight(-textInsets.getRightf());
		textInsets.setTop(-textInsets.getTopf());
		textInsets.setBottom(-textInsets.getBottomf());
		float sizeRatio = dict.getFloat("sizeRatio", 7f);
		float resizeAmount = dict.getFloat("resizeAmount", 0.75f);
		// The loop below shrinks the width by this factor on each pass. A value of 1 or more would
		// never shrink it, and 0 or less would give a zero or negative width.
		if (resizeAmount <= 0f || resizeAmount >= 1f) {
			resizeAmount = 0.75f;
		}

		dict = defaultProperties.getDictionary("arrow");
		Insets arrowInsets = dict.getInsets("insets");
		arrow.setImageName(dict.getString("arrowImage"));
		Point shadowOffset = dict.getPoint("shadowOffset");

		float arrowLength = arrow.getHeight();
		float verticalFiller = -textInsets.getTop() - textInsets.getBottom() + arrowLength;
		float horizFiller = -textInsets.getLeft() - textInsets.getRight() + arrowLength;
		// Each space is an area: the parent's width or height times the room left beside the
		// target after the text padding and arrow. For example, a 480-wide parent, a target at y
		// 100 and a vertical filler of 40 give 480 * 60 = 28800 above.
		float aboveSpace = parent.getWidth() * (pointingAt.getY() - verticalFiller + arrowInsets.getBottom());
		float belowSpace = parent.getWidth() * (parent.getHeight() - pointingAt.bottomEdge() - verticalFiller + arrowInsets.getTop());
		float leftSpace = parent.getHeight() * (pointingAt.getX() - horizFiller + arrowInsets.getRight());
		float rightSpace = parent.getHeight() * (parent.getWidth() - pointingAt.rightEdge() - horizFiller + arrowInsets.getLeft());

		ConcreteFont font = label.getFont();
		// yuck, very unscientific formula
		float idealLabelSpace = font.getHeight() * font.stringWidth(label.getText());
		boolean hasAbove = (aboveSpace >= idealLabelSpace);
		boolean hasBelow = (belowSpace >= idealLabelSpace);
		boolean hasLeft = (leftSpace >= idealLabelSpace);
		boolean hasRight = (rightSpace >= idealLabelSpace);

		// we have a "preference" by or'ing in more than one flag;
		// a popup above the target points down, one to its left points right, and so on
		if (!hasAbove) {
			// A popup above the target points down, so no room above removes ARROW_DOWN. The same
			// pairing applies to the other three sides.
			arrowDir &= ~ARROW_DOWN;
		}
		if (!hasBelow) {
			arrowDir &= ~ARROW_UP;
		}
		if (!hasLeft) {
			arrowDir &= ~ARROW_RIGHT;
		}
		if (!hasRight) {
			arrowDir &= ~ARROW_LEFT;
		}
		// all adjusted down to zero? If so, allow every direction that fits,
		// or all of them if none fits
		if ((arrowDir & ARROW_ANY) == 0) {
			if (hasAbove) {
				arrowDir |= ARROW_DOWN;
			}
			if (hasBelow) {
				arrowDir |= ARROW_UP;
			}
			if (hasLeft) {
				arrowDir |= ARROW_RIGHT;
			}
			if (hasRight) {
				arrowDir |= ARROW_LEFT;
			}
			if ((arrowDir & ARROW_ANY) == 0) {
				arrowDir = ARROW_ANY;
			}
		}
		// prioritize space by arrow direction
		if ((arrowDir & ARROW_UP) == 0) {
			// An excluded side gets Float.MIN_VALUE, the smallest positive float, so an allowed
			// side with more space wins the max comparisons below.
			belowSpace = Float.MIN_VALUE;
		}
		if ((arrowDir & ARROW_DOWN) == 0) {
			aboveSpace = Float.MIN_VALUE;
		}
		if ((arrowDir & ARROW_LEFT) == 0) {
			rightSpace = Float.MIN_VALUE;
		}
		if ((arrowDir & ARROW_RIGHT) == 0) {
			leftSpace = Float.MIN_VALUE;
		}
		
		float maxVerticalSpace = Math.max(aboveSpace, belowSpace);
		float maxHorizontalSpace = Math.max(leftSpace, rightSpace);
		// simple, vertical > horizontal wins? then pick the one of up vs down with more space, set that as position of arrow
		// if horiz wins, pick left vs right, set arrow properties and position of arrow
		boolean pointingVertical = (maxVerticalSpace >= maxHorizontalSpace);
		boolean pointUpLeft;
		Point arrowPos;
		Point anchor;
		float useWidth, useHeight;
		if (pointingVertical) {
			pointUpLeft = (belowSpace > aboveSpace);
			arrowDir = pointUpLeft? ARROW_UP: ARROW_DOWN;
			useWidth = parent.getWidth();
			useHeight = pointUpLeft? (parent.getHeight() - pointingAt.bottomEdge()): pointingAt.getY();
			// make available space for text smaller by the part of the arrow outside the background
			arrowLength -= pointUpLeft? arrowInsets.getTop(): arrowInsets.getBottom();
			useHeight -= arrowLength;
			arrowPos = Point.makePoint(pointingAt.getX() + pointingAt.getWidth() / 2, pointUpLeft? pointingAt.bottomEdge(): pointingAt.getY());
			anchor = Point.makePoint(0.5f, pointUpLeft? 0f: 1f);
		} else {
			pointUpLeft = (rightSpace > leftSpace);
			arrowDir = (pointUpLeft? ARROW_LEFT: ARROW_RIGHT);
			useHeight = parent.getHeight();
			useWidth = pointUpLeft? (parent.getWidth() - pointingAt.rightEdge()): pointingAt.getX();
			arrowLength -= pointUpLeft? arrowInsets.getLeft(): arrowInsets.getRight();
			useWidth -= arrowLength;
			arrowPos = Point.makePoint(pointUpLeft? pointingAt.rightEdge(): pointingAt.getX(), pointingAt.getY() + pointingAt.getHeight() / 2);
			anchor = Point.makePoint(pointUpLeft? 0f: 1f, 0.5f);
		}
		useWidth += textInsets.getLeft() + textInsets.getRight();
		useHeight += textInsets.getTop() + textInsets.getBottom();
		boolean shrunk = false;
		// Each pass narrows the wrapped label, for example 480, 360, 270 at 0.75. It stops once
		// width/height is at most sizeRatio or the height reaches useHeight. If a shrink made it
		// too tall, the last shrink is undone.
		do {
			label.setWidth(useWidth);
			label.sizeToFit();
			if (shrunk && label.getHeight() > useHeight) {
				// too much! adjust w back up and break
				useWidth /= resizeAmount;
				label.setWidth(useWidth);
				label.sizeToFit();
				label.setWidth(label.getTextWidth());
				break;
			}
			label.setWidth(label.getTextWidth());
			useWidth *= resizeAmount;
			shrunk = true;
		} while (label.getWidthf() / label.getHeightf() > sizeRatio && label.getHeight() < useHeight);

		// textInsets are negated, so these are the positive padding values.
		label.setPosition(-textInsets.getLeft(), -textInsets.getTop());
		vShadowOffset = shadowOffset.getY();
		hShadowOffset = shadowOffset.getX();
		if (pointUpLeft) {
			if (pointingVertical) {
				// With the arrow above or left, the label moves past the arrow. Only a negative
				// shadow offset is applied on this side.
				if (vShadowOffset > 0) vShadowOffset = 0;
				label.setY(label.getY() + arrowLength + vShadowOffset);
			} else {
				if (hShadowOffset > 0) hShadowOffset = 0;
				label.setX(label.getX() + arrowLength + hShadowOffset);
			}
		}

		Rect backgroundRect = label.getRect();
		backgroundRect.inset(textInsets);
		background.setRect(backgroundRect);
		sizeToFit();

		arrow.setImageName(getArrowName(pointUpLeft, pointingVertical));
		if (!pointUpLeft) {
			if (pointingVertical) {
				// With the arrow below or right, only a positive shadow offset enlarges the view.
				if (vShadowOffset < 0) vShadowOffset = 0;
				setHeight(backgroundRect.bottomEdge() + arrowLength + vShadowOffset);
			} else {
				if (hShadowOffset < 0) hShadowOffset = 0;
				setWidth(backgroundRect.rightEdge() + arrowLength + hShadowOffset);
			}
		}

		float xShift = 0F, yShift = 0F;
		if (pointingVertical) {
			// if the tip would lie outside the left or right edge of the view, shift the image too
			if (arrowPos.getX() + background.getWidth() / 2 > parent.getWidth()) {
				xShift = parent.getWidth() - (arrowPos.getX() + background.getWidth() / 2);
			} else if (arrowPos.getX() - background.getWidth() / 2 < 0) {
				xShift = background.getWidth() / 2 - arrowPos.getX();
			}
		} else if (arrowPos.getY() + background.getHeight() / 2 > parent.getHeight()) {
			yShift = parent.getHeight() - (arrowPos.getY() + background.getHeight() / 2);
		} else if (arrowPos.getY() - background.getHeight() / 2 < 0) {
			yShift = background.getHeight() / 2 - arrowPos.getY();
		}
		// the anchorage must now be preserved in final coords
		setAnchorPoint(anchor);
		setPosition(arrowPos.getX() + xShift, arrowPos.getY() + yShift);
		setAnchorPoint(0f, 0f);
		setPosition(getX(), getY());
		// but if shifted, we want to position the arrow over the original arrowPos, so scroll it by the xshift/yshift
		if (pointingVertical) {
			// The arrow moves back by the shift to stay over the target. It is clamped between the
			// background's static edge insets.
			float showXOfArrow = (getWidth() / 2) - xShift;
			float minXOfArrow = insets.getLeft() + (arrow.getWidth() / 2);
			float maxXOfArrow = background.getWidth() - insets.getRight() - (arrow.getWidth() / 2);
			if (showXOfArrow < minXOfArrow) {
				showXOfArrow = minXOfArrow;
			} else if (showXOfArrow > maxXOfArrow) {
				showXOfArrow = maxXOfArrow;
			}
			arrow.setX(showXOfArrow - arrow.getWidth() / 2);
			if (pointUpLeft) {
				arrow.setY(vShadowOffset);
			} else {
				arrow.setY(backgroundRect.bottomEdge() - arrowInsets.getBottom());			
			}
		} else {
			float showYOfArrow = (getHeight() / 2) - yShift;
			float minYOfArrow = insets.getTop() + (arrow.getWidth() / 2);
			float maxYOfArrow = background.getHeight() - insets.getBottom() - (arrow.getWidth() / 2);
			// if there isn't enough space, leave it where it is
			if (minYOfArrow > maxYOfArrow) {
				// nothing to do!
			} else if (showYOfArrow < minYOfArrow) {
				showYOfArrow = minYOfArrow;
			} else if (showYOfArrow > maxYOfArrow) {
				showYOfArrow = maxYOfArrow;
			}
			arrow.setY(showYOfArrow - arrow.getHeight() / 2);
			if (pointUpLeft) {
				arrow.setX(-hShadowOffset + (arrow.getWidth() / 3));
			} else {
				arrow.setX(backgroundRect.rightEdge() - arrowInsets.getRight());
			}
		}
		// we need the shadow offset in absolute coordinates
		shadowOffset.offset(arrow.getXf(), arrow.getYf());
		// and of course our anchorPoint has to be relative to the resulting position of our own view
		setAnchorPoint(arrow.getXf() / getWidthf(), arrow.getYf() / getHeightf());
	}

	/**
	 * The first argument true with vertical gives the up arrow, and with horizontal the left
	 * arrow, matching ARROW_UP and ARROW_LEFT.
	 */
	private static String getArrowName(boolean down, boolean vertical) {
		return (down && vertical)? "popup_arrow_up.png":
				vertical? "popup_arrow_down.png":
				down? "popup_arrow_left.png":
						"popup_arrow_right.png";
	}

	// lays out a popup without an arrow around the center point;
	// the direction chosen for it is available via getArrowDirection()
	private void setupGenericNode() {
		LayoutDictionary defaultProperties = Layout.getDefaultProperties().getChildDictionary("ui.PopupMessage", true);
		// Allow a style parameter to alter layout properties
		if (style != null) {
			LayoutDictionary additionalProperties = Layout.getDefaultProperties().getChildDictionary(style, false);
			if (additionalProperties != null) {
				defaultProperties = defaultProperties.getMergedDictionary(additionalProperties);
			}
		}
		LayoutDictionary dict = defaultProperties.getDictionary("background");
		background.setImage(Image.getImage(dict.getString("imageRect")));
		Insets insets = dict.getInsets("insets");
		background.setStaticEdgeInsets(insets);
		boolean tile = dict.getBoolean("tile", false);
		background.setFillMode(tile? 1: 0);
		
		dict = defaultProperties.getDictionary("label");
		label.setFont(dict.getFont("font"));
		Insets textInsets = dict.getInsets("insets", insets);
		// can't modify 'insets' instance, must use a copy
		if (textInsets == insets) {
			textInsets = Insets.clone(textInsets);
		}
		// negate all insets, gah
		textInsets.setLeft(-textInsets.getLeftf());
		textInsets.setRight(-textInsets.getRightf());
		textInsets.setTop(-textInsets.getTopf());
		textInsets.setBottom(-textInsets.getBottomf());
		float sizeRatio = dict.getFloat("sizeRatio", 7f);
		float resizeAmount = dict.getFloat("resizeAmount", 0.75f);
		if (resizeAmount <= 0f || resizeAmount >= 1f) {
			resizeAmount = 0.75f;
		}

		// Without a target, the whole parent minus the padding is available.
		float useWidth = parent.getWidthf() + textInsets.getLeft() + textInsets.getRight();
		float useHeight = parent.getHeightf() + textInsets.getTop() + textInsets.getBottom();
		boolean shrunk = false;
		do {
			label.setWidth(useWidth);
			label.sizeToFit();
			if (shrunk && label.getHeight() > useHeight) {
				// too much! adjust w back up and break
				useWidth /= resizeAmount;
				label.setWidth(useWidth);
				label.sizeToFit();
				label.setWidth(label.getTextWidth());
				break;
			}
			label.setWidth(label.getTextWidth());
			useWidth *= resizeAmount;
			shrunk = true;
		} while (label.getWidthf() / label.getHeightf() > sizeRatio && label.getHeight() < useHeight);
		label.setPosition(-textInsets.getLeft(), -textInsets.getTop());
		Rect backgroundRect = label.getRect();
		backgroundRect.inset(textInsets);
		background.setRect(backgroundRect);
		sizeToFit();

		float xShift = 0F, yShift = 0F;
		float halfWidth = background.getWidthf() / 2f;
		float halfHeight = background.getHeightf() / 2f;
		// if the popup would lie outside the edges of the view, shift the image too
		if (center.getX() + halfWidth > parent.getWidth()) {
			xShift = parent.getWidth() - (center.getX() + halfWidth);
		} else if (center.getX() - halfWidth < 0) {
			xShift = halfWidth - center.getX();
		}
		if (center.getY() + halfHeight > parent.getHeight()) {
			yShift = parent.getHeight() - (center.getY() + halfHeight);
		} else if (center.getY() - halfHeight < 0) {
			yShift = halfHeight - center.getY();
		}
		
		float newAnchorX = 0.5f, newAnchorY = 0.5f;
		// Pick a direction: away from the edge the popup was shifted from,
		// or else by the offset of the center relative to the parent's size
		if (xShift != 0f) {
			// arrow goes right or left
			if (yShift != 0f && Math.abs(xShift) < Math.abs(yShift)) {
				// special case: arrow goes up or down
				arrowDir = (yShift < 0)? ARROW_UP: ARROW_DOWN;
				newAnchorY = yShift < 0? 0f: 1f;
			} else {
				arrowDir = (xShift < 0)? ARROW_LEFT: ARROW_RIGHT;
				newAnchorX = xShift < 0? 0f: 1f;
			}
		} else if (yShift != 0f) {
			// arrow goes up or down
			arrowDir = yShift < 0? ARROW_UP: ARROW_DOWN;
			newAnchorY = yShift < 0? 0f: 1f;
		} else {
			// pick a side
			float centerX = center.getXf() - halfWidth;
			float centerY = center.getYf() - halfHeight;
			float horizAlign = centerX / parent.getWidth();
			float vertiAlign = centerY / parent.getHeight();
			if (Math.abs(horizAlign) > Math.abs(vertiAlign)) {
				arrowDir = centerX > halfWidth? ARROW_LEFT: ARROW_RIGHT;
				newAnchorX = centerX > halfWidth? 0f: 1f;
			} else {
				arrowDir = centerY > halfHeight? ARROW_UP: ARROW_DOWN;
				newAnchorY = centerY > halfHeight? 0f: 1f;
			}
		}
		// the anchorage must now be preserved in final coords
		setAnchorPoint(0.5f, 0.5f);
		setPosition(center.getX() + xShift, center.getY() + yShift);
		setAnchorPoint(0f, 0f);
		setPosition(getX(), getY());
		// The anchor ends on the side the direction points to, or the middle on the other axis.
		setAnchorPoint(newAnchorX, newAnchorY);
	}

	public int getArrowDirection() {
		return arrowDir;
	}

	public void setAutoDismissOnTap() {
		setInteractionEnabled(true);
		dismissOnTap = true;
	}

	/**
	 * Hm, for this to work, we need to be ready to grab keyFocus, and sit on it for a while
	 */
	public void setAutoDismissOnTrackballClick() {
		// parent is set only from the constructor argument, so this fails only if null was passed
		// there.
		if (parent == null) {
			throw new IllegalStateException("PopupMessage must be added to a view before calling setAutoDismissOnTrackballClick");
		}
		setInteractionEnabled(true);
		setFocusable(true);
		getScene().setFocusedView(this);
		dismissOnTrackballClick = true;
	}

	@Override
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		boolean eventWasHandled = false;

		if (dismissOnTap) {
			// this is like a modal dialog, so it makes sense to allow touch events anywhere
			// to dismiss the dialog.
			dismissOnTap = false;
			hide();
			eventWasHandled = true;
		}

		return eventWasHandled;
	}

	@Override
	public boolean trackballClick(TrackballEvent event) {
		boolean eventWasHandled = false;

		if (dismissOnTrackballClick) {
			dismissOnTrackballClick = false;
			hide();
			eventWasHandled = true;
		}

		return eventWasHandled;
	}

	private Point positionForAnimation(boolean slideFullLength) {
		Point res;
		// After layout arrowDir holds exactly one direction, so the == comparisons below are
		// reliable.
		if ((arrowDir & ARROW_HORIZONTAL) != 0) {
			if (slideFullLength) {
				// slide from the parent's edge
				res = new Point.Float(arrowDir == ARROW_LEFT? parent.getWidthf(): 0, getYf());
			} else {
				res = new Point.Float(getXf() + (arrowDir == ARROW_LEFT? 60: -60), getYf());
			}
		} else {
			if (slideFullLength) {
				res = new Point.Float(getXf(), arrowDir == ARROW_UP? parent.getHeightf(): 0);
			} else {
				res = new Point.Float(getXf(), getYf() + (arrowDir == ARROW_UP? 60: -60));
			}
		}
		return res;
	}

	private Point positionForTooFarSlide(boolean slideFullLength) {
		Point res;
		// The overshoot is 120 for full-length slides and 30 for short ones, past the final
		// position in the slide's direction.
		float OVERSHOOT_AMT = slideFullLength? 120f: 30f;
		if ((arrowDir & ARROW_HORIZONTAL) != 0) {
			res = new Point.Float(getXf() + (arrowDir == ARROW_LEFT? -OVERSHOOT_AMT: OVERSHOOT_AMT), getYf());
		} else {
			res = new Point.Float(getXf(), getYf() + (arrowDir == ARROW_UP? -OVERSHOOT_AMT: OVERSHOOT_AMT));
		}
		return res;
	}

	public void show() {
		// call 'show' with a default animation, then add ourself to our superview
		if (pointingAt != null) {
			// Only popups with a target overshoot.
			show(ANIMATE_FULL_SLIDE_IN | ANIMATE_SLIDE_IN_TOO_FAR | ANIMATE_FADE_IN);
		} else {
			show(ANIMATE_FULL_SLIDE_IN | ANIMATE_FADE_IN);
		}
	}

	// fades and/or slides in as selected by the ANIMATE_* flags, then adds ourself to the parent;
	// ANIMATE_FULL_SLIDE_IN slides from the parent's edge instead of a short distance
	public void show(int animation) {
		if (animation != NO_ANIMATION) {
			if ((animation & ANIMATE_FADE_IN) != 0) {	
				setOpacity(0);
				addAction(new FadeToAction(0.25f, this, 1));
			}
			if ((animation & ANIMATE_SLIDE_IN) != 0) {
				// ANIMATE_FULL_SLIDE_IN and ANIMATE_SLIDE_IN_TOO_FAR both include the
				// ANIMATE_SLIDE_IN bit, so the whole mask must match. Plain ANIMATE_SLIDE_IN stays
				// a short slide.
				boolean fullDist = (animation & ANIMATE_FULL_SLIDE_IN) == ANIMATE_FULL_SLIDE_IN;
				Point start = positionForAnimation(fullDist);
				// The laid-out position is captured before the view is moved to the start point.
				Point end = getPosition();
				if (((animation & ANIMATE_SLIDE_IN_TOO_FAR) == ANIMATE_SLIDE_IN_TOO_FAR)) {
					Point tooFar = positionForTooFarSlide(fullDist);
					setPosition(start);
					addAction(
						new MoveAction(0.25f, this, tooFar, end, false)
					);	
				} else {
					setPosition(start);
					addAction(new MoveAction(0.25f, this, end));
				}
			}
		}
		// The popup is added only after its start state and actions are set, so it never shows at
		// its final position before animating.
		parent.addChild(this);
	}
	
	public void hide() {
		// Any flag other than NO_ANIMATION gives a move plus a fade. With ANIMATE_FADE_IN alone
		// the move is the short 60-unit one.
		hide(ANIMATE_FADE_IN);
	}

	public void hide(int animation) {
		((GameScene)getParentNode()).resumeForTutorial();
		if (postCall != null) {
			postCall.run();
		}
		if (animation != NO_ANIMATION) {
			// Stops an unfinished show animation so it does not conflict with the hide.
			removeAllActions();
			Vector<Action> v = new Vector<Action>();
			boolean fullDist = (animation & ANIMATE_FULL_SLIDE_IN) == ANIMATE_FULL_SLIDE_IN;
			if ((animation & ANIMATE_SLIDE_IN_TOO_FAR) == ANIMATE_SLIDE_IN_TOO_FAR) {
				// animate away via the overshoot position
				v.addElement(new MoveAction(0.25f, this, positionForTooFarSlide(fullDist), positionForAnimation(fullDist), false));
			} else {
				// animate a regular away
				v.addElement(new MoveAction(0.25f, this, positionForAnimation(fullDist)));
			}
			v.addElement(new FadeToAction(0.25f, this, 0));
			// Here v always holds the move and the fade, so they are combined into a
			// CompositeAction.
			Action seq = v.size() == 1? v.elementAt(0): new CompositeAction(v);
			addAction(new SequenceAction(seq, new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					// Removal waits until the hide animation has finished.
					removeFromParent();
				}
			})));
		} else {
			removeFromParent();
		}
	}

}
