/*
 * A bomb power-up bubble that calls Statistics.addBomb when built with a position and
 * Statistics.usedBomb when popped. animateOut schedules three timed sequences from one delay: a
 * sound and then the pop frames on the bubble itself, removal of the bubble 0.4 later, and a
 * separate explosion sprite that plays bomb_1 to bomb_9 and then removes itself. The no-argument
 * constructor does not call addBomb, and postLoadSetImageName sets the image and the unscaled size
 * again.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.SpriteAnimation;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Sprite;

import java.util.Vector;

public class BombSpecial extends SpecialBubble
{
	private static final Vector<String> EXPLOSION_FRAMES = new Vector<String>();
	
	
	static
	{
		// i runs from 1 to 9, giving nine names from bomb_1.ctx to bomb_9.ctx.
		for(int i = 1; i < 10; i++)
		{
			EXPLOSION_FRAMES.addElement("bomb_"+i+".ctx");
		}
	}
	
	
	public BombSpecial(int x, int y, boolean smallerBubbles, AtlasSpriteGroup group)
	{
		super(x,y,"powerup_bomb",smallerBubbles,group);
		Statistics.addBomb();
	}
	
	public BombSpecial()
	{
		super();
	}
	public int getPoppingType()
	{
		return 1;
	}
	public void animateOut(float waitFactor, float previousWait) {
	
		Statistics.usedBomb();
		// The delay grows with the popping index, so bubbles in a chain pop one after another. For
		// example, index 4, waitFactor 1 and previousWait 0.2 give 0.3 + 0.2 = 0.5 before the pop
		// and 0.9 before removal.
		float popTime = 0.4f+(this.getPoppingIndex()*.075f*waitFactor)+previousWait;
		
		addAction(new SequenceAction
		(
			new WaitAction((this.getPoppingIndex()*.075f*waitFactor)+previousWait),
			new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					Sound.getSoundNamed("hit_highz.ogg").play();
				}
			}),
			new AtlasSpriteAnimation(0.1f,this,isSmallerBubble?Bubble.POP_FRAMES_SMALL:Bubble.POP_FRAMES)
		));
				
		addAction(new SequenceAction(
				new WaitAction(popTime),
				new CommonAction.RemoveFromParentAction(this)
				));
		
			// The explosion goes into the grandparent view rather than into this bubble, so
			// removing the bubble does not take it away. Its start position is half the bubble's
			// height above getY.
			Sprite bombImage = new Sprite("bomb_1.ctx");
			bombImage.setAnchorPoint(0.53f,0.62f);
			bombImage.setPosition(getX(),getY() - (getHeight()/2));
			((View)getParentNode().getParentNode()).addChild(bombImage);
			bombImage.addAction(new SequenceAction(
				new WaitAction(this.getPoppingIndex()*.075f*waitFactor+previousWait),
				new SpriteAnimation(0.05f,bombImage,EXPLOSION_FRAMES),
				new CommonAction.RemoveFromParentAction(bombImage)
				));
	}

	/**
	 * Save type code 1, distinct from the 2 and 3 used by the bubble-gum and horizontal specials.
	 */
	public byte getTypeForSaving()
	{
		return 1;
	}

	public void postLoadSetImageName()
	{
		setImage(isSmallerBubble?"powerup_bomb_small.png":"powerup_bomb.png");
		// The unscaled size is taken again from the image just set.
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}
}
