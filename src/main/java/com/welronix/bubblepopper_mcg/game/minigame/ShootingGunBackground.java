/*
 * Builds the base behind the gun: two gear sprites drawn under left and right cover halves, with
 * gear positions from the app.game.Shoot layout dictionary. ShootingGun drives it, calling setX
 * and rotateGears whenever it moves.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;

public class ShootingGunBackground extends View
{

	Sprite leftGear;
	Sprite rightGear;

	public ShootingGunBackground(int yStart)
	{
		setInteractionEnabled(false);
		leftGear = new Sprite("shoot_gunbasegear.ctx");
		rightGear = new Sprite("shoot_gunbasegear.ctx");
		Sprite leftCover = new Sprite("shoot_gunbasecover_left.ctx");
		Sprite rightCover = new Sprite("shoot_gunbasecover_right.ctx");

		addChild(leftGear);
		addChild(rightGear);
		addChild(leftCover);
		addChild(rightCover);

		// The right cover starts where the left one ends, so the halves meet edge to edge.
		rightCover.setX(leftCover.getWidth());

		int leftX = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("leftGearX");
		int rightX = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("rightGearX");
		int gearY = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("gearY");
		leftGear.setPosition(leftX, gearY);
		rightGear.setPosition(rightX, gearY);
		setY(yStart);
		sizeToFit();
		setAnchorPoint(0.5f, 0);
		// Anchors at the gears' centers so setRotation spins them in place.
		leftGear.setAnchorPoint(0.5f, 0.5f);
		rightGear.setAnchorPoint(0.5f, 0.5f);
	}

	/**
	 * Both gears turn by the same fixed step; true adds it and false subtracts it, so equal moves
	 * left and right cancel out.
	 */
	public void rotateGears(boolean left)
	{
		if(left)
		{
			leftGear.setRotation(leftGear.getRotation() + (0.17453292f));
			rightGear.setRotation(rightGear.getRotation() + (0.17453292f));
		}
		else
		{
			leftGear.setRotation(leftGear.getRotation() - (0.17453292f));
			rightGear.setRotation(rightGear.getRotation() - (0.17453292f));
		}
	}
}
