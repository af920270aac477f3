/*
 * A horizontal directional power-up bubble that counts itself in Statistics when built with a
 * position and again when used. animateOut starts three sequences on the same delay of 0.075 ×
 * popping index × waitFactor + previousWait. The first asks the parent BubbleSpriteGroup to start
 * power-up particles using the bubble's unscaled size, the second plays a sound followed by the
 * pop frames, and the third removes the bubble 0.4 later.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.BubbleSpriteGroup;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSpriteGroup;

public class HorizontalSpecial extends SpecialBubble
{

	public HorizontalSpecial(int x, int y, boolean smallerBubbles, AtlasSpriteGroup group)
	{
		super(x,y,"powerup_directional_hori",smallerBubbles,group);
		Statistics.addHorizontal();
	}
	
	public HorizontalSpecial()
	{
		super();
	}
	
	public int getPoppingType()
	{
		return 4;
	}
	public void animateOut(float waitFactor, float previousWait) 
	{
		Statistics.usedHorizontal();
		addAction(new SequenceAction(
			new WaitAction((this.getPoppingIndex()*.075f*waitFactor)+previousWait),
			new CallFunctionAction(new Runnable()
			{
				// Runs when the wait ends, so the position is read at that moment rather than when
				// animateOut is called. The parent is cast to BubbleSpriteGroup, so the bubble
				// must sit in one. The particle origin is half the bubble's height above getY.
				public void run()
				{
					((BubbleSpriteGroup)getParentNode()).beginBubbleParticlesForPowerup(HorizontalSpecial.this.getX(), HorizontalSpecial.this.getY() - (HorizontalSpecial.this.getHeight()/2),HorizontalSpecial.this.getUnscaledWidth(),HorizontalSpecial.this.getUnscaledHeight(), false);
				}
			})
		));

		// Removal waits the same delay plus 0.4; index 0 with previousWait 0 removes the bubble
		// after 0.4.
		float popTime = 0.4f+(this.getPoppingIndex()*.075f*waitFactor)+previousWait;
		addAction(new SequenceAction(
			new WaitAction((this.getPoppingIndex()*.075f*waitFactor)+previousWait),
			new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					Sound.getSoundNamed("directionalz.ogg").play();
				}
			}),
			new AtlasSpriteAnimation(0.1f,this,isSmallerBubble?Bubble.POP_FRAMES_SMALL:Bubble.POP_FRAMES)
		));

		addAction(new SequenceAction(
				new WaitAction(popTime),
				new CommonAction.RemoveFromParentAction(this)
				));
	}

	/**
	 * Save type code 3.
	 */
	public byte getTypeForSaving()
	{
		return 3;
	}

	public void postLoadSetImageName()
	{

		setImage(isSmallerBubble ? "powerup_directional_hori_small.png" : "powerup_directional_hori.png");

		// The unscaled size is taken again from the image just set.
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}
}
