/*
 * A bubble-gum power-up bubble that counts itself in Statistics when built with a position and
 * again when used. Instead of animateOut it has animateOutForBubblegum, which takes no waitFactor.
 * After 0.075 per popping index plus previousWait, that method plays a sound and swaps to the blow
 * image, then removes the bubble 0.4 later.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSpriteGroup;

public class BubbleGumSpecial extends SpecialBubble
{

	public BubbleGumSpecial(int x, int y, boolean smallerBubbles, AtlasSpriteGroup group)
	{
		super(x,y,"powerup_bubblegum",smallerBubbles,group);
		Statistics.addBubbleGum();
	}

	public BubbleGumSpecial()
	{
		super();
	}
	public int getPoppingType()
	{
		return 2;
	}
	public void animateOutForBubblegum(float previousWait, final Bubble bubbleGumMain)
	{
		Statistics.usedBubbleGum();
		// For example, index 2 with previousWait 0.1 swaps the image at 0.25 and removes the
		// bubble at 0.65.
		float popTime = 0.4f+(this.getPoppingIndex()*.075f)+previousWait;
		
		addAction(new SequenceAction(
				new WaitAction((this.getPoppingIndex()*.075f)+previousWait),
				new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						Sound.getSoundNamed("bubblegumz.ogg").play();
						// Chooses the small or normal blow image from isSmallerBubble, as
						// postLoadSetImageName does for the resting image.
						setImage("powerup_bubble_blow_main"+(isSmallerBubble?"_small.png":".png"));
					}
				})
		));
		addAction(new SequenceAction(
				new WaitAction(popTime),
				new CommonAction.RemoveFromParentAction(this)
				));
	}

	/**
	 * Save type code 2.
	 */
	public byte getTypeForSaving()
	{
		return 2;
	}

	public void postLoadSetImageName()
	{
		setImage(isSmallerBubble?"powerup_bubblegum_small.png":"powerup_bubblegum.png");
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}
}
