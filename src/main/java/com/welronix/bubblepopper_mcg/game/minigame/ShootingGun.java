/*
 * Builds a movable gun out of a barrel, a hidden overheat barrel and a base, placing them with
 * offsets from the app.game.Shoot layout dictionary. fire() releases a ball only when the gun's
 * own recoil latch and the attached heat bar both allow it. Each shot plays a recoil move on the
 * barrel, and on a meltdown it also shows the red barrel and a steam puff. setOverHeater must be
 * called before fire(), which reads the bar directly. Moving the gun with setX or setPosition
 * moves the separate background with it and turns its gears in the direction of travel.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.SpriteAnimation;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class ShootingGun extends View
{
	/**
	 * Scratch points shared by every instance; fire() fills tempPoint with the recoil offset and
	 * tempPoint2 with the rest position just before building each MoveAction.
	 */
	private static Point tempPoint = new Point.Int(0,0);
	private static Point tempPoint2 = new Point.Int(0,0);
	
	/**
	 * The steam SpriteAnimation plays these names in list order; repeated names show the same
	 * image again, so the list length sets how many frames play.
	 */
	private static final Vector<String> STEAM_FRAMES = new Vector<String>();

	static
	{
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam1.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
		STEAM_FRAMES.addElement("shoot_steam1.ctx");
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam1.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
		STEAM_FRAMES.addElement("shoot_steam1.ctx");
		STEAM_FRAMES.addElement("shoot_steam3.ctx");
		STEAM_FRAMES.addElement("shoot_steam2.ctx");
	}
	private ShootingOverHeatBar bar;

	private ShootingGunBackground background;

	private Sprite barrel;
	private Sprite redBarrel;
	private int minX;
	private int maxX;

	/**
	 * Recoil latch, cleared when a shot starts and set back only by the last step of the barrel's
	 * recoil sequence, so fire() returns null during the two 0.05 moves.
	 */
	private boolean canShoot;
	
	private int fireOffset;
	
	
	public ShootingGun(ShootingGunBackground background, int minX, int maxX)
	{
		// Assigned first because the overridden setX called at the end of the constructor moves
		// this background and turns its gears.
		this.background = background;
		setMinX(minX);
		setMaxX(maxX);
		int startX = Director.screenSize.width/2;
		background.setX(startX);
		
		barrel = new Sprite("shoot_gunbarrel.ctx");
		redBarrel = new Sprite("shoot_gunbarrel_overheat.ctx");
		Sprite base = new Sprite("shoot_gunbase.ctx");
		// Both barrels are centered on the base's midpoint, e.g. a 100-wide base and a 40-wide
		// barrel give barrel x = 50 - 20 = 30.
		int centerX = base.getWidth()/2;
		addChild(barrel);
		addChild(redBarrel);
		redBarrel.visible = false;
		addChild(base);
		barrel.setX(centerX - (barrel.getWidth()/2));
		redBarrel.setX(centerX - (redBarrel.getWidth()/2));
		redBarrel.setY(Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("redBarrelY"));
		base.setY(Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("baseY"));
		sizeToFit();
		setAnchorPoint(0.5f, 0);
		setX(startX);
		
		canShoot = true;
		fireOffset = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot",false).getInt("gunShootOffset");
	}
	public ShootingBall fire()
	{
		ShootingBall retVal = null;
		// If either gate fails, null comes back and no sound, heat or animation is added.
		if(canShoot && bar.canShoot())
		{		
			Sound.getSoundNamed("bubblegunz.ogg").play();
			canShoot = false;
			
			tempPoint.set(0, fireOffset);
			// The barrel's current position becomes the target of the second move, which brings it
			// back after the recoil.
			tempPoint2.set(barrel.getX(), barrel.getY());
			barrel.addAction(new SequenceAction(new MoveAction(0.05f,barrel,tempPoint, true),new MoveAction(0.05f,barrel,tempPoint2), new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					canShoot = true;
				}
			})));
			// bar.shoot() adds heat on every shot and returns true only when heat reaches full;
			// that shot still returns a ball.
			if(bar.shoot())
			{
				redBarrel.visible = true;
				// Opacity is reset because the previous meltdown faded the red barrel to 0.
				redBarrel.setOpacity(1.0f);
				tempPoint2.set(redBarrel.getX(), redBarrel.getY());
				redBarrel.addAction(new SequenceAction(new MoveAction(0.05f,redBarrel,tempPoint, true),new MoveAction(0.05f,redBarrel,tempPoint2)));
				// Runs alongside the recoil: after 2.5 plus a 0.5 fade, ChangeVisibilityAction is
				// applied to the red barrel.
				redBarrel.addAction(new SequenceAction(new WaitAction(2.5f),new FadeToAction(0.5f, redBarrel,0), new CommonAction.ChangeVisibilityAction(redBarrel)));
				
				Sprite red = new Sprite("shoot_steam1.ctx");
				addChild(red);
				// Subtracting the puff's own height places it directly above the red barrel.
				red.setPosition(redBarrel.getX(),redBarrel.getY()-red.getHeight());
				
				red.addAction(new SequenceAction( new SpriteAnimation(0.2f,red,STEAM_FRAMES), new CommonAction.RemoveFromParentAction(red)));				
			}
			// Each successful shot returns a new ball, which the gun does not add to any view.
			retVal = new ShootingBall("shoot_ball.ctx");
		}
		return retVal;
	}
	
	public void setOverHeater(ShootingOverHeatBar aBar)
	{
		bar = aBar;
	}
	
	/**
	 * x is compared before and after the move: a larger x turns the gears with true, a smaller one
	 * with false, and an unchanged x leaves them alone. The background always takes the new x.
	 */
	public void setX(int x)
	{
		int saveX = getX();
		super.setX(x);
		if(saveX < getX())
		{
			background.rotateGears(true);
		}
		else if(saveX > getX())
		{
			background.rotateGears(false);
		}
		background.setX(x);
	}
	/**
	 * Same gear logic as setX; only x is passed to the background, y is not.
	 */
	public void setPosition(int x, int y)
	{
		int saveX = getX();
		super.setPosition(x, y);
		if(saveX < getX())
		{
			background.rotateGears(true);
		}
		else if(saveX > getX())
		{
			background.rotateGears(false);
		}
		background.setX(x);
	}

	public void setMinX(int minX) {
		this.minX = minX;
	}

	public int getMinX() {
		return minX;
	}

	public void setMaxX(int maxX) {
		this.maxX = maxX;
	}

	public int getMaxX() {
		return maxX;
	}

}
