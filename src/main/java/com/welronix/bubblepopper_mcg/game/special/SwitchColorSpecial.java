/*
 * A colour-swap power-up bubble. It is counted in Statistics when created and again when used.
 * When popped it waits its staggered turn, plays a sound, spins once and is removed.
 * postLoadSetImageName restores its image and unscaled size after a save-state load.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSpriteGroup;

public class SwitchColorSpecial extends SpecialBubble {
	
	public SwitchColorSpecial(int row, int column, boolean isSmallerBubble, AtlasSpriteGroup group){
		super(row,column, "powerup_colorswap", isSmallerBubble, group);
		Statistics.addSwitchColor();
	}

	//for save states
	public SwitchColorSpecial() {
		super();
	}
	
	@Override
	public int getPoppingType() {
		return 6;
	}

	@Override
	public void animateOut(float waitFactor, float previousWait) {
		Statistics.usedSwitchColor();
		
		// Removal time is the staggered start plus 0.4 s, the length of the full turn, so the
		// bubble leaves once its spin ends. Example: index 4, waitFactor 1, previousWait 0.1 gives
		// 0.3 + 0.4 + 0.1 = 0.8 s.
		float popFrameTimes = getPoppingIndex() * .075f * waitFactor + .4f + previousWait;
		
		setAnchorPoint(.5f, .5f);

		addAction(new SequenceAction(new WaitAction(getPoppingIndex() * .075f * waitFactor + previousWait), new CallFunctionAction(new Runnable() { public void run() {
			Sound.getSoundNamed("swapz.ogg").play();
		}}), new RotationAction(this, (float) (2*Math.PI), .4f)));
		
		addAction(new SequenceAction(new WaitAction(popFrameTimes), new CommonAction.RemoveFromParentAction(this)));
	}
	
	@Override
	public byte getTypeForSaving() {
		return 6;
	}

	@Override
	public void postLoadSetImageName() {
		setImage(isSmallerBubble ? "powerup_colorswap_small.png" : "powerup_colorswap.png");
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}
}
