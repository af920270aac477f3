/*
 * Tracks gun heat as a fraction from 0 to 1 and shows it by clipping the bar sprite to that share
 * of its width. Each shot adds 0.2, update() cools it every frame, and reaching 1 starts a
 * 3-second lockout during which canShoot is false. The getters and the FromLoad setters expose
 * both values for storing and restoring state.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;

public class ShootingOverHeatBar  extends View
{

	private float overHeatPercentage = 0.0f;

	private static final  float AMOUNT_INCREASE_PER_SHOT = 0.2f;
	//This is should be the [opitmal shooting speed] to prevent overheating
	private static final float OPTIMAL_SPEED_ALLOWED = 0.7f;

	public static final float WAIT_TIME_AFTER_OVERHEAT = 3.0f;


	private Sprite bar;
	private float waitingTime;

	public ShootingOverHeatBar()
	{
		bar = new Sprite("shoot_overheatbar.ctx");

		addChild(bar);
		sizeToFit();
		bar.setClippingEnabled(true);
		// A zero-size clip hides the bar until heat builds up.
		bar.setClipRect(0,0,0, 0);

		waitingTime = 0.0f;
	}

	public boolean canShoot()
	{
		return waitingTime <= 0.0f;
	}

	/*
	Called every time the gun fires,
	If this returns true, do a meltdown
	 */
	public boolean shoot()
	{
		boolean retVal = false;
		overHeatPercentage += AMOUNT_INCREASE_PER_SHOT;

		bar.setClipRect(0,0, (int)(bar.getWidth() * overHeatPercentage),bar.getHeight());
		if(overHeatPercentage >= 1.0f)
		{
			// Clamped to 1 so cooling starts from a full bar.
			overHeatPercentage = 1f;
			waitingTime = WAIT_TIME_AFTER_OVERHEAT;
			retVal = true;
		}

		return retVal;
	}

	protected boolean needsUpdates() {
		return true;
	}

	protected void update(float dt)
	{
		super.update(dt);
		if(waitingTime > 0)
			waitingTime -= dt;
		// Cools at 0.2 / 0.7 ≈ 0.286 per unit of dt, so one shot's heat drains in 0.7. Cooling
		// continues during the lockout too.
		overHeatPercentage -= (AMOUNT_INCREASE_PER_SHOT * dt/OPTIMAL_SPEED_ALLOWED);
		if(overHeatPercentage < 0)
		{
			overHeatPercentage = 0f;
		}
		bar.setClipRect(0,0, (int)(bar.getWidth() * overHeatPercentage),bar.getHeight());

	}

	public float getPercentage()
	{
		return this.overHeatPercentage;
	}
	public float getWaiting()
	{
		return this.waitingTime;
	}
	public void setPercentageFromLoad(float newPercent)
	{
		// The clip rect is not touched here; the next update() redraws it from this value.
		this.overHeatPercentage = newPercent;
	}
	public void setWaitingTimeFromLoad(float newTime)
	{
		this.waitingTime = newTime;
	}
}
