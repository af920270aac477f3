/*
 * Draws the player's catcher sprite, anchored at its top centre. On touch down, move and up it
 * follows the touch's x in its parent's coordinates, clamped to [leastX, mostX], and its y is
 * never changed. Its button child swaps between the up and down images and positions as the touch
 * goes down and up.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class CatchingTool extends Sprite
{
	private int leastX, mostX;

	private Sprite button;
	private Point buttonUpPos, buttonDownPos;

	/**
	 * A static scratch point shared by every instance, used by moveTo to receive touch locations.
	 */
	private static Point tempPoint = new Point.Int(0, 0);

	public CatchingTool(int least, int most, int yPoint)
	{
		super("minigame_catchingtool.ctx");
		leastX = least;
		mostX = most;
		setAnchorPoint(0.5f, 0.0f);
		// Starts midway along the range; least 0 and most 320 gives x 160.
		setPosition(((most - least) / 2) + least, yPoint);

		button = new Sprite("catch_button_up.ctx");
		buttonUpPos = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false).getPoint("buttonUpPos");
		buttonDownPos = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false).getPoint("buttonDownPos");

		button.setPosition(buttonUpPos);

		addChild(button);
	}

	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event)
	{
		moveTo(touch);
		return true;
	}

	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event)
	{
		button.setImageName("catch_button_down.ctx");
		button.setPosition(buttonDownPos);
		moveTo(touch);
		return true;
	}

	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event)
	{
		button.setImageName("catch_button_up.ctx");
		button.setPosition(buttonUpPos);
		moveTo(touch);
		return true;
	}

	private void moveTo(TouchEvent.Touch touch)
	{

		// Converts the touch into the parent's coordinates, the space setX uses, then clamps it;
		// with leastX 0, an x of -5 becomes 0.
		Point location = touch.getLocationInView((View) getParentNode(), tempPoint);
		if (location.getX() < leastX)
			setX(leastX);
		else if (location.getX() > mostX)
			setX(mostX);
		else
			setX(location.getX());
	}

}
