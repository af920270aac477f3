/*
 * A power-up bubble whose pop uses the group's particle effect. When popped it waits its staggered
 * turn, then starts particles through the parent BubbleSpriteGroup, plays a sound and runs the pop
 * frames, and is removed 0.4 s after its start. The usage is recorded in Statistics.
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

public class VerticalSpecial extends SpecialBubble {
	
	public VerticalSpecial(int row, int column, boolean isSmallerBubble, AtlasSpriteGroup group){
		super(row, column, "powerup_directional_vert", isSmallerBubble, group);
		Statistics.addVertical();
	}

	//for save states
	public VerticalSpecial() {
		super();
	}
	
	@Override
	public int getPoppingType() {
		return 3;
	}

	@Override
	public void animateOut(float waitFactor, float previousWait) {
		Statistics.usedVertical();
		
		// The particles start at the bubble's x and its y less half its height, using the unscaled
		// size. This needs the parent to be a BubbleSpriteGroup when the wait ends.
		addAction(new SequenceAction(new WaitAction(getPoppingIndex() * .075f * waitFactor + previousWait),
				new CallFunctionAction(new Runnable() { public void run() {
					((BubbleSpriteGroup)getParentNode()).beginBubbleParticlesForPowerup(getX(), getY() - (getHeight()/2), getUnscaledWidth(), getUnscaledHeight(), true);
				}})
		));
		
		float popFrameTimes = .4f + getPoppingIndex() * .075f * waitFactor + previousWait;
		
		// Same wait as the particle sequence, so the sound and the 0.1 s frame animation start
		// together with the particles; small bubbles use the small frame set.
		addAction(new SequenceAction(new WaitAction(getPoppingIndex() * .075f * waitFactor + previousWait), new CallFunctionAction(new Runnable() { public void run() {
			Sound.getSoundNamed("directionalz.ogg").play();
		}}), new AtlasSpriteAnimation(.1f, this, isSmallerBubble ? Bubble.POP_FRAMES_SMALL : Bubble.POP_FRAMES)));
		
		addAction(new SequenceAction(new WaitAction(popFrameTimes), new CommonAction.RemoveFromParentAction(this)));
	}

	@Override
	public byte getTypeForSaving() {
		// Save-state type code 4 differs from the popping type 3; the two codes are separate.
		return 4;
	}

	@Override
	public void postLoadSetImageName() {
		setImage(isSmallerBubble ? "powerup_directional_vert_small.png" : "powerup_directional_vert.png");
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}
	
}
